import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One animation pack: actions of timed steps, each step a composed frame with a body box (type 1)
 * and an attack box (type 2). Stateless: callers keep {step, tick} in their own short[2].
 */
public final class Animation
{
  public byte[] groupBytes;
  public short[] groupOffsets;
  public short[][] entryLists;
  public short[][] entryRefs;
  public short groupCount;
  public byte[] groupPairBytes;
  public short pointCount;
  public short[] points;
  public short intCount;
  public int[] intValues;
  public short recordCount;
  public short[] recordOffsets;
  public byte[] recordBytes;
  public byte[] recordExtraBytes;
  public short extraIntCount;
  public int[] extraIntValues;
  public short extraRectCount;
  public short[] extraRects;
  public short rectCount;
  public short[] rects;
  public short entryCount;
  public short[] entryIds;
  public short[] itemIndex;
  public short chunkCount;
  public byte[] chunks;
  public static SpriteSheet[] sharedItems;
  public short[] cachedFlags;
  // the sheet array this pack was loaded into, put back before each draw
  public SpriteSheet[] sheets;
  // transform after mirroring, as in Sprite.drawActions
  private static final byte[] MIRRORED = {4, 6, 5, 7, 0, 2, 6, 7};

  /**
   * Returns a fresh copy of a zero-filled array with entryCount entries, created on first use.
   */
  public final short[] copyState() {
    // load calls this, so cachedFlags exists once a pack is loaded. All zeros means default sheet
    // (high byte 0) and palette 0 for every slot.
    if (this.cachedFlags == null)
    {
      this.cachedFlags = new short[this.entryCount];
    }

    short[] copy = new short[this.entryCount];
    System.arraycopy(this.cachedFlags, 0, copy, 0, this.entryCount);

    return copy;
  }

  /**
   * If id is not found, j equals entryCount and the lookup runs past itemIndex.
   */
  public final SpriteSheet itemFor(int id)
  {
    int j;
    // Linear search over at most entryCount ids.
    for (j = 0; j < this.entryCount; j++) {
      if (this.entryIds[j] == id)
        break;
    }

    // itemIndex is loaded equal to entryIds, so the sheet index is the id itself.
    return sharedItems[this.itemIndex[j]];
  }

  // sets a bit for every sheet index this level refers to
  public final void markUsed(long[] bitset)
  {
    for (int i = 0; i < this.entryIds.length; i++) {
      // The id picks word id / 64 and bit id % 64: id 70 sets bit 6 of word 1. The alternative
      // sheets in entryRefs are marked too, so they are loaded as well.
      bitset[(this.entryIds[i] / 64)] |= 1L << this.entryIds[i] % 64;
      for (int j = 0; j < this.entryRefs[i].length; j++)
      {
        bitset[(this.entryRefs[i][j] / 64)] |= 1L << this.entryRefs[i][j] % 64;
      }
    }
  }

