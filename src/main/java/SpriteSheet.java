import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{

    private static int crcTable[];
    private boolean ownsData;
    public Image image;
    private int frameIndex;
    private byte pngData[];
    private Image paletteImages[];
    private boolean shared;
    private short frameCount;
    private Image frames[];
    private short frameOffsets[];
    private short frameSizes[];
    private byte paletteCount;
    private byte paletteData[];
    private short rowCount;

    public SpriteSheet()
    {
    }

    public final void release()
    {
        frameOffsets = null;
        frameSizes = null;
        paletteData = null;
        pngData = null;
        paletteImages = null;
        frames = null;
        paletteData = null;
        pngData = null;
        image = null;
        frames = null;
    }

    public final void drawFrame(Graphics g, int i, int j, int k, int l, int i1)
    {
        // frameOffsets holds width and height pairs, and frameSizes holds source x and y pairs in
        // the sheet, both indexed by frame times two.
        short width = frameOffsets[i << 1];
        short height = frameOffsets[(i << 1) + 1];
        if(image == null)
        {
            // Once frames are cut out, image may be null, so the frame for the current palette is
            // taken from frames.
            Game.drawImagePart(g, frames[i + frameCount * frameIndex], 0, 0, width, height, j, k, l, i1);
            return;
        } else
        {
            short srcX = frameSizes[i << 1];
            short srcY = frameSizes[(i << 1) + 1];
            Game.drawImagePart(g, image, srcX, srcY, width, height, j, k, l, i1);
            return;
        }
    }

    public final Image[] buildImages(boolean flag)
    {
        int index = 0;
        for(int i = 0; i < paletteCount; i++)
        {
            setFrame(i);
            for(int k = 0; k < frameCount; k++)
            {
                short srcX = frameSizes[k << 1];
                short srcY = frameSizes[(k << 1) + 1];
                short width = frameOffsets[k << 1];
                short height = frameOffsets[(k << 1) + 1];
                // Frames are stored palette by palette, so index is palette times frameCount plus
                // frame, as drawFrame expects.
                frames[index++] = Image.createImage(image, srcX, srcY, width, height, 0);
            }

        }

        ownsData = flag;
        // With flag set, the source data is dropped and the sheet then draws only from the cut
        // frames.
        if(flag)
        {
            frameSizes = null;
            paletteData = null;
            pngData = null;
            paletteImages = null;
            image = null;
        }
        // Resetting frameIndex makes setFrame(0) run again instead of returning early.
        frameIndex = -1;
        setFrame(0);
        return frames;
    }

    public final int getFrameHeight(int i)
    {
        return frameOffsets[(i << 1) + 1];
    }

    public final int getFrameWidth(int i)
    {
        return frameOffsets[i << 1];
    }

    private static void initCrcTable()
    {
        crcTable = new int[256];
        for(int i = 0; i < 256; i++)
        {
            int j = i;
            for(int k = 0; k < 8; k++)
                if((j & 1) == 1)
                    j = 0xedb88320 ^ j >>> 1;
                else
                    j >>>= 1;

            crcTable[i] = j;
        }

    }

    public static final SpriteSheet load(DataInputStream datainputstream)
        throws Exception
    {
        SpriteSheet spritesheet = new SpriteSheet();
        // A zero byte means this sheet carries its own frame tables; otherwise it gets them later
        // from shareFrom.
        spritesheet.shared = datainputstream.readByte() == 0;
        spritesheet.frameCount = datainputstream.readShort();
        if(spritesheet.shared)
        {
            spritesheet.frameOffsets = new short[spritesheet.frameCount << 1];
            for(int i = 0; i < spritesheet.frameCount; i++)
            {
                spritesheet.frameOffsets[i << 1] = datainputstream.readShort();
                spritesheet.frameOffsets[(i << 1) + 1] = datainputstream.readShort();
            }

            spritesheet.frameSizes = new short[spritesheet.frameCount << 1];
            for(int j = 0; j < spritesheet.frameCount; j++)
            {
                spritesheet.frameSizes[j << 1] = datainputstream.readShort();
                spritesheet.frameSizes[(j << 1) + 1] = datainputstream.readShort();
            }

        }
        spritesheet.paletteCount = datainputstream.readByte();
        spritesheet.paletteImages = new Image[spritesheet.paletteCount];
        spritesheet.rowCount = datainputstream.readShort();
        // A positive row count means paletted PNG data that is rebuilt for each palette; otherwise
        // one plain image is read.
        if(spritesheet.rowCount > 0)
        {
            spritesheet.paletteData = new byte[spritesheet.paletteCount * spritesheet.rowCount];
            datainputstream.readFully(spritesheet.paletteData);
            spritesheet.pngData = new byte[datainputstream.readInt()];
            datainputstream.readFully(spritesheet.pngData);
            spritesheet.frames = new Image[spritesheet.frameCount * spritesheet.paletteCount];
            spritesheet.frameIndex = -1;
            spritesheet.setFrame(0);
        } else
        {
            byte bytes[] = new byte[datainputstream.readInt()];
            datainputstream.readFully(bytes);
            spritesheet.image = Image.createImage(bytes, 0, bytes.length);
        }
        return spritesheet;
    }

    //替换PNG中的PLTE调色板块并重算CRC
    private void applyPalette(byte png[], byte palettes[], int i, int j)
    {
        int offset = 8;
        do
        {
            int k = ((png[offset] & 0xff) << 24) + ((png[offset + 1] & 0xff) << 16) + ((png[offset + 2] & 0xff) << 8) + (png[offset + 3] & 0xff);
            // The bytes spell the PNG chunk type "PLTE"; the loop assumes the chunk is there.
            if(png[offset + 4] == 80 && png[offset + 5] == 76 && png[offset + 6] == 84 && png[offset + 7] == 69)
            {
                // Palette i's bytes start at i times the row length and replace the chunk data,
                // whose length k comes from the chunk's length field.
                System.arraycopy(palettes, i * j, png, offset + 4 + 4, k);
                writeCrc(png, offset + 4, 4 + k);
                return;
            }
            // Skips length, type, data and CRC to reach the next chunk.
            offset += 4 + 4 + k + 4;
        } while(true);
    }

    public final void shareFrom(SpriteSheet spritesheet, int i)
    {
        if(!shared)
        {
            frameOffsets = spritesheet.frameOffsets;
            frameSizes = spritesheet.frameSizes;
            setFrame(i);
        }
    }

    public final void setFrame(int i)
    {
        if(rowCount <= 0)
            return;
        // The same palette returns at once; the second test below is then always true.
        if(i == frameIndex)
            return;
        if(i < 0 || i >= paletteCount)
            throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        if(i != frameIndex)
        {
            frameIndex = i;
            image = null;
            if(!ownsData)
            {
                if(paletteImages[frameIndex] != null)
                {
                    image = paletteImages[frameIndex];
                    return;
                }
                applyPalette(pngData, paletteData, frameIndex, rowCount);
                image = paletteImages[frameIndex] = Image.createImage(pngData, 0, pngData.length);
                // The shared PNG and palette bytes are freed only after every palette has its
                // image.
                for(int j = 0; j < paletteCount; j++)
                    if(paletteImages[j] == null)
                        return;

                paletteData = null;
                pngData = null;
            }
        }
    }

    private static void writeCrc(byte data[], int i, int j)
    {
        // Standard CRC-32 over type and data, written big-endian just after them as PNG requires.
        int k = -1;
        int l = j + i;
        if(crcTable == null)
            initCrcTable();
        for(int i1 = i; i1 < l; i1++)
            k = crcTable[(k ^ data[i1]) & 0xff] ^ k >>> 8;

        k = ~k;
        data[l] = (byte)((k & 0xff000000) >> 24);
        data[l + 1] = (byte)((k & 0xff0000) >> 16);
        data[l + 2] = (byte)((k & 0xff00) >> 8);
        data[l + 3] = (byte)(k & 0xff);
    }
}
