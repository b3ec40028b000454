/*
 * Stand-in for the Nokia UI API's DirectGraphics, with the members NokiaUiCanvas calls. Pixels are
 * read from MicroEmulator's screen image (its DisplayGraphics.getImage(), found by reflection since
 * a MIDlet's class loader does not see MicroEmulator's own classes) and written back with Graphics.drawRGB. The one native
 * format it implements is TYPE_INT_888_RGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    public static final int TYPE_USHORT_444_RGB = 444;
    public static final int TYPE_USHORT_555_RGB = 555;
    public static final int TYPE_USHORT_565_RGB = 565;
    public static final int TYPE_USHORT_1555_ARGB = 1555;
    public static final int TYPE_USHORT_4444_ARGB = 4444;
    public static final int TYPE_INT_888_RGB = 888;
    public static final int TYPE_INT_8888_ARGB = 8888;

    private final Graphics g;

    DirectGraphics(final Graphics g) {
        this.g = g;
    }

    public int getNativePixelFormat() {
        // Fixed here, where Nokia's returns the device's own format.
        return TYPE_INT_888_RGB;
    }

    public void getPixels(final int[] pixels, final int offset, final int scanlength, final int x, final int y,
            final int width, final int height, final int format) {
        checkFormat(format);
        final Image screen;
        try {
            screen = (Image) g.getClass().getMethod("getImage", new Class[0]).invoke(g, new Object[0]);
        } catch (Exception e) {
            throw new IllegalStateException("No screen image: " + e);
        }
        screen.getRGB(pixels, offset, scanlength, x + g.getTranslateX(),
                y + g.getTranslateY(), width, height);
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
                pixels[offset + row * scanlength + col] &= 0xffffff;
    }

    public void drawPixels(final int[] pixels, final boolean transparency, final int offset, final int scanlength,
            final int x, final int y, final int width, final int height, final int manipulation, final int format) {
        checkFormat(format);
        // Transparency and manipulation are ignored and the pixels are drawn opaque, where Nokia's
        // honours both.
        g.drawRGB(pixels, offset, scanlength, x, y, width, height, false);
    }

    public void getPixels(final short[] pixels, final int offset, final int scanlength, final int x, final int y,
            final int width, final int height, final int format) {
        // Reads nothing and accepts only TYPE_INT_888_RGB, where Nokia's fills the array in a
        // ushort format.
        checkFormat(format);
    }

    public void drawPixels(final short[] pixels, final boolean transparency, final int offset, final int scanlength,
            final int x, final int y, final int width, final int height, final int manipulation, final int format) {
        // Draws nothing, unlike Nokia's.
        checkFormat(format);
    }

    private static void checkFormat(final int format) {
        if (format != TYPE_INT_888_RGB) throw new IllegalArgumentException("Unsupported pixel format " + format);
    }

}