  /**
   * The field order and widths below must match the file exactly. Every count is a signed short,
   * except the reference list length, which is a byte.
   */
  public final void load(DataInputStream stream) throws Exception
  {
    this.entryCount = stream.readShort();
    this.entryIds = new short[this.entryCount];
    this.itemIndex = new short[this.entryCount];
    this.entryLists = new short[this.entryCount][];
    this.entryRefs = new short[this.entryCount][];

    for (int i = 0; i < this.entryCount; i++)
    {
      this.entryIds[i] = stream.readShort();
      this.itemIndex[i] = this.entryIds[i];
    }

    for (int i = 0; i < this.entryCount; i++) {
      short len = stream.readShort();
      this.entryLists[i] = new short[len];

      for (int j = 0; j < len; j++)
        this.entryLists[i][j] = stream.readShort();
    }

    for (int i = 0; i < this.entryCount; i++) {
      byte len = stream.readByte();
      this.entryRefs[i] = new short[len];
      for (int j = 0; j < len; j++) {
        this.entryRefs[i][j] = stream.readShort();
      }
    }

    this.intCount = stream.readShort();
    this.intValues = new int[this.intCount];
    for (int i = 0; i < this.intCount; i++) {
      this.intValues[i] = stream.readInt();
    }
    this.groupCount = stream.readShort();
    // Two bytes per frame group: the body-box rect, then the attack-box rect (read by getBox at 2n
    // + type - 1).
    this.groupPairBytes = new byte[this.groupCount << 1];
    stream.readFully(this.groupPairBytes);
    this.groupBytes = new byte[this.groupCount];
    stream.readFully(this.groupBytes);
    // One offset more than groups: each group's first piece in extraIntValues. drawFrame takes the
    // piece count from groupBytes.
    this.groupOffsets = new short[this.groupCount + 1];

    for (int i = 0; i < this.groupOffsets.length; i++) {
      this.groupOffsets[i] = stream.readShort();
    }

    this.extraIntCount = stream.readShort();
    this.extraIntValues = new int[this.extraIntCount];

    for (int i = 0; i < this.extraIntCount; i++) {
      this.extraIntValues[i] = stream.readInt();
    }

    this.recordCount = stream.readShort();
    this.recordBytes = new byte[this.recordCount];
    stream.readFully(this.recordBytes);
    this.recordExtraBytes = new byte[this.recordCount];
    stream.readFully(this.recordExtraBytes);
    // recordOffsets[a] is the index in points of action a's first step. stepAt adds two shorts per
    // step.
    this.recordOffsets = new short[this.recordCount + 1];

    for (int i = 0; i < this.recordOffsets.length; i++) {
      this.recordOffsets[i] = stream.readShort();
    }

    this.pointCount = stream.readShort();

    // Two shorts per step: the frame word (group, duration) and the key-frame chunk index.
    this.points = new short[this.pointCount << 1];

    for (int i = 0; i < this.points.length; i++) {
      this.points[i] = stream.readShort();
    }

    this.rectCount = stream.readShort();
    this.extraRectCount = stream.readShort();

    // Four shorts per rect: x1, y1, x2, y2.
    this.rects = new short[this.rectCount << 2];
    this.extraRects = new short[this.extraRectCount << 2];

    for (int i = 0; i < this.rects.length; i++) {
      this.rects[i] = stream.readShort();
    }

    for (int i = 0; i < this.extraRects.length; i++) {
      this.extraRects[i] = stream.readShort();
    }

    this.chunkCount = stream.readShort();

    // Five bytes per chunk.
    this.chunks = new byte[this.chunkCount * 5];

    stream.readFully(this.chunks);

    // Builds the all-zero defaults, so drawFrame with null params has a table to read.
    copyState();
  }

