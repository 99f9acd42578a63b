// A stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reaches the AWT objects behind MicroEmulator's Graphics and Image by reflection, since the
 * MIDlet class loader gives this code its own copy of any emulator class that it names.
 */
public class DirectUtils {

    /**
     * A mutable image whose pixels all start as argb, so 0 gives a transparent one. The emulator's
     * opaque RGB buffer is swapped for an ARGB one.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] row = new int[width * height];
        Arrays.fill(row, argb);
        pixels.setRGB(0, 0, width, height, row, 0, width);
        try {
            Field field = image.getClass().getDeclaredField("img");
            field.setAccessible(true);
            field.set(image, pixels);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        final Graphics2D g2 = (Graphics2D) call(g, "getGraphics");
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                g2.setColor(new Color(argb, true));
            }

            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                java.awt.Image awt = (java.awt.Image) call(img, "getImage");
                int w = img.getWidth();
                if (manipulation == FLIP_HORIZONTAL) {
                    g2.drawImage(awt, x + w, y, -w, img.getHeight(), null);
                } else {
                    g2.drawImage(awt, x, y, null);
                }
            }
        };
    }

    private static Object call(Object target, String method) {
        try {
            return target.getClass().getMethod(method).invoke(target);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
