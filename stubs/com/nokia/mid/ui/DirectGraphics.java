// A stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * The drawing calls that a plain Graphics lacks: translucent fills and mirrored images.
 */
public interface DirectGraphics {

    public static final int FLIP_HORIZONTAL = 1;

    /**
     * The fills that follow use this colour with its alpha byte.
     */
    public void setARGBColor(int argb);

    /**
     * Draws the image with its top left corner at (x, y), mirrored when manipulation is
     * FLIP_HORIZONTAL.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
