package app.client;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that is not set to full screen and sends all keys, releases and painting straight to
 * Main0.
 */
public final class GameCanvas extends Canvas {
    
    // The view shown.
    private Object[] view;
    
    GameCanvas() {
    }
    
    /* Overrides. */
    
    // Registers with the system only when commands are enabled.
    public final void setCommandListener(CommandListener l) {
        // The listener must be a non-null ScriptError, since the view is read from it even
        // when the system does not keep it.
        if (Main0.commandCount > 0)
            super.setCommandListener(l);
        // Set the view.
        view = ( (ScriptError) l).getParams();
        // Direct call.
        if (view != null) Main0.sizeChanged(view, getWidth(), getHeight());
    }
    
    /* Input methods. */
    
    /**
     * Key presses.
     */
    protected final void keyPressed(int k) {
        if (view == null) return;
        // Fake LCSK/RCSK commands.
        if (Main0.getCommands(view).size() == 0) {
            if (k == -21 || k == 21 || k == -6 || k == -1) {
                Main0.softKeyPressed(view, "soft1");
                return;
            }
            if (k == -22 || k == 22 || k == -7 || k == -4) {
                Main0.softKeyPressed(view, "soft2");
                return;
            }
        }
        // Direct call.
        Main0.keyPressed(view, k, getGameAction(k));
    }
    
    /**
     * Keys released.
     */
    protected final void keyReleased(int k) {
        // Unlike Midp20Canvas, releases are passed to the game.
        if (view == null) return;
        // Direct call.
        Main0.keyReleased(view, k);
    }
    
    /**
     * Pointer pressed on screen.
     */
    protected final void pointerPressed(int x, int y) {
    }
    
    /**
     * Pointer released on screen.
     */
    protected final void pointerReleased(int x, int y) {
    }
    
    /* Painting. */
    
    /**
     * Draw the view.
     */
    public final void paint(final Graphics g) {
        if (view == null) return;
        // Direct call.
        Main0.paint(view, g);
    }
    
}
