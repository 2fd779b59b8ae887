import javax.microedition.lcdui.Graphics;

/** Text wrapped into a box ('&' breaks the line), clipped to the box. */
public final class TextBox {

    /**
     * Draws the wrapped lines from y + dy inside the box (x, y, w, h); the anchor's horizontal
     * part places each line. Returns the text height.
     */
    public static int draw(Graphics g, String s, int dy, int x, int y, int w, int h, int anchor, int color, int outline) {
        String[] lines = Collision.wrapText(s, Fonts.defaultFont, w);
        int lineH = Fonts.defaultFont.getHeight();
        // The caller's clip is saved here and put back after drawing, since the box clip would cut
        // off later drawing.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(x, y, w, h);
        int tx = x, a = Graphics.TOP | Graphics.LEFT;
        // HCENTER is tested first, so an anchor naming both centres the lines.
        if ((anchor & Graphics.HCENTER) != 0) {
            tx += w / 2;
            a = Graphics.TOP | Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            tx += w;
            a = Graphics.TOP | Graphics.RIGHT;
        }
        for (int i = 0; i < lines.length; i++) {
            // With a negative dy the text starts above the box; the clip hides what falls outside.
            TextDraw.drawOutlinedString(g, lines[i], tx, y + dy + i * lineH, a, color, outline);
        }
        g.setClip(cx, cy, cw, ch);
        // Counts every line, clipped ones too.
        return lines.length * lineH;
    }

    public static void drawWrapped(Graphics g, String s, Rect r, int color, int outline) {
        draw(g, s, 0, r.x, r.y, r.width, r.height, Graphics.TOP | Graphics.LEFT, color, outline);
    }
}
