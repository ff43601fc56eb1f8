/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member
 * GameScreen calls, drawn with the MIDP 2.0 Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Fills a triangle in the colour argbColor (0xAARRGGBB). A fully transparent colour draws
     * nothing; any other alpha is drawn opaque. The Graphics keeps its own colour.
     */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        if ((argbColor >>> 24) == 0) {
            return;
        }
        int oldColor = graphics.getColor();
        graphics.setColor(argbColor & 0xffffff);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        graphics.setColor(oldColor);
    }
}
