/*
 * Stand-in for the Nokia UI API, which no registry serves: only the member GameScreen calls.
 * It hands back a DirectGraphics that draws through the MIDP Graphics it is given.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
