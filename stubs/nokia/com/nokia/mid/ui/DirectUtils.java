/*
 * Stand-in for the Nokia UI API's DirectUtils: hands out a DirectGraphics over an lcdui Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics(g);
    }

}
