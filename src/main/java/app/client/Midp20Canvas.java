package app.client;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Plain full-screen canvas that passes keys, size changes and painting on to Main0 for the view
 * taken from its listener.
 */
public class Midp20Canvas extends Canvas {

    // State.
    
        // The view shown.
    private Object[] view;
    
    Midp20Canvas() {
        // Full screen, so the sizes passed to Main0 cover the whole display.
        setFullScreenMode(true);
    }
    
    // Registers with the system only when commands are enabled.
    public final void setCommandListener(CommandListener l) {
        // The system keeps the listener only when commands exist, but the view is always
        // read from it, so l must be a non-null ScriptError.
        if (Main0.commandCount > 0)
            super.setCommandListener(l);
        // Set the view.
        view = ( (ScriptError) l).getParams();
        // Direct call.
        if (view != null) Main0.sizeChanged(view, getWidth(), getHeight());
    }

    
    /**** User Interface ****/

    /**
     * Visible width/height changed.
     */
    public final void sizeChanged(int width, int height) {
        if (view == null) return;
        // Direct call.
        Main0.sizeChanged(view, width, height);
    }

    /**
     * Key presses.
     */
    protected final void keyPressed(int k) {
        if (view == null) return;
        final int action = gameActionOf(k);
        // Fake LCSK/RCSK commands.
        if (Main0.getCommands(view).size() == 0 && (action == 0 || action == Canvas.FIRE)) {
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
        Main0.keyPressed(view, k, action);
    }

    /**
     * Still being pressed repeatedly.
     */
    protected final void keyRepeated(int k) {
        if (view == null) return;
        // Direct call.
        Main0.keyPressed(view, k, gameActionOf(k));
    }

    // getGameAction can throw for a code that is not a valid key; such keys have no game action.
    private int gameActionOf(final int k) {
        try { return getGameAction(k);
        } catch (Throwable t) { return 0; }
    }
    
    /**
     * Keys released.
     */
    protected final void keyReleased(int k) {
    }
    
    /**
     * Pointer pressed on screen.
     */
    protected final void pointerPressed(int x, int y) {}

    /**
     * Pointer released on screen.
     */
    protected final void pointerReleased(int x, int y) {
        if (view == null) return;
    }

    /**
     * Time to paint.
     */
    public final void paint(final Graphics g) {
        
        if (view == null) return;

        // Paint errors are printed and swallowed so they do not reach the system paint call.
        try { drawCanvas(g);
        } catch (Exception e) { e.printStackTrace(); }
        
    }
    
    private void drawCanvas(final Graphics g) {

        if (view == null) return;
        
        // Direct call.
        g.setClip(0, 0, getWidth(), getHeight());
        // The clip is reset to the full canvas first, so Main0 always gets the whole screen as its
        // area.
        Main0.setClipArea(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        Main0.paint(view, g);
        
    }

}
