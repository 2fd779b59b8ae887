import java.io.DataInputStream;

public final class LevelData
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

  /**
   * Returns a fresh copy of a zero-filled array with entryCount entries, created on first use.
   */
  public final short[] copyState() {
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
    this.groupPairBytes = new byte[this.groupCount << 1];
    // read() may return fewer bytes than asked for; the result is not checked.
    stream.read(this.groupPairBytes);
    this.groupBytes = new byte[this.groupCount];
    stream.read(this.groupBytes);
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
    stream.read(this.recordBytes);
    this.recordExtraBytes = new byte[this.recordCount];
    stream.read(this.recordExtraBytes);
    this.recordOffsets = new short[this.recordCount + 1];

    for (int i = 0; i < this.recordOffsets.length; i++) {
      this.recordOffsets[i] = stream.readShort();
    }

    this.pointCount = stream.readShort();

    this.points = new short[this.pointCount << 1];

    for (int i = 0; i < this.points.length; i++) {
      this.points[i] = stream.readShort();
    }

    this.rectCount = stream.readShort();
    this.extraRectCount = stream.readShort();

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

    stream.read(this.chunks);

    copyState();
  }

  /**
   * File layout: level count, sheet count, level offsets (count + 1), the level bodies, sheet
   * offsets (count + 1), then the sheet bodies. indices is sorted in place and must not hold
   * duplicates.
   */
  public static final LevelData[] loadLevels(String path, int[] indices, LevelData[] result, SpriteSheet[] sheets)
  {
    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));

    try
    {
      long[] usedSheets = new long[sheets.length / 64 + 1];

      short levelCount = stream.readShort();
      short sheetCount = stream.readShort();

      int[] levelOffsets = new int[levelCount + 1];

      for (int i = 0; i < levelOffsets.length; i++) {
        levelOffsets[i] = stream.readInt();
      }
      sortIndices(indices);
      int i = 0;

      // load the requested levels, skip the others
      for (int j = 0; j < result.length; j++) {
        if ((indices.length > 0) && (j == indices[i])) {
          result[j] = new LevelData();
          result[j].load(stream);
          i++;

          // Clamped to the last index so the comparison above never reads past indices once all of
          // them are used.
          if (i >= indices.length - 1)
            i = indices.length - 1;
        }
        else if (j < levelCount) {
          // Only levels whose index is below levelCount are skipped; the sizes come from the gaps
          // between consecutive offsets.
          stream.skip(levelOffsets[(j + 1)] - levelOffsets[j]);
        }

      }

      int[] sheetOffsets = new int[sheetCount + 1];

      for (int j = 0; j < sheetOffsets.length; j++) {
        sheetOffsets[j] = stream.readInt();
      }

      for (int j = 0; j < indices.length; j++) {
        result[indices[j]].markUsed(usedSheets);
      }

      // load only the sheets the loaded levels refer to
      for (int j = 0; (j < sheets.length) && (j < sheetOffsets.length - 1); j++) {
        if ((usedSheets[(j / 64)] & 1L << j % 64) != 0L) {
          sheets[j] = SpriteSheet.load(stream);

          if (Game.preloadImages) {
            sheets[j].buildImages(true);
          }
        } else {
          stream.skip(sheetOffsets[(j + 1)] - sheetOffsets[j]);
        }

      }

      stream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return result;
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
