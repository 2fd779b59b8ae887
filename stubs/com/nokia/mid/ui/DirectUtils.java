/*
 * A small working replacement of the Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * Only the members this game calls, drawing through MIDP 2.0. Alpha is honoured by building an
 * image with Image.createRGBImage and drawing it with drawImage, because MicroEmulator's drawRGB
 * ignores alpha, clip and translate.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
            // Only format 4444 with no manipulation is drawn here; any other format or
            // manipulation throws, whereas the Nokia class also takes other pixel formats and the
            // flip and rotate manipulations.
            if (format != 4444 || manipulation != 0) {
                throw new IllegalArgumentException();
            }
            if (width <= 0 || height <= 0) {
                return;
            }
            int[] argb = new int[width * height];
            for (int r = 0; r < height; r++) {
                for (int c = 0; c < width; c++) {
                    int p = pixels[offset + r * scanlength + c];
                    int a = transparency ? (p >> 12) & 15 : 15;
                    argb[r * width + c] = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                }
            }
            draw(argb, x, y, width, height);
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            if (argbColor >>> 24 == 0 || nPoints < 3) {
                return;
            }
            int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                x0 = Math.min(x0, xPoints[i] + xOffset);
                x1 = Math.max(x1, xPoints[i] + xOffset);
                y0 = Math.min(y0, yPoints[i] + yOffset);
                y1 = Math.max(y1, yPoints[i] + yOffset);
            }
            int w = x1 - x0, h = y1 - y0;
            if (w <= 0 || h <= 0) {
                return;
            }
            // Even-odd test at each pixel centre, in doubled coordinates.
            int[] argb = new int[w * h];
            for (int r = 0; r < h; r++) {
                int py = 2 * (y0 + r) + 1;
                for (int c = 0; c < w; c++) {
                    int px = 2 * (x0 + c) + 1;
                    boolean in = false;
                    for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                        int xi = 2 * (xPoints[i] + xOffset), yi = 2 * (yPoints[i] + yOffset);
                        int xj = 2 * (xPoints[j] + xOffset), yj = 2 * (yPoints[j] + yOffset);
                        if ((yi > py) != (yj > py) && px < xi + (long) (xj - xi) * (py - yi) / (yj - yi)) {
                            in = !in;
                        }
                    }
                    if (in) {
                        argb[r * w + c] = argbColor;
                    }
                }
            }
            draw(argb, x0, y0, w, h);
        }

        private void draw(int[] argb, int x, int y, int w, int h) {
            g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
