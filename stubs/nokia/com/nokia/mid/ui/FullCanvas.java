/*
 * Stand-in for the Nokia UI API's FullCanvas, which MicroEmulator does not serve: a Canvas in
 * full-screen mode. On the classpath only when the Nokia phone is chosen, never in the MIDlet jar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

}
