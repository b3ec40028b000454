/*
 * Full-screen Nokia canvas that draws its own soft-key bar and pop-up command menu while passing
 * keys, size and painting of the view taken from its ScriptError listener on to Main0. Added
 * commands are mapped to the left and right soft keys by updateCommands, which also shrinks the
 * height reported to Main0 while the bar is shown. The menu is open while selectedIndex is not -1;
 * softKeyLeft opens it with a sliding animation, and key handlers then steer the selection through
 * handleMenuKey. What paint draws is chosen by repaintFlags: its low byte picks one layer (view,
 * pixel filter or menu), and bits 0x200 and 0x400 add the menu and scroll arrows over the command
 * bar for one frame.
 */
package app.client;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class NokiaUiCanvas extends FullCanvas {

    // Check Siemens.
    private static boolean isSiemens = System.getProperty("com.siemens.IMEI") != null;
    
    // Details.
    private int canvasWidth;
    /**
     * Height given to Main0 as the view's height: the full height minus the command bar while any
     * soft command is shown.
     */
    private int canvasHeight;
    
    /**
     * Low byte selects the layer drawFrame paints (1 view, 3 pixel filter, 4 to 6 menu); 0x200
     * draws the menu and 0x400 the scroll arrows once after the bar, and drawFrame clears those
     * bits while the low byte stays until changed.
     */
    private int repaintFlags;
    /**
     * Top edge of the menu; openMenu moves it upward frame by frame before settling on its final
     * top.
     */
    private int menuY;
    private int animOffset;

    // The view shown.
    private Object[] view;
    
    // Commands.
    private Vector commands;
    /**
     * Commands currently on the left and right soft keys, chosen by updateCommands; either may be
     * one of Main0's commands rather than one in the list.
     */
    private Command leftCommand;
    private Command rightCommand;
    private CommandListener commandListener;
    /**
     * Index of the highlighted menu item; -1 means the menu is closed, which key handling and
     * updateCommands both test.
     */
    private int selectedIndex;
    /**
     * First of at most six menu items shown; moveUp and moveDown keep selectedIndex inside that
     * window.
     */
    private int firstVisibleIndex;
    
    // Scroll colours.
    private static int[] scrollColors = {34, 4403, 85, 119, 4454, 1122986, 2245802, 3364283, 4482747, 4487116,
            5605563, 6724061, 7842542, 8961006, 10083839, 12316415, 16777215};
    
    // Make a NokiaUiCanvas.
    NokiaUiCanvas() {
        // Fields.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        // Start in view-painting mode with the menu closed and no soft commands, so the full
        // height belongs to the view.
        repaintFlags = 1;
        menuY = -1;
        animOffset = 0;
        selectedIndex = -1;
        firstVisibleIndex = 0;
        commands = new Vector();
        leftCommand = null;
        rightCommand = null;
        commandListener = null;
    }

    // Setup commands.
    public final void addCommand(final Command c) {
        // Add it the components.
        if (commands.indexOf(c) == -1) {
            // Each add or remove re-runs updateCommands so the soft keys and view height follow
            // the list; a command already present is not added again.
            commands.addElement(c);
            updateCommands();
        }
    }
    
    public final void removeCommand(final Command c) {
        // Searches from the end by identity and removes only the first match found; an unknown
        // command changes nothing.
        for(int i = commands.size() - 1; i >= 0; i--) {
            if (c == commands.elementAt(i)) {
                commands.removeElementAt(i);
                updateCommands();
                return;
            }
        }
    }
    
    /**
     * The listener receives soft-key and menu commands; a non-null one must be a ScriptError,
     * whose params become the view, and Main0 is told at once the view's height without the
     * command bar.
     */
    public final void setCommandListener(CommandListener l) {
        // Set the command listener.
        commandListener = l;
        // A null listener keeps the previous view.
        if (l != null) {
            // Set the view.
            view = ( (ScriptError) l).getParams();
            // Direct call.
            if (view != null) Main0.sizeChanged(view, canvasWidth, canvasHeight);
        }
    }
    
    /**** User Interface ****/

    /**
     * Visible width/height changed.
     */
    public final void sizeChanged(int width, int height) {
        // Also called by updateCommands with the height left above the command bar, not only by
        // the system.
        if (view == null) return;        
        // Direct call.
        Main0.sizeChanged(view, width, height);
    }

    /**
     * Key presses.
     */
    protected final void keyPressed(int k) {
        // Key events and drawFrame lock the same object when Main0.threadLock is set, so menu
        // state does not change in the middle of a paint.
        synchronized(getSyncLock()) {
            if (view == null) return;

            // Left soft key: with no commands it goes to the script as soft1, otherwise to the bar
            // and menu logic; -7 is handled the same way for the right key.
            if (k == -6) {                
                if (commands.size() == 0)
                    Main0.softKeyPressed(view, "soft1");
                else
                    softKeyLeft();
                return;
            }
            if (k == -7) {
                if (commands.size() == 0)
                    Main0.softKeyPressed(view, "soft2");
                else
                    softKeyRight();
                return;        
            }
            int gameAction;
            // -5 is treated as FIRE directly instead of asking getGameAction.
            if (k == -5)
                gameAction = Canvas.FIRE;
            else
                gameAction = getGameAction(k);
            // Check if in menu.
            if (selectedIndex != -1)
                handleMenuKey(k);
            else {
                // Direct call.
                Main0.keyPressed(view, k, gameAction);
            }
        }
    }

    /**
     * Still being pressed repeatedly.
     */
    protected final void keyRepeated(int k) {
        // Soft keys do not repeat; outside the menu only keys accepted by isMappedKey reach the
        // script, while inside it any held key keeps moving the highlight.
        synchronized(getSyncLock()) {
            if (view == null) return;
            if (k == -6 || k == -7) return;
            // Check if in menu.
            if (selectedIndex != -1)
                handleMenuKey(k);
            else if (isMappedKey(k)) {
                // Direct call.
                Main0.keyPressed(view, k, getGameAction(k));
            }
        }
    }
    
    /**
     * Keys released.
     */
    protected final void keyReleased(int k) {
        synchronized(getSyncLock()) {
            if (view == null) return;
            // While the menu is open releases are dropped, since the matching presses went to the
            // menu and not to the script.
            if (selectedIndex != -1) return;
            if (isMappedKey(k)) {
                // Direct call.
                Main0.keyReleased(view, k);
            }
        }
    }
    
    /**
     * Keys that keyRepeated and keyReleased pass to the script: the digit, star and pound keys,
     * the negative codes -1 to -5, and the small positive codes listed.
     */
    private boolean isMappedKey(final int keyCode) {
        // Mapped keys.
        switch (keyCode) {
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
            case -1:
            case -2:
            case -3:
            case -4:
            case -5:
            case 1:
            case 2:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                return true;
        }
        // No mapping.
        return false;
    }
    
    /**** Command Bar ****/
    
    private void softKeyLeft() {
        // With the menu closed, more than two commands, or two with no BACK or EXIT so that the
        // left key shows options, open the menu at the first item; otherwise the left command
        // fires. With the menu open, the left key picks the highlighted item.
        if (selectedIndex == -1) {
            int s = commands.size();
            if ((s > 2) || (s == 2 && rightCommand == null)) {
                // Set before openMenu so the updateCommands call inside it puts select and cancel
                // on the soft keys.
                selectedIndex = 0;
                openMenu();
            }
            else if (leftCommand != null) {
                // closeMenu afterwards resets the selection and asks Main0 to repaint the whole
                // view.
                commandListener.commandAction(leftCommand, this);
                closeMenu();
            }
        }
        else {
            selectMenuItem();
            closeMenu();
        }
    }
    
    private void softKeyRight() {        
        if (selectedIndex == -1) {
            // With the menu closed the right key fires only when a right command exists; with it
            // open the key just closes it without choosing.
            if (rightCommand != null) {
                commandListener.commandAction(rightCommand, this);
                closeMenu();
            }
        }
        else
            closeMenu();
    }
    
    private void openMenu() {
        // Dim the canvas behind the menu.
        repaintFlags = 0x1 | 0x2 | 0x200;
        animOffset = 0;
        repaint(0, 0, getWidth(), getHeight());
                        
        // Menu description.
        final int menuHeight = getMenuHeight();
        final int screenHeight = getHeight();
        final int menuTop = screenHeight - menuHeight - getBarHeight();
        final int animationFrames = 5;
        // Example: three items of height 18 give menuHeight 66 and step 11, so the four frames set
        // menuY to menuTop+55, +44, +33 and +22 before it lands on menuTop.
        int step = menuHeight / (animationFrames + 1);

        // Menu animation.
        for (int i = 1; i < animationFrames; i++) {
            // Draw menu.
            repaintFlags |= 0x200;
            menuY = menuTop + (animationFrames + 1 - i) * step;
            repaint(0, menuY, getWidth(), getHeight() - menuY);
            // serviceRepaints makes each frame appear before the next position is set, which
            // produces the slide.
            flushRepaints();
            animOffset += step;

            // From the second frame on the low byte is 2, which matches no layer, so the filtered
            // frame stays and only the bar and the menu are redrawn.
            repaintFlags = 0x2;
        }
        
        updateCommands();
        menuY = menuTop;
        // Final frame: low byte 4 draws the menu at menuTop, then the bar, then the scroll arrows
        // when there are more than six items.
        repaintFlags = 0x4 | 0x100 | 0x400;
        repaint(0, 0, canvasWidth, getHeight());
        flushRepaints();
                
        animOffset = 0;
    }
    
    private void closeMenu() {
        // Resets selection and scroll window and returns to view painting, restoring the normal
        // soft keys before the view is repainted through Main0.
        selectedIndex = -1;
        firstVisibleIndex = 0;
        repaintFlags = 0x1;
        updateCommands();
        // Direct call.
        Main0.repaintRegion(view, 0, 0, getWidth(), getHeight());
    }

    private void selectMenuItem() {
        // An out-of-range selection does nothing, so an empty list never reaches
        // commands.elementAt.
        if (selectedIndex < 0 || selectedIndex >= commands.size()) return;
        commandListener.commandAction((Command) commands.elementAt(selectedIndex), this);
    }
    
    private int getBarHeight() {
        // One title-font line plus 3 pixels; the same font draws the labels.
        return Main0.titleFont.getHeight() + 3;
    }
    
    private void flushRepaints() {
        serviceRepaints();
    }

    private void drawCommandBar(final Graphics g) {
        // Nothing is drawn for an empty list, and canvasHeight then covers the full screen.
        if (commands.size() == 0) return;

        final Font f = Main0.titleFont;
        final int w = canvasWidth;
        final int h = getBarHeight();
        final int x = 0;
        final int y = getHeight() - h;
        
        g.setFont(f);
        
        // Fill background.
        g.setColor(Main0.subtitleColor);
        g.fillRect(x, y, w, h);
        
        // Command labels.
        g.setColor(Main0.titleColor);
        if (leftCommand != null) {
            g.drawString(leftCommand.getLabel(), x + 2, y + 4, Graphics.LEFT | Graphics.TOP);
        }
        if (rightCommand != null) {
            final String rightLabel = rightCommand.getLabel();
            // The right label is aligned to the bar's right edge by subtracting its width.
            g.drawString(rightLabel, x + w - f.stringWidth(rightLabel), y + 4, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    /**** Menu Drawing ****/

    private void drawMenu(final Graphics g) {
        final int x = 0;
        final int y = menuY;
        // Drawn from menuY downward over the full canvas width, to the same height openMenu uses
        // for placing it.
        final int mh = getMenuHeight();
        final int mw = canvasWidth;
        
        // White background.
        g.setColor(0xffffff);
        g.fillRect(x, y, mw, mh);
        
        // Drop shadow
        g.setColor(Main0.shadowColor);
        // The outline and the two-tone lines along the right and bottom edges form a drop shadow
        // inside the menu's rectangle.
        g.drawRect(x + 2, y + 2, mw - 7, mh - 7);
        g.setColor(Main0.darkBorderColor);
        g.drawLine(x + mw - 4, y + 4, x + mw - 4,  y  + mh - 5);
        g.drawLine(x + 4, y + mh - 4, x + mw - 4,  y  + mh - 4);
        g.setColor(Main0.accentColor);
        g.drawLine(x + mw - 3, y + 6, x + mw - 3, y + mh - 4);
        g.drawLine(x + 6, y + mh - 3, x + mw - 3,  y  + mh - 3);

        // Commands.
        drawMenuItems(g, y);
        
        // Scroll arrows.
        drawScrollArrows(g);
    }

    private void drawMenuItems(final Graphics g, final int y0) {
        // Items start 5 pixels below the menu top and at most six are drawn from
        // firstVisibleIndex; with ten commands and firstVisibleIndex 4, items 4 to 9 appear.
        int y = y0 + 5;
        final int cy = getItemHeight();
        int start = firstVisibleIndex;
        int end = Math.min(commands.size(), start + 6);
        for(int i = start; i < end; i++) {
            drawMenuItem(g, (Command) commands.elementAt(i), y, i == selectedIndex);
            y += cy;
        }
    }
    
    private void drawMenuItem(final Graphics g, final Command c, final int y, boolean selected) {
        final String s = c.getLabel();
        final int x = 11;
        final int sx = 4;
        g.setFont(Main0.bodyFont);
        // The selected item gets a highlight bar plus right and bottom edge lines, and its label a
        // different colour.
        if (selected) {
            final int h = getItemHeight();
            g.setColor(Main0.highlightColor);
            g.fillRect(sx, y, canvasWidth - sx - 7, h - 1);
            g.setColor(Main0.linkColor);
            g.drawLine(canvasWidth - 7, y + 2, canvasWidth - 7, y + h - 2);
            g.drawLine(6, y + h - 1, canvasWidth - 7, y + h - 1);
            g.setColor(Main0.footerColor);
        }
        else
            g.setColor(Main0.headerColor);
        g.drawString(s, x, y + 4, Graphics.LEFT | Graphics.TOP);
    }
    
    private int getMenuHeight() {
        int size = commands.size();
        if (size > 6) size = 6;
        // Six pixels of padding at top and bottom plus one row per item, capped at six rows; with
        // 8 commands and a 12-pixel body font this is 12 + 6*18 = 120.
        return 6 + 6 + size * getItemHeight();
    }
    
    private int getItemHeight() {
        return Main0.bodyFont.getHeight() + 6;
    }

    private void drawScrollArrows(final Graphics g) {
            
        // Arrows appear only when the list has more than six rows.
        if (commands.size() <= 6) return;
        
        final int x = canvasWidth / 2;
        final int y = getHeight() - getBarHeight() / 2;
        final int iMax = commands.size() - 1;
        final int colorMax = scrollColors.length - 1;
        // Colours are picked from scrollColors by position: with ten commands (iMax 9) and
        // selection 3, up uses index 3*16/9 = 5 and down 6*16/9 = 10; at either end one index is 0
        // and the other 16.
        int colorUp = selectedIndex * colorMax / iMax;
        int colorDown = (iMax - selectedIndex) * colorMax / iMax;
        drawArrow(g, x, y - 1, -1, scrollColors[colorUp]);
        drawArrow(g, x, y + 2, 1, scrollColors[colorDown]);
    }
    
    /**
     * Five rows narrowing from 9 pixels to 1 in the direction yDir, so -1 draws an upward arrow
     * and 1 a downward one.
     */
    private void drawArrow(final Graphics g, final int x, int y, int yDir, int color) {
        // Draw an arrow at x, y.
        g.setColor(color);
        for(int i = 4; i >= 0; i--) {
            g.drawLine(x - i, y, x + i, y);
            y += yDir;
        }
    }
    
    private void drawMenuAlt(final Graphics g) {
        drawMenu(g);
    }
    
    private void drawMenuAlt2(final Graphics g) {
        drawMenu(g);
    }
    
    /**
     * Reads the screen one row at a time through Nokia DirectGraphics, shifts each pixel right one
     * bit, ORs in the bits chosen for the native format and writes the row back; formats not
     * listed leave the screen unchanged.
     */
    private void applyPixelFilter(final Graphics g) {
        
        // Skipped on Siemens devices.
        if (isSiemens) return;
        
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int format = dg.getNativePixelFormat();
        int colorFilter = 0;
        // Bits ORed into each pixel after halving it.
        switch(format) {
            case DirectGraphics.TYPE_USHORT_444_RGB:
            {
                colorFilter = 0x0888;
                break;
            }
            case DirectGraphics.TYPE_USHORT_555_RGB:
            {
                colorFilter = 0x4210;
                break;
            }
            case DirectGraphics.TYPE_USHORT_565_RGB:
            {
                colorFilter = 0x8410;
                break;
            }
            case DirectGraphics.TYPE_INT_888_RGB:
            {
                colorFilter = 0x808080;
                break;
            }
            case DirectGraphics.TYPE_USHORT_1555_ARGB:
            {
                colorFilter = 0xc210;
                break;
            }
            case DirectGraphics.TYPE_USHORT_4444_ARGB:
            {
                colorFilter = 0xf888;
                break;
            }
            case DirectGraphics.TYPE_INT_8888_ARGB:
            {
                colorFilter = 0xff808080;
                break;
            }
            default:
            {
                return;
            }
        }
        // Do the capture/filter/render as necessary.
        switch (format) {
            case DirectGraphics.TYPE_USHORT_444_RGB:
            case DirectGraphics.TYPE_USHORT_555_RGB:
            case DirectGraphics.TYPE_USHORT_565_RGB:
            case DirectGraphics.TYPE_USHORT_1555_ARGB:
            case DirectGraphics.TYPE_USHORT_4444_ARGB:
            {
                // Sixteen-bit formats use a short buffer one screen row wide; rows run from the
                // top to one title-font line above the bottom.
                short[] buffer = new short[getWidth()];
                // Width of captured/filtered image.
                final int width = buffer.length;
                // Height of captured/filtered image.
                final int height = getHeight() - Main0.titleFont.getHeight();
                // Offsets for image.
                int xOfs = 0;
                int scanlen = width;
                int xOff = 0;
                int yOff = 0;
                // Draw image.
                for (int y = 0; y < height; y++) {
                    // Access pixels.
                    dg.getPixels(buffer, xOfs, scanlen, xOff, yOff, width, 1, format);
                    // Do the filter.
                    for (int x = 0; x < scanlen; x++) {
                        buffer[x] = (short) ((buffer[x] >> 1) | colorFilter);
                    }
                    // Render back to graphics buffer.
                    dg.drawPixels(buffer, false, xOfs, scanlen, xOff, yOff, width, 1, 0, format);
                    // Increment position.
                    yOff++;
                }
                return;
            }
            case DirectGraphics.TYPE_INT_888_RGB:
            case DirectGraphics.TYPE_INT_8888_ARGB:
            {
                // Same row-by-row pass for the 32-bit formats, using an int buffer.
                int[] buffer = new int[getWidth()];
                // Width of captured/filtered image.
                final int width = buffer.length;
                // Height of captured/filtered image.
                final int height = getHeight() - Main0.titleFont.getHeight();
                // Offsets for image.
                int xOfs = 0;
                int scanlen = width;
                int xOff = 0;
                int yOff = 0;
                // Draw image.
                for (int y = 0; y < height; y++) {
                    // Access pixels.
                    dg.getPixels(buffer, xOfs, scanlen, xOff, yOff, width, 1, format);
                    // Do the filter.
                    for (int x = 0; x < scanlen; x++) {
                        buffer[x] = (buffer[x] >> 1) | colorFilter;
                    }
                    // Render back to graphics buffer.
                    dg.drawPixels(buffer, false, xOfs, scanlen, xOff, yOff, width, 1, 0, format);
                    // Increment position.
                    yOff++;
                }
                return;
            }
            default:
            {
                return;
            }
        }
    }

    private void handleMenuKey(final int k) {
        // Nokia's -5/-2/-1 first; any other key by its game action.
        switch (k == -5 || k == -2 || k == -1 ? k : getGameAction(k)) {
            // FIRE chooses the highlighted command and closes the menu, UP and DOWN move the
            // highlight, and any other key is ignored while the menu is open.
            case -5:
            case Canvas.FIRE: {
                // Select menu item.
                selectMenuItem();
                // Close after selection.
                closeMenu();
                break;
            }
            case -2:
            case Canvas.DOWN: {
                // Down.
                moveDown();
                break;
            }
            case -1:
            case Canvas.UP: {
                // Up.
                moveUp();
                break;
            }
        }

    }

    private void moveUp() {
        if (selectedIndex - 1 < 0) return;
        selectedIndex--;
        if (selectedIndex < firstVisibleIndex) firstVisibleIndex = selectedIndex;
        // 0x406: low byte 6 redraws the menu through drawMenuAlt2, then the bar and arrows, and
        // serviceRepaints shows it before the next key.
        repaintFlags = 0x2 | 0x4 | 0x400;
        repaint(0, 0, canvasWidth, getHeight());
        serviceRepaints();
    }
    
    private void moveDown() {
        if (selectedIndex + 1 >= commands.size()) return;
        selectedIndex++;
        // Example: with firstVisibleIndex 0, moving from item 5 to 6 makes it 1, so items 1 to 6
        // are shown.
        if (selectedIndex >= firstVisibleIndex + 6) firstVisibleIndex++;
        // 0x405: low byte 5 redraws the menu through drawMenuAlt, plus the bar and arrows.
        repaintFlags = 0x1 | 0x4 | 0x400;
        repaint(0, 0, canvasWidth, getHeight());
        serviceRepaints();
    }
    
    /**
     * Picks soft-key commands from the list size and the BACK or EXIT command with the lowest
     * priority value, then refreshes the bar area and the reported height when the keys change.
     */
    private void updateCommands() {
        Command oldLeft = leftCommand;
        Command oldRight = rightCommand;
        int size = commands.size();
        int priorityIndex = findPriorityCommand();

        // Select commands.
        if (selectedIndex != -1) {
            // While the menu is open the soft keys are Main0's select and cancel, whatever the
            // list holds.
            leftCommand = Main0.selectCommand;
            rightCommand = Main0.cancelMenuCommand;
        }
        else if (size == 0) {
            // No commands.
            leftCommand = null;
            rightCommand = null;
        }
        else if (size == 1) {
            // One or zero priority command.
            if (priorityIndex == -1) {
                // A single command goes on the right if it is BACK or EXIT, otherwise on the left.
                leftCommand = (Command) commands.elementAt(0);
                rightCommand = null;
            }
            else {
                leftCommand = null;
                rightCommand = (Command) commands.elementAt(0);
            }
        }
        else if (size == 2) {
            // Two or one priority command.
            if (priorityIndex == -1) {
                // Two ordinary commands put options on the left, so the left key opens the menu.
                leftCommand = Main0.optionsCommand;
                rightCommand = null;
            }
            else {
                // Example: priorityIndex 0 puts element 1 on the left and element 0 on the right.
                leftCommand = (Command) commands.elementAt(1 - priorityIndex);
                rightCommand = (Command) commands.elementAt(priorityIndex);
            }
        }
        else {
            // More than two commands.
            leftCommand = Main0.optionsCommand;
            // Three or more: options always on the left, with the preferred command, if any, on
            // the right while still listed in the menu.
            if (priorityIndex == -1) { 
                // Many regular commands.
                rightCommand = null;
            }
            else {
                // Many regular commands with one priority command.
                rightCommand = (Command) commands.elementAt(priorityIndex);
            }
        }

        // Adjust height.
        int oldCanvasHeight = canvasHeight;
        // Height changes only when the bar appears or disappears; swapping one pair of shown
        // commands for another keeps it.
        if (oldLeft != leftCommand || oldRight != rightCommand) {
            if ((oldLeft != null || oldRight != null)
                    && (leftCommand != null || rightCommand != null)) {
            }
            else {
                // Update canvas height.
                canvasHeight = getHeight();
                if (leftCommand != null || rightCommand != null) 
                    canvasHeight -= getBarHeight();
            }
            // The bar strip is repainted and Main0 learns the new view height through sizeChanged;
            // drawFrame clears 0x100 again.
            repaint(0, canvasHeight, canvasWidth, getHeight() - canvasHeight);
            repaintFlags |= 0x100;
            if (oldCanvasHeight != canvasHeight) 
                sizeChanged(getWidth(), canvasHeight);
        }
    }
    
    /**
     * Among BACK and EXIT commands the lowest priority value wins; ties keep the earliest, and -1
     * means none.
     */
    private int findPriorityCommand() {
        int found = -1;
        int foundPriority = Integer.MAX_VALUE;
        int size = commands.size();
        for(int i = 0; i < size; i++) {
            Command c = (Command) commands.elementAt(i);
            int type = c.getCommandType();
            if (type == Command.BACK || type == Command.EXIT) {
                // Check priority.
                int p = c.getPriority();
                if (p < foundPriority) {
                    // Select this.
                    found = i;
                    foundPriority = p;
                }
            }
        }
        return found;
    }
    
    public final void paint(final Graphics g) {

        if (view == null) {
            return;
        }

        // Exceptions from drawing are caught so that paint returns normally.
        try {
            // Draw frame with applied filter as necessary.
            drawFrame(g);
        } catch (Exception e) {
        }

    }

    /**
     * Paints the layer named by the low byte of repaintFlags, then always the command bar on top,
     * then any one-shot menu or arrows.
     */
    private void drawFrame(final Graphics g) {
        synchronized(getSyncLock()) {
            // Check the view is still set.
            if (view == null) return;
            // Direct call.
            g.setClip(0, 0, getWidth(), getHeight());
            if ((repaintFlags & 0xff) == 0x1) {
                // Main0 draws the view clipped to the area above the bar.
                Main0.setClipArea(0, 0, canvasWidth, canvasHeight);
                // Direct call.
                Main0.paint(view, g);
            }
            else if ((repaintFlags & 0xff) == 0x3) {
                applyPixelFilter(g);
            }
            else if ((repaintFlags & 0xff) == 0x4) {
                drawMenu(g);
            }
            else if ((repaintFlags & 0xff) == 0x5) {
                drawMenuAlt(g);
            }
            else if ((repaintFlags & 0xff) == 0x6) {
                drawMenuAlt2(g);
            }
            // Undoes any translation left by the layer drawing so the bar and menu use screen
            // coordinates.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), getHeight());
            drawCommandBar(g);
            repaintFlags &= ~0x100;
            if ((repaintFlags & 0x200) != 0) {
                drawMenu(g);
                repaintFlags &= ~0x200;
            }
            if ((repaintFlags & 0x400) != 0) {
                drawScrollArrows(g);
                repaintFlags &= ~0x400;
            }
        }
    }

    /**
     * Returns Main0.threadLock when it exists, so key handlers and drawFrame share it; otherwise
     * each caller gets a new object.
     */
    private Object getSyncLock() {
        if (Main0.threadLock == null) return new Object();
        else return Main0.threadLock;
    }

}
