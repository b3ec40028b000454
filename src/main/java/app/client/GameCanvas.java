package app.client;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that is not set to full screen and sends all keys, releases and painting straight to
 * Main0.
 */
public final class GameCanvas extends Canvas {
    
    // Game state.
    private Object[] state;
    
    GameCanvas() {
    }
    
    /* Overrides. */
    
    // Registers with the system only when commands are enabled.
    public final void setCommandListener(CommandListener l) {
        // The listener must be a non-null ScriptError, since the game state is read from it even
        // when the system does not keep it.
        if (Main0.commandCount > 0)
            super.setCommandListener(l);
        // Set the game state.
        state = ( (ScriptError) l).getParams();
        // Direct call.
        if (state != null) Main0.sizeChanged(state, getWidth(), getHeight());
    }
    
    /* Input methods. */
    
    /**
     * Key presses.
     */
    protected final void keyPressed(int k) {
        if (state == null) return;
        // Fake LCSK/RCSK commands.
        if (Main0.getCommands(state).size() == 0) {
            if (k == -21 || k == 21 || k == -6 || k == -1) {
                Main0.softKeyPressed(state, "soft1");
                return;
            }
            if (k == -22 || k == 22 || k == -7 || k == -4) {
                Main0.softKeyPressed(state, "soft2");
                return;
            }
        }
        // Direct call.
        Main0.keyPressed(state, k, getGameAction(k));
    }
    
    /**
     * Keys released.
     */
    protected final void keyReleased(int k) {
        // Unlike Midp20Canvas, releases are passed to the game.
        if (state == null) return;
        // Direct call.
        Main0.keyReleased(state, k);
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
     * Draw the game state.
     */
    public final void paint(final Graphics g) {
        if (state == null) return;
        // Direct call.
        Main0.paint(state, g);
    }
    
}
