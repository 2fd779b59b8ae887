/*
 * Renders strings with a bitmap font read from a resource. loadFont fills a table of glyph codes
 * and a block of packed glyph bitmaps. drawText, drawShadowText and drawGradientText each
 * rasterise the whole string into a fresh ARGB 4444 buffer sized by measureWidth, then blit it
 * once through DirectGraphics. Characters below 127 advance by half the font height and all others
 * by the full height; measureWidth uses the same rule, so pen positions always stay inside the
 * buffer. When TextDraw.useAltRenderer is set, loadFont must run before any draw call.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class FontRenderer
{

    private static String fontPath = "/bin/font.bin";
    /**
     * Per-row colours for drawGradientText, indexed by glyph row and narrowed to short when used,
     * so rows beyond its twelve entries have no colour.
     */
    public static final int palette[] = {
        12320512, 11206417, 10092322, 8978227, 7864132, 6750037, 5635942, 4521847, 3407752, 2293657, 
        1179562, 65467
    };
    /**
     * One character code per glyph; findGlyph's binary search assumes these ascend, and a glyph's
     * index here is its index into glyphBits.
     */
    private static short glyphCodes[];
    /**
     * loadFont stores fontHeight * rowBytes bytes per glyph, most significant bit leftmost. The
     * draw methods address glyph g at g * fontHeight * 2, which is the same stride when each row
     * takes two bytes (heights 9 to 16).
     */
    private static byte glyphBits[];
    public static byte fontHeight;
    /**
     * Scratch buffer that every draw call reallocates at width * fontHeight entries.
     */
    private static short pixels[];



    //二分查找字符对应的字模序号
    private static int findGlyph(short code)
    {
        // Binary search over glyphCodes.
        int low = 0;
        int high = glyphCodes.length - 1;
        int mid = -1;
        while(low <= high) 
        {
            // Shift binds looser than +, so this is (low + high) / 2.
            mid = low + high >> 1;
            if(glyphCodes[mid] == code)
                return mid;
            if(glyphCodes[mid] > code)
                high = mid - 1;
            else
            if(glyphCodes[mid] < code)
                low = mid + 1;
        }
        // On a miss this returns the last index probed rather than a not-found marker. For codes
        // {10, 20, 30} and 25, the probes are 1 then 2, so 2 is returned. An empty table gives -1.
        return mid;
    }

    public static final short toArgb4444(int argb)
    {
        // A zero alpha byte is read as opaque, so plain 0xRRGGBB colours draw visibly.
        if((argb & 0xff000000) == 0)
            argb |= 0xff000000;
        // Keeps the top four bits of each channel and packs them as A, R, G, B nibbles; for
        // example, 0xFFFF8000 becomes 0xFF80.
        return (short)(((argb & 0xff000000) >>> 24 >> 4 << 12) | ((argb & 0xff0000) >> 16 >> 4 << 8) | ((argb & 65280) >> 8 >> 4 << 4) | (argb & 255) >> 4);
    }

    public static final void drawPixels(Graphics g, short data[], int offset, int scanLength, int x, int y, int width, int height)
    {
        // Format 4444 with transparency enabled, so buffer entries left at 0 (alpha 0) do not
        // cover the background; no flip or rotation is applied.
        DirectUtils.getDirectGraphics(g).drawPixels(data, true, offset, scanLength, x, y, width, height, 0, 4444);
    }

    public static final void drawShadowText(Graphics g, String s, int x, int y, int textColor, int outlineColor)
    {
        int penX = 0;
        int prevChar = -1;
        int length = s.length();
        int width = measureWidth(s);
        pixels = null;
        // Exactly the measured width wide, so every character's columns fall inside a row.
        pixels = new short[width * fontHeight];
        short color = toArgb4444(textColor);
        short outline = toArgb4444(outlineColor);
        for(int index = 0; index < length; index++)
        {
            if(index != 0)
                prevChar = s.charAt(index - 1);
            char c = s.charAt(index);
            // The pen moves by the width of the previous character, not the current one. The first
            // character starts at 0; after "A" with height 12 the pen moves 6, and after a
            // character at or above 127 it moves 12.
            if(prevChar == -1)
                penX = 0;
            else
            if(prevChar < 127)
                penX += fontHeight >> 1;
            else
                penX += fontHeight;
            int glyph = findGlyph((short)c);
            // Bytes per glyph row, the ceiling of fontHeight / 8; for example, 12 gives 2.
            int rowBytes = (fontHeight - 1 >> 3) + 1;
            for(int row = 0; row < fontHeight; row++)
            {
                int rowStart = row * width;
                for(int byteColumn = 0; byteColumn < rowBytes; byteColumn++)
                {
                    int glyphByte = byteColumn + row * rowBytes;
                    // Full bytes give 8 columns, but the last byte of a row gives only fontHeight
                    // - 8. A 12-row font therefore reads 8 + 4 = 12 columns.
                    for(int bit = 0; bit < 8 && (rowBytes - 1 != byteColumn || bit < fontHeight - 8); bit++)
                    {
                        int byteIndex = (glyph * (fontHeight << 1)) + glyphByte;
                        if((glyphBits[byteIndex] & (0x80 >> bit)) != 0)
                        {
                            int column = (byteColumn << 3) + bit;
                            int pixel = column + rowStart + penX;
                            pixels[pixel] = color;
                            // Each set pixel paints its four neighbours in the outline colour only
                            // where they are still 0. Text pixels therefore overwrite outlines,
                            // but outlines never overwrite text.
                            if((bit > 0 || rowBytes == 1) && pixels[pixel - 1] == 0)
                                pixels[pixel - 1] = outline;
                            if((rowBytes == 0 || bit < fontHeight - 9) && pixels[pixel + 1] == 0)
                                pixels[pixel + 1] = outline;
                            // The bounds checks keep the rows above and below inside the buffer.
                            if(pixel - width > 0 && pixels[pixel - width] == 0)
                                pixels[pixel - width] = outline;
                            if(pixel + width < pixels.length && pixels[pixel + width] == 0)
                                pixels[pixel + width] = outline;
                        }
                    }

                }

            }

        }

        drawPixels(g, pixels, 0, width, x, y, width, fontHeight);
    }

    public static final void drawText(Graphics g, String s, int x, int y, int textColor)
    {
        int penX = 0;
        int prevChar = -1;
        int length = s.length();
        int width = measureWidth(s);
        pixels = null;
        pixels = new short[width * fontHeight];
        short color = toArgb4444(textColor);
        for(int index = 0; index < length; index++)
        {
            if(index != 0)
                prevChar = s.charAt(index - 1);
            char c = s.charAt(index);
            int glyph = findGlyph((short)c);
            if(prevChar == -1)
                penX = 0;
            else
            if(prevChar < 127)
                penX += fontHeight >> 1;
            else
                penX += fontHeight;
            int rowBytes = (fontHeight - 1 >> 3) + 1;
            // Rows are walked bottom to top here. The order has no effect because each bit writes
            // only its own pixel.
            for(int row = fontHeight - 1; row >= 0; row--)
            {
                int rowStart = row * width;
                for(int byteColumn = 0; byteColumn < rowBytes; byteColumn++)
                {
                    int glyphByte = byteColumn + row * rowBytes;
                    for(int bit = 0; bit < 8 && (rowBytes - 1 != byteColumn || bit < fontHeight - 8); bit++)
                    {
                        int byteIndex = (glyph * (fontHeight << 1)) + glyphByte;
                        if((glyphBits[byteIndex] & (0x80 >> bit)) != 0)
                        {
                            int column = (byteColumn << 3) + bit;
                            int pixel = column + rowStart + penX;
                            // Only set bits are written; everything else stays 0 and draws
                            // transparent.
                            pixels[pixel] = color;
                        }
                    }

                }

            }

        }

        drawPixels(g, pixels, 0, width, x, y, width, fontHeight);
    }

    public static final void drawAlignedText(Graphics g, String s, int x, int y, int anchor, int textColor, int outlineColor, byte mode)
    {
        int width = measureWidth(s);
        // Anchor bits: HCENTER centres and RIGHT right-aligns horizontally; VCENTER or BASELINE
        // centres and BOTTOM bottom-aligns vertically.
        int left = x - alignX(anchor, width);
        int top = y - alignY(anchor, fontHeight);
        // Mode 0 draws plain text, 1 draws outlined text, and 2 draws the gradient, ignoring both
        // colours; any other mode draws nothing.
        switch(mode)
        {
        case 0:
            drawText(g, s, left, top, textColor);
            break;

        case 1:
            drawShadowText(g, s, left, top, textColor, outlineColor);
            break;

        case 2:
            drawGradientText(g, s, left, top);
            break;
        }
    }

    public static final void drawGradientText(Graphics g, String s, int x, int y)
    {
        int penX = 0;
        int prevChar = -1;
        int length = s.length();
        int width = measureWidth(s);
        pixels = null;
        pixels = new short[width * fontHeight];
        for(int index = 0; index < length; index++)
        {
            if(index != 0)
                prevChar = s.charAt(index - 1);
            char c = s.charAt(index);
            if(prevChar == -1)
                penX = 0;
            else
            if(prevChar < 127)
                penX += fontHeight >> 1;
            else
                penX += fontHeight;
            int glyph = findGlyph((short)c);
            int rowBytes = (fontHeight - 1 >> 3) + 1;
            for(int row = 0; row < fontHeight; row++)
            {
                int rowStart = row * width;
                for(int byteColumn = 0; byteColumn < rowBytes; byteColumn++)
                {
                    int glyphByte = byteColumn + row * rowBytes;
                    for(int bit = 0; bit < 8 && (rowBytes - 1 != byteColumn || bit < fontHeight - 8); bit++)
                    {
                        int byteIndex = (glyph * (fontHeight << 1)) + glyphByte;
                        if((glyphBits[byteIndex] & (0x80 >> bit)) != 0)
                        {
                            int column = (byteColumn << 3) + bit;
                            int pixel = column + rowStart + penX;
                            // Colour depends only on the glyph row, giving the same vertical
                            // gradient for every character. Palette entries are used as 4444
                            // values directly, without toArgb4444.
                            pixels[pixel] = (short)palette[row];
                        }
                    }

                }

            }

        }

        drawPixels(g, pixels, 0, width, x, y, width, fontHeight);
    }

    /**
     * Returns how far left of x the text starts, for example 20 for width 40 with HCENTER. HCENTER
     * wins when RIGHT is also set.
     */
    private static final int alignX(int anchor, int width)
    {
        if((anchor & Graphics.HCENTER) != 0)
            return width >> 1;
        if((anchor & Graphics.RIGHT) != 0)
            return width;
        return 0;
    }

    private static final int alignY(int anchor, int height)
    {
        // VCENTER is checked before BOTTOM, so with both bits set the text is centred.
        if((anchor & Graphics.VCENTER) != 0)
            return height >> 1;
        if((anchor & Graphics.BOTTOM) != 0)
            return height;
        if((anchor & Graphics.BASELINE) != 0)
            return height >> 1;
        return 0;
    }

    public static final void loadFont()
    {
        // Without the alternative renderer this does nothing and the tables stay null.
        if(TextDraw.useAltRenderer)
        {
            int i = 0;
            // Stream layout: a height byte, a glyph count short, that many code shorts, then each
            // glyph's bitmap.
            DataInputStream datainputstream = new DataInputStream("".getClass().getResourceAsStream(fontPath));
            try
            {
                fontHeight = datainputstream.readByte();
                short glyphCount = datainputstream.readShort();
                glyphCodes = new short[glyphCount];
                for(i = 0; i < glyphCount; i++)
                    glyphCodes[i] = datainputstream.readShort();

                // For example, height 12 gives rowBytes 2 and 24 bytes per glyph.
                int glyphSize = fontHeight * ((fontHeight - 1 >> 3) + 1);
                glyphBits = new byte[glyphCount * glyphSize];
                for(i = 0; i < glyphCount; i++)
                    datainputstream.readFully(glyphBits, i * glyphSize, glyphSize);

                datainputstream.close();
            }
            catch(Exception exception)
            {
                // Failures are only logged; tables keep whatever was read before the error.
                System.out.println("\u5B57\u5E93\u521D\u59CB\u5316\u5931\u8D25\uFF01");
            }
        }
    }

    public static final int measureWidth(String s)
    {
        // A null string measures 0.
        if(s == null)
            return 0;
        int width = 0;
        // Falls back to the default font's stringWidth, so widths match whichever renderer draws.
        if(!TextDraw.useAltRenderer)
            return Fonts.defaultFont.stringWidth(s);
        // For example, with height 12, "Ab" plus one character at or above 127 measures 6 + 6 + 12
        // = 24.
        for(int j = s.length() - 1; j >= 0; j--)
            if(s.charAt(j) < '\177')
                width += fontHeight >> 1;
            else
                width += fontHeight;

        return width;
    }


}
