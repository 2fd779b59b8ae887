import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class FontRenderer
{

    private static String fontPath = "/bin/font.bin";
    /**
     * Twelve row colours for gradient text, one per glyph row, so fonts taller than 12 rows run
     * past the end.
     */
    public static final int palette[] = {
        12320512, 11206417, 10092322, 8978227, 7864132, 6750037, 5635942, 4521847, 3407752, 2293657, 
        1179562, 65467
    };
    /**
     * Sorted character codes, one per glyph; findGlyph depends on this order.
     */
    private static short glyphWidths[];
    private static byte glyphBits[];
    public static byte fontHeight;
    private static short pixels[];



    //二分查找字符对应的字模序号
    private static int findGlyph(short code)
    {
        int i = 0;
        int j = glyphWidths.length - 1;
        int k = -1;
        while(i <= j) 
        {
            // A character not found gives the last index probed, so a nearby glyph is drawn rather
            // than an error.
            k = i + j >> 1;
            if(glyphWidths[k] == code)
                return k;
            if(glyphWidths[k] > code)
                j = k - 1;
            else
            if(glyphWidths[k] < code)
                i = k + 1;
        }
        return k;
    }

    public static final short toArgb4444(int i)
    {
        // Colours with zero alpha are made fully opaque, so callers may pass plain 0xRRGGBB
        // values.
        if((i & 0xff000000) == 0)
            i |= 0xff000000;
        // Keeps the top four bits of each channel. 0xFFFF8800 becomes 0xFF80.
        return (short)(((i & 0xff000000) >>> 24 >> 4 << 12) | ((i & 0xff0000) >> 16 >> 4 << 8) | ((i & 65280) >> 8 >> 4 << 4) | (i & 255) >> 4);
    }

    public static final void drawPixels2(Graphics g, short data[], int i, int j, int k, int l, int i1, int j1)
    {
        DirectGraphics directgraphics = null;
        directgraphics = DirectUtils.getDirectGraphics(g);
        directgraphics.drawPixels(data, true, i, j, k, l, i1, j1, 0, 4444);
    }

    public static final void drawShadowText(Graphics g, String s, int i, int j, int k, int l)
    {
        int i1 = 0;
        int j1 = -1;
        int k1 = s.length();
        int l1 = measureWidth(s);
        pixels = null;
        // A fresh buffer per call, as wide as the whole string and one font height tall; zero
        // means a clear pixel.
        pixels = new short[l1 * fontHeight];
        short color = toArgb4444(k);
        short outline = toArgb4444(l);
        for(int i2 = 0; i2 < k1; i2++)
        {
            if(i2 != 0)
                j1 = s.charAt(i2 - 1);
            char c = s.charAt(i2);
            // Characters below 127 advance half the font height and others a full height, matching
            // measureWidth.
            if(j1 == -1)
                i1 = 0;
            else
            if(j1 < 127)
                i1 += fontHeight >> 1;
            else
                i1 += fontHeight;
            int j2 = findGlyph((short)c);
            // Bytes per glyph row, rounded up: height 12 gives 2 bytes, height 8 gives 1.
            int k2 = ((fontHeight - 1 >> 3) + 1) - 0;
            for(int i3 = 0; i3 < fontHeight; i3++)
            {
                int j3 = 0 + i3 * l1;
                for(int k3 = 0; k3 < k2; k3++)
                {
                    int l3 = k3 + i3 * k2;
                    // In the last byte of a row only fontHeight - 8 bits hold pixels; with
                    // fontHeight 8 this leaves no bits in that byte.
                    for(int i4 = 0; i4 < 8 && (k2 - 1 != k3 || i4 < fontHeight - 8); i4++)
                    {
                        int j4 = (j2 * (fontHeight << 1)) + l3;
                        if((glyphBits[j4] & (0x80 >> i4)) != 0)
                        {
                            int column = (k3 << 3) + i4;
                            int k4 = column + j3 + i1;
                            pixels[k4] = color;
                            // The outline fills only clear neighbours, so it never paints over
                            // glyph pixels that are already set.
                            if((i4 > 0 || k2 == 1) && pixels[k4 - 1] == 0)
                                pixels[k4 - 1] = outline;
                            if((k2 == 0 || i4 < fontHeight - 9) && pixels[k4 + 1] == 0)
                                pixels[k4 + 1] = outline;
                            // The up and down checks stop at the buffer ends; the left and right
                            // ones are bounded by the bit position in the byte.
                            if(k4 - l1 > 0 && pixels[k4 - l1] == 0)
                                pixels[k4 - l1] = outline;
                            if(k4 + l1 < pixels.length && pixels[k4 + l1] == 0)
                                pixels[k4 + l1] = outline;
                        }
                    }

                }

            }

        }

        drawPixels2(g, pixels, 0, l1, i, j, l1, fontHeight);
    }

    public static final void drawText(Graphics g, String s, int i, int j, int k)
    {
        int i1 = 0;
        int j1 = -1;
        int k1 = s.length();
        int l1 = measureWidth(s);
        pixels = null;
        pixels = new short[l1 * fontHeight];
        short color = toArgb4444(k);
        for(int i2 = 0; i2 < k1; i2++)
        {
            if(i2 != 0)
                j1 = s.charAt(i2 - 1);
            char c = s.charAt(i2);
            int j2 = findGlyph((short)c);
            if(j1 == -1)
                i1 = 0;
            else
            if(j1 < 127)
                i1 += fontHeight >> 1;
            else
                i1 += fontHeight;
            int k2 = ((fontHeight - 1 >> 3) + 1) - 0;
            // Same bitmap walk as drawShadowText, run bottom row first; with no outline the order
            // gives the same result.
            for(int i3 = fontHeight - 1; i3 >= 0; i3--)
            {
                int j3 = 0 + i3 * l1;
                for(int k3 = 0; k3 < k2; k3++)
                {
                    int l3 = k3 + i3 * k2;
                    for(int i4 = 0; i4 < 8 && (k2 - 1 != k3 || i4 < fontHeight - 8); i4++)
                    {
                        int j4 = (j2 * (fontHeight << 1)) + l3;
                        if((glyphBits[j4] & (0x80 >> i4)) != 0)
                        {
                            int column = (k3 << 3) + i4;
                            int k4 = column + j3 + i1;
                            pixels[k4] = color;
                        }
                    }

                }

            }

        }

        drawPixels2(g, pixels, 0, l1, i, j, l1, fontHeight);
    }

    public static final void drawAlignedText(Graphics g, String s, int i, int j, int k, int l, int i1, byte mode)
    {
        int j1 = measureWidth(s);
        // Anchor bits: 1 centres and 8 right-aligns horizontally; 2 or 0x40 centres and 0x20
        // bottom-aligns vertically.
        int k1 = i - alignX(k, j1);
        int l1 = j - alignY(k, fontHeight);
        // Any other mode draws nothing.
        switch(mode)
        {
        case 0:
            drawText(g, s, k1, l1, l);
            break;

        case 1:
            drawShadowText(g, s, k1, l1, l, i1);
            break;

        case 2:
            drawGradientText(g, s, k1, l1);
            break;
        }
    }

    public static final void drawGradientText(Graphics g, String s, int i, int j)
    {
        int i1 = 0;
        int j1 = -1;
        int k1 = s.length();
        int l1 = measureWidth(s);
        pixels = null;
        pixels = new short[l1 * fontHeight];
        for(int i2 = 0; i2 < k1; i2++)
        {
            if(i2 != 0)
                j1 = s.charAt(i2 - 1);
            char c = s.charAt(i2);
            if(j1 == -1)
                i1 = 0;
            else
            if(j1 < 127)
                i1 += fontHeight >> 1;
            else
                i1 += fontHeight;
            int j2 = findGlyph((short)c);
            int k2 = ((fontHeight - 1 >> 3) + 1) - 0;
            for(int i3 = 0; i3 < fontHeight; i3++)
            {
                int j3 = 0 + i3 * l1;
                for(int k3 = 0; k3 < k2; k3++)
                {
                    int l3 = k3 + i3 * k2;
                    for(int i4 = 0; i4 < 8 && (k2 - 1 != k3 || i4 < fontHeight - 8); i4++)
                    {
                        int j4 = (j2 * (fontHeight << 1)) + l3;
                        if((glyphBits[j4] & (0x80 >> i4)) != 0)
                        {
                            int column = (k3 << 3) + i4;
                            int k4 = column + j3 + i1;
                            pixels[k4] = (short)palette[i3];
                        }
                    }

                }

            }

        }

        drawPixels2(g, pixels, 0, l1, i, j, l1, fontHeight);
    }

    private static final int alignX(int i, int j)
    {
        if((i & 1) != 0)
            return j >> 1;
        if((i & 8) != 0)
            return j;
        return 0;
    }

    private static final int alignY(int i, int j)
    {
        if((i & 2) != 0)
            return j >> 1;
        if((i & 0x20) != 0)
            return j;
        if((i & 0x40) != 0)
            return j >> 1;
        return 0;
    }

    public static final void loadFont()
    {
        if(TextDraw.useAltRenderer)
        {
            int i = 0;
            DataInputStream datainputstream = new DataInputStream("".getClass().getResourceAsStream(fontPath));
            try
            {
                fontHeight = datainputstream.readByte();
                short glyphCount = datainputstream.readShort();
                glyphWidths = new short[glyphCount];
                for(i = 0; i < glyphCount; i++)
                    glyphWidths[i] = datainputstream.readShort();

                // Each glyph takes fontHeight rows of ((fontHeight - 1) / 8 + 1) bytes.
                int glyphSize = fontHeight * ((fontHeight - 1 >> 3) + 1);
                glyphBits = new byte[glyphCount * glyphSize];
                for(i = 0; i < glyphCount; i++)
                    datainputstream.readFully(glyphBits, i * glyphSize, glyphSize);

                datainputstream.close();
            }
            catch(Exception exception)
            {
                System.out.println("\u5B57\u5E93\u521D\u59CB\u5316\u5931\u8D25\uFF01");
            }
        }
    }

    public static final int measureWidth(String s)
    {
        if(s == null)
            return 0;
        int i = 0;
        // Without the bitmap font the system font does the measuring.
        if(!TextDraw.useAltRenderer)
            return Fonts.defaultFont.stringWidth(s);
        for(int j = s.length() - 1; j >= 0; j--)
            if(s.charAt(j) < '\177')
                i += fontHeight >> 1;
            else
                i += fontHeight;

        return i;
    }


}
