import javax.microedition.lcdui.Graphics;

public final class TextDraw {

    /**
     * Negative outline colors skip the outline; it is drawn by four one-pixel offsets beneath the
     * text.
     */
    public static final void drawOutlinedString(Graphics g, String text
            , int x, int y, int anchor, int textColor, int outlineColor)
    {
        if(useAltRenderer)
        {
            FontRenderer.drawAlignedText(g, text, x, y, anchor, textColor
                    , outlineColor, (byte)(outlineColor == -1 ? 0 : 1));
            return;
        }
        if(outlineColor >= 0)
        {
            g.setColor(outlineColor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
        }
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    public static final void drawAnchoredString(Graphics g, String text, int x, int y, int anchor, int textColor)
    {
        if(useAltRenderer)
        {
            drawPlainString(g, text, x, y, anchor, textColor);
            return;
        }
        g.setColor(textColor);
        int anchor_ = anchor;
        // Anchors 3, 6 and 10 use VCENTER, which drawString does not accept, so they become TOP or
        // BASELINE with y raised by half the line adjustment.
        switch(anchor)
        {
            case 3:
                y -= Fonts.lineHeightAdjust / 2;
                anchor_ = 17;
                break;
            case 6:
                y -= Fonts.lineHeightAdjust / 2;
                anchor_ = 20;
                break;
            case 10:
                y -= Fonts.lineHeightAdjust / 2;
                anchor_ = 24;
                break;
        }
        g.drawString(text, x, y, anchor_);
    }

    public static final void drawPlainString(Graphics g, String text, int x
            , int y, int anchor, int textColor)
    {
        FontRenderer.drawAlignedText(g, text, x, y, anchor, textColor, 0xFFFFFFFF, (byte)0);
    }
    static {
        lineHeight = (byte)Fonts.wideCharWidth;
        baseline = (byte)Fonts.lineHeightAdjust;
    }
    public static final byte lineHeight;
    public static final byte baseline;
    public static boolean useAltRenderer = false;
}
