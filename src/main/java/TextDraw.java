/*
 * Static helpers that draw a string either through FontRenderer, when useAltRenderer is set, or
 * through Graphics.drawString. Outlined text is drawn in the outline color at four one-pixel
 * offsets, and then in the text color on top. charWidth and textHeight are copied from Fonts once,
 * when the class loads.
 */
import javax.microedition.lcdui.Graphics;

public final class TextDraw {

    public static final void drawOutlinedString(Graphics g, String text
            , int x, int y, int anchor, int textColor, int outlineColor)
    {
        if(useAltRenderer)
        {
            // On this path an outline color of -1 passes flag 0, so no outline is drawn; any other
            // value passes 1.
            FontRenderer.drawAlignedText(g, text, x, y, anchor, textColor
                    , outlineColor, (byte)(outlineColor == -1 ? 0 : 1));
            return;
        }
        // Outlines are drawn first so that the final text-color draw covers their centre; a
        // negative color skips them.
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
        // The alt renderer handles all anchors itself, with no outline.
        if(useAltRenderer)
        {
            drawPlainString(g, text, x, y, anchor, textColor);
            return;
        }
        g.setColor(textColor);
        int drawAnchor = anchor;
        // Anchors with VCENTER, which drawString does not accept, become TOP with y raised by half
        // the line adjustment.
        switch(anchor)
        {
            case Graphics.HCENTER | Graphics.VCENTER:
                y -= Fonts.lineHeightAdjust / 2;
                drawAnchor = Graphics.TOP | Graphics.HCENTER;
                break;
            case Graphics.LEFT | Graphics.VCENTER:
                y -= Fonts.lineHeightAdjust / 2;
                drawAnchor = Graphics.TOP | Graphics.LEFT;
                break;
            case Graphics.RIGHT | Graphics.VCENTER:
                y -= Fonts.lineHeightAdjust / 2;
                drawAnchor = Graphics.TOP | Graphics.RIGHT;
                break;
        }
        g.drawString(text, x, y, drawAnchor);
    }

    public static final void drawPlainString(Graphics g, String text, int x
            , int y, int anchor, int textColor)
    {
        // Outline color 0xFFFFFFFF is -1 and is passed with flag 0, so no outline is drawn.
        FontRenderer.drawAlignedText(g, text, x, y, anchor, textColor, 0xFFFFFFFF, (byte)0);
    }
    static {
        // The byte casts truncate any value outside -128 to 127.
        charWidth = (byte)Fonts.wideCharWidth;
        textHeight = (byte)Fonts.lineHeightAdjust;
    }
    public static final byte charWidth;
    public static final byte textHeight;
    public static boolean useAltRenderer = false;
}
