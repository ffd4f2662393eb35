package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
 * DirectGraphics that draws through the MIDP Graphics it wraps.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                // MIDP has no alpha here: a fully transparent colour draws nothing, any other
                // draws in its RGB part.
                if ((argbColor >>> 24) == 0) {
                    return;
                }
                int color = graphics.getColor();
                graphics.setColor(argbColor & 0xffffff);
                graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
                graphics.setColor(color);
            }
        };
    }
}
