/*
 * Holds sprite frames cut from one sheet image, optionally recoloured by swapping a palette chunk
 * inside PNG bytes. load reads frame rectangles when the sheet carries its own, then either a
 * plain PNG or paletted PNG bytes plus several palettes. setPalette patches the PLTE chunk,
 * recomputes its CRC, decodes the PNG and caches one Image per palette. drawFrame draws from the
 * current sheet image, or from cut frames once buildImages has dropped the source. shareFrom lets
 * a sheet without its own rectangles borrow another sheet's arrays.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{

    /**
     * CRC-32 lookup table for the reflected polynomial PNG uses, built lazily by writeCrc.
     */
    private static int crcTable[];
    /**
     * Set by buildImages. Once true, setPalette stops decoding and drawing relies on frames.
     */
    private boolean sourceReleased;
    public Image image;
    /**
     * Palette the current image was built from; -1 forces the next setPalette to rebuild.
     */
    private int paletteIndex;
    private byte pngData[];
    /**
     * Decoded sheet per palette, filled lazily by setPalette.
     */
    private Image paletteImages[];
    /**
     * True when the stream's first byte is 0 and rectangles were read; other sheets get them
     * through shareFrom.
     */
    private boolean shared;
    private short frameCount;
    /**
     * Cut frames stored palette-major: frame k of palette p sits at k + frameCount * p.
     */
    private Image frames[];
    private short frameDimensions[];
    private short framePositions[];
    private byte paletteCount;
    /**
     * All palettes back to back, paletteSize bytes each.
     */
    private byte paletteData[];
    /**
     * Bytes per palette; a value of 0 or less marks a plain, unpaletted sheet.
     */
    private short paletteSize;

    public SpriteSheet()
    {
    }

    public final void release()
    {
        frameDimensions = null;
        framePositions = null;
        paletteData = null;
        pngData = null;
        paletteImages = null;
        frames = null;
        paletteData = null;
        pngData = null;
        image = null;
        frames = null;
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform)
    {
        // frameDimensions holds width and height pairs, and framePositions holds source x and y
        // pairs in the sheet, both indexed by frame times two.
        short width = frameDimensions[frame << 1];
        short height = frameDimensions[(frame << 1) + 1];
        // After buildImages(true), image stays null, so the frame cut for the current palette is
        // drawn instead.
        if(image == null)
        {
            Game.drawImagePart(g, frames[frame + frameCount * paletteIndex], 0, 0, width, height, x, y, anchor, transform);
            return;
        } else
        {
            short srcX = framePositions[frame << 1];
            short srcY = framePositions[(frame << 1) + 1];
            Game.drawImagePart(g, image, srcX, srcY, width, height, x, y, anchor, transform);
            return;
        }
    }

    public final Image[] buildImages(boolean releaseSource)
    {
        int index = 0;
        // Needs a paletted sheet with rectangles, because frames is allocated only when
        // paletteSize is positive.
        for(int i = 0; i < paletteCount; i++)
        {
            setPalette(i);
            for(int k = 0; k < frameCount; k++)
            {
                short srcX = framePositions[k << 1];
                short srcY = framePositions[(k << 1) + 1];
                short width = frameDimensions[k << 1];
                short height = frameDimensions[(k << 1) + 1];
                // For example, with 3 frames, frame 2 of palette 1 lands at index 5.
                frames[index++] = Image.createImage(image, srcX, srcY, width, height, 0);
            }

        }

        sourceReleased = releaseSource;
        // With releaseSource set, the source data is dropped and the sheet then draws only from
        // the cut frames.
        if(releaseSource)
        {
            framePositions = null;
            paletteData = null;
            pngData = null;
            paletteImages = null;
            image = null;
        }
        // Resetting paletteIndex makes setPalette(0) run again instead of returning early.
        paletteIndex = -1;
        // Palette 0 becomes current. With the source released, image stays null and cut frames are
        // used; otherwise the cached palette-0 sheet is restored.
        setPalette(0);
        return frames;
    }

    public final int getFrameHeight(int i)
    {
        return frameDimensions[(i << 1) + 1];
    }

    public final int getFrameWidth(int i)
    {
        return frameDimensions[i << 1];
    }

    private static void initCrcTable()
    {
        crcTable = new int[256];
        for(int i = 0; i < 256; i++)
        {
            // Each entry is byte i run through eight shift-and-xor steps.
            int crc = i;
            for(int k = 0; k < 8; k++)
                if((crc & 1) == 1)
                    crc = 0xedb88320 ^ crc >>> 1;
                else
                    crc >>>= 1;

            crcTable[i] = crc;
        }

    }

    public static final SpriteSheet load(DataInputStream datainputstream)
        throws Exception
    {
        SpriteSheet spritesheet = new SpriteSheet();
        // A leading 0 byte means frame sizes and positions follow in this stream.
        spritesheet.shared = datainputstream.readByte() == 0;
        spritesheet.frameCount = datainputstream.readShort();
        if(spritesheet.shared)
        {
            spritesheet.frameDimensions = new short[spritesheet.frameCount << 1];
            for(int i = 0; i < spritesheet.frameCount; i++)
            {
                spritesheet.frameDimensions[i << 1] = datainputstream.readShort();
                spritesheet.frameDimensions[(i << 1) + 1] = datainputstream.readShort();
            }

            spritesheet.framePositions = new short[spritesheet.frameCount << 1];
            for(int j = 0; j < spritesheet.frameCount; j++)
            {
                spritesheet.framePositions[j << 1] = datainputstream.readShort();
                spritesheet.framePositions[(j << 1) + 1] = datainputstream.readShort();
            }

        }
        spritesheet.paletteCount = datainputstream.readByte();
        spritesheet.paletteImages = new Image[spritesheet.paletteCount];
        spritesheet.paletteSize = datainputstream.readShort();
        // A positive palette size means paletted PNG data that is rebuilt for each palette; otherwise
        // one plain image is read.
        if(spritesheet.paletteSize > 0)
        {
            spritesheet.paletteData = new byte[spritesheet.paletteCount * spritesheet.paletteSize];
            datainputstream.readFully(spritesheet.paletteData);
            // The PNG length comes first as a 4-byte int.
            spritesheet.pngData = new byte[datainputstream.readInt()];
            datainputstream.readFully(spritesheet.pngData);
            spritesheet.frames = new Image[spritesheet.frameCount * spritesheet.paletteCount];
            // -1 stops setPalette(0) from returning early, so palette 0 is decoded immediately.
            spritesheet.paletteIndex = -1;
            spritesheet.setPalette(0);
        } else
        {
            byte bytes[] = new byte[datainputstream.readInt()];
            datainputstream.readFully(bytes);
            // Plain sheets leave frames null and draw only from image.
            spritesheet.image = Image.createImage(bytes, 0, bytes.length);
        }
        return spritesheet;
    }

    //替换PNG中的PLTE调色板块并重算CRC
    private void applyPalette(byte png[], byte palettes[], int palette, int paletteLength)
    {
        // Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, its data,
        // then a 4-byte CRC.
        int offset = 8;
        do
        {
            int chunkLength = ((png[offset] & 0xff) << 24) + ((png[offset + 1] & 0xff) << 16) + ((png[offset + 2] & 0xff) << 8) + (png[offset + 3] & 0xff);
            // Matches the chunk type PLTE byte by byte.
            if(png[offset + 4] == 80 && png[offset + 5] == 76 && png[offset + 6] == 84 && png[offset + 7] == 69)
            {
                // The bytes of the given palette start at palette times paletteLength and replace the
                // chunk data, whose length chunkLength comes from the chunk's length field.
                System.arraycopy(palettes, palette * paletteLength, png, offset + 4 + 4, chunkLength);
                // The CRC covers the type and data but not the length field, and it is written
                // right after the data.
                writeCrc(png, offset + 4, 4 + chunkLength);
                return;
            }
            // For example, a 13-byte IHDR chunk advances offset by 25.
            offset += 4 + 4 + chunkLength + 4;
        } while(true);
    }

    public final void shareFrom(SpriteSheet source, int palette)
    {
        // Only sheets without their own rectangles borrow; the arrays are shared by reference.
        if(!shared)
        {
            frameDimensions = source.frameDimensions;
            framePositions = source.framePositions;
            setPalette(palette);
        }
    }

    public final void setPalette(int palette)
    {
        // Plain sheets ignore palette changes.
        if(paletteSize <= 0)
            return;
        if(palette == paletteIndex)
            return;
        if(palette < 0 || palette >= paletteCount)
            throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        if(palette != paletteIndex)
        {
            paletteIndex = palette;
            // Cleared first, so a sheet whose source was released falls back to cut frames.
            image = null;
            if(!sourceReleased)
            {
                if(paletteImages[paletteIndex] != null)
                {
                    image = paletteImages[paletteIndex];
                    return;
                }
                // Patches the single pngData array in place, so each palette overwrites the
                // previous palette's chunk.
                applyPalette(pngData, paletteData, paletteIndex, paletteSize);
                image = paletteImages[paletteIndex] = Image.createImage(pngData, 0, pngData.length);
                // Once every palette has an image, the PNG and palette bytes are no longer read
                // and are dropped.
                for(int j = 0; j < paletteCount; j++)
                    if(paletteImages[j] == null)
                        return;

                paletteData = null;
                pngData = null;
            }
        }
    }

    private static void writeCrc(byte data[], int start, int length)
    {
        // Starts from all ones and inverts at the end, as CRC-32 does. The result is stored
        // big-endian in the four bytes after the range.
        int crc = -1;
        int end = length + start;
        if(crcTable == null)
            initCrcTable();
        for(int pos = start; pos < end; pos++)
            crc = crcTable[(crc ^ data[pos]) & 0xff] ^ crc >>> 8;

        crc = ~crc;
        data[end] = (byte)((crc & 0xff000000) >> 24);
        data[end + 1] = (byte)((crc & 0xff0000) >> 16);
        data[end + 2] = (byte)((crc & 0xff00) >> 8);
        data[end + 3] = (byte)(crc & 0xff);
    }
}