  /**
   * File layout: level count, sheet count, level offsets (count + 1), the level bodies, sheet
   * offsets (count + 1), then the sheet bodies. indices is sorted in place and must not hold
   * duplicates.
   */
  public static final Animation[] loadLevels(String path, int[] indices, Animation[] result, SpriteSheet[] sheets)
  {
    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));

    try
    {
      // One bit per sheet slot, rounded up: 64 slots take two longs.
      long[] usedSheets = new long[sheets.length / 64 + 1];

      short levelCount = stream.readShort();
      short sheetCount = stream.readShort();

      int[] levelOffsets = new int[levelCount + 1];

      for (int i = 0; i < levelOffsets.length; i++) {
        levelOffsets[i] = stream.readInt();
      }
      // Sorted, so a single pass over the levels meets the requested ones in file order.
      sortIndices(indices);
      int i = 0;

      // load the requested levels, skip the others
      for (int j = 0; j < result.length; j++) {
        // An empty indices list loads nothing and skips every level.
        if ((indices.length > 0) && (j == indices[i])) {
          result[j] = new Animation();
          result[j].load(stream);
          result[j].sheets = sheets;
          i++;

          // Clamped to the last index so the comparison above never reads past indices once all of
          // them are used.
          if (i >= indices.length - 1)
            i = indices.length - 1;
        }
        else if (j < levelCount) {
          // Only levels whose index is below levelCount are skipped; the sizes come from the gaps
          // between consecutive offsets.
          stream.skipBytes(levelOffsets[(j + 1)] - levelOffsets[j]);
        }

      }

      int[] sheetOffsets = new int[sheetCount + 1];

      for (int j = 0; j < sheetOffsets.length; j++) {
        sheetOffsets[j] = stream.readInt();
      }

      // Only requested levels are non-null in result, so only they mark sheets.
      for (int j = 0; j < indices.length; j++) {
        result[indices[j]].markUsed(usedSheets);
      }

      // load only the sheets the loaded levels refer to
      for (int j = 0; (j < sheets.length) && (j < sheetOffsets.length - 1); j++) {
        if ((usedSheets[(j / 64)] & 1L << j % 64) != 0L) {
          sheets[j] = SpriteSheet.load(stream);

          // With Game.preloadImages set, each sheet builds its images at load time instead of on
          // first draw.
          if (Game.preloadImages) {
            sheets[j].buildImages(true);
          }
        } else {
          stream.skipBytes(sheetOffsets[(j + 1)] - sheetOffsets[j]);
        }

      }

      stream.close();
    }
    catch (Exception e)
    {
      // A failure leaves the levels and sheets read so far in place; the rest stay null.
      e.printStackTrace();
      try {
        stream.close();
      } catch (Exception closing) {
        // closed already, or never opened
      }
    }

    return result;
  }

  // index into points of step s of action a
  private int stepAt(int a, int s)
  {
    // With recordOffsets[a] = 10 and s = 3, the step's shorts start at index 16.
    return this.recordOffsets[a] + (s << 1);
  }

  public final int getFrameCount(int a)
  {
    return this.recordExtraBytes[a];
  }

  // in ticks: bits 10-14 of the step's first short
  public final int getFrameDuration(int a, int s)
  {
    // A first short of 3077 gives duration (3077 >> 10) & 31 = 3 and group 3077 & 1023 = 5.
    return this.points[stepAt(a, s)] >> 10 & 31;
  }

  // the action's speed, low nibble of its record byte
  public final int getActionSpeed(int a)
  {
    return this.recordBytes[a] & 15;
  }

  public final int getActionType(int a)
  {
    // High nibble of the record byte; the low one is the speed.
    return this.recordBytes[a] >> 4 & 15;
  }

  // height of the body box of the first step
  public final int getActionHeight(int a)
  {
    short[] box = getBox((byte)1, a, 0);
    // y2 - y1; a box above the anchor has negative y values, yet the difference is still positive.
    return box[3] - box[1];
  }

  /**
   * Returns a new {x1, y1, x2, y2} copy of the step's body box (type 1) or attack box (type 2),
   * unmirrored and relative to the anchor, so the caller may mirror and move it.
   */
  public final short[] getBox(byte type, int a, int s)
  {
    // The low 10 bits of the step's first short are the frame group.
    int n = this.points[stepAt(a, s)] & 1023;
    short[] box = new short[4];
    // & 255 reads the rect index as 0..255; << 2 turns it into a short offset, four shorts per
    // rect.
    System.arraycopy(type == 1 ? this.rects : this.extraRects, (this.groupPairBytes[(n << 1) + type - 1] & 255) << 2, box, 0, 4);
    return box;
  }

  // a key frame's second short is the index of its 5-byte chunk, -1 on other steps
  public final boolean isKeyFrame(int a, int s)
  {
    return this.points[stepAt(a, s) + 1] >= 0;
  }

  // byte k of the step's key-frame chunk, 0 on other steps
  private int keyValue(int a, int s, int k)
  {
    int chunk = this.points[stepAt(a, s) + 1];
    // Chunk bytes are signed, so values above 127 come back negative.
    return chunk < 0 ? 0 : this.chunks[chunk * 5 + k];
  }

  public final int getFrameEvent(int a, int s)
  {
    return keyValue(a, s, 0);
  }

  // the hit reaction of the target
  public final int getHitReaction(int a, int s)
  {
    return keyValue(a, s, 1);
  }

  public final int hitPower(int a, int s)
  {
    return keyValue(a, s, 2);
  }

  // ticks pushed onto the tick counter
  public final int getFrameLength(int a, int s)
  {
    return keyValue(a, s, 3);
  }

  // pixels moved on this key frame
  public final int getFrameStep(int a, int s)
  {
    return keyValue(a, s, 4);
  }

  /**
   * Advances off = {step, tick} by one tick and returns the step. A step of duration d lasts d
   * ticks (0 lasts one); after the last step it wraps to (0, 0).
   */
  public final int advanceStep(int a, short[] off)
  {
    // Duration 2: the tick goes 0, 1, and on reaching 2 the step moves on. A duration of 0 or 1
    // moves on every call.
    if (++off[1] >= getFrameDuration(a, off[0])) {
      off[1] = 0;
      if (++off[0] >= getFrameCount(a))
        off[0] = 0;
    }
    return off[0];
  }

  /**
   * Draws step s of action a with the slots' current sheets, as Sprite.drawActions does; mirroring
   * flips each piece around the anchor.
   */
  public final void drawFrame(Graphics g, int a, int s, int x, int y, boolean mirror)
  {
    // sharedItems is shared by every pack; itemFor reads it, so it must point at this pack's
    // sheets before any piece is drawn.
    sharedItems = this.sheets;
    int n = this.points[stepAt(a, s)] & 1023;
    for (int i = this.groupOffsets[n]; i < this.groupOffsets[n] + this.groupBytes[n]; i++) {
      int piece = this.extraIntValues[i];
      // Piece bits: 0..8 dy, 9..17 dx, 18..27 module index, 28..30 transform. A module holds the
      // sheet id in its high 16 bits and the frame in the low 16.
      int module = this.intValues[piece >> 18 & 1023];
      int frame = module & 65535;
      // dx and dy are 9-bit two's complement
      int dx = piece << 14 >> 23;
      int transform = piece >> 28 & 7;
      SpriteSheet sheet = itemFor(module >>> 16);
      if (sheet == null)
        continue;
      if (mirror) {
        // transforms 1, 3, 6 and 7 are rotated, so the frame's height lies horizontally
        dx = -dx - (transform == 1 || transform == 3 || transform >= 6 ? sheet.getFrameHeight(frame) : sheet.getFrameWidth(frame));
        transform = MIRRORED[transform];
      }
      // TOP | LEFT, because dx and dy place the piece's top-left corner.
      sheet.drawFrame(g, frame, x + dx, y + (piece << 23 >> 23), Graphics.TOP | Graphics.LEFT, transform);
    }
  }

  /**
   * Sets each sheet slot from params (high byte 0 = default sheet, t = entryRefs[slot][t - 1]; low
   * byte = palette; null = defaults), then draws the step, as Sprite.drawWithParams does.
   */
  public final void drawFrame(Graphics g, int a, int s, int x, int y, boolean mirror, short[] params)
  {
    sharedItems = this.sheets;
    if (params == null)
      params = this.cachedFlags;
    for (int i = 0; i < this.entryCount; i++) {
      int type = params[i] >> 8 & 255;
      // A type t must be at most entryRefs[i].length. The choice stays in itemIndex, so the plain
      // drawFrame keeps using it until the next call with params.
      this.itemIndex[i] = type == 0 ? this.entryIds[i] : this.entryRefs[i][type - 1];
      sharedItems[this.itemIndex[i]].shareFrom(sharedItems[this.entryIds[i]], params[i] & 255);
    }
    drawFrame(g, a, s, x, y, mirror);
  }

  // draws the current step of action a, then advances off (menu previews)
  public final void draw(Graphics g, int a, short[] off, int x, int y, boolean mirror)
  {
    // The step is drawn before advancing, so the first call shows step 0, tick 0.
    drawFrame(g, a, off[0], x, y, mirror);
    advanceStep(a, off);
  }

  public static final void setItems(SpriteSheet[] items)
  {
    sharedItems = items;
  }

  /**
   * Bubble sort ascending; lists are short.
   */
  public static final void sortIndices(int[] indices) {
    for (int i = 1; i < indices.length; i++) {
      // Each pass bubbles the smallest remaining value down to position i - 1. Duplicates end up
      // adjacent.
      for (int j = indices.length - 1; j >= i; j--) {
        if (indices[j] < indices[(j - 1)]) {
          int tmp = indices[(j - 1)];
          indices[(j - 1)] = indices[j];
          indices[j] = tmp;
        }
      }
    }
  }
}
