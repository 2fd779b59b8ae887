/*
 * A small working replacement of the Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * Only the members this game calls; DirectUtils draws them through MIDP 2.0.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Draws 16-bit pixels; the game passes format 4444 (ARGB4444) and manipulation 0. */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    /** Fills a polygon with an ARGB colour whose top byte is the alpha. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
