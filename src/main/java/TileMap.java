/*
 * Loads one map at a time from a packed resource file and draws it through a scrolling back
 * buffer. loadMap reads the layer arrays and tile lookup tables, loads or releases tile sets from
 * the same stream using a bitset, and then sizes the offscreen image, so it must run before any
 * drawing. updateView paints only the tile columns and rows that newly enter view into the back
 * buffer, whose coordinates wrap around. paint then copies that buffer to the 240x320 screen in up
 * to four pieces. In the loading and drawing code, tileHeight is the horizontal size of a column
 * and tileWidth the vertical size of a row.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   public static boolean clipEnabled;
   public static byte overlayLayer;
   public static int viewHeight;
   public static int viewWidth;
   /**
    * One bit per currently loaded tile set, 64 sets per long; it is kept across maps so that sets
    * shared by consecutive maps are not read again.
    */
   public static long[] loadedSetBits;
   /**
    * Graphics of offscreenImage; redrawRegion draws tiles through it.
    */
   private static Graphics backBuffer;
   /**
    * Layer number in redrawRegion's per-cell pass that reads baseTiles; overlayLayer does the same
    * for overlayTiles.
    */
   public static byte baseLayer;
   private static int bufferHeight;
   private static int bufferWidth;
   /**
    * Tiles needed to cover the screen plus one for a partly shown tile; set by computeViewTiles.
    */
   private static byte viewColumns;
   private static byte viewRows;
   public short scaledHeight;
   public short scaledWidth;
   private int cols;
   private int rows;
   /**
    * Tile set ids used by the block set; loadMap marks each one in its required bits.
    */
   private short[] blockIds;
   private byte blockCount;
   /**
    * Pairs of sheet index and frame, reached through baseTileInfo.
    */
   private byte[] baseTileSprites;
   private short[][] blockTileIds;
   public static SpriteSheet[] tileSets;
   /**
    * Tile range last drawn into the back buffer; updateView compares it with the new range to find
    * what to draw.
    */
   private static int visibleStartCol;
   private static int visibleEndCol;
   private static int visibleStartRow;
   private static int visibleEndRow;
   /**
    * One byte per cell in row-major order; -1 is empty and every other value is read as 0 to 255.
    */
   private byte[] baseTiles;
   private byte[] overlayTiles;
   private byte[] collisionFlags;
   private byte[] extraTiles;
   public byte tileWidth;
   public byte tileHeight;
   private short[] groupIds;
   private byte groupCount;
   private byte[] overlayTileSprites;
   private short[][] groupTileIds;
   /**
    * In the scaled view the buffer holds only the base layer, and drawTiles draws overlay tiles
    * straight to the screen each frame; otherwise both layers go into the buffer.
    */
   public static boolean scaledView = true;
   private static Image offscreenImage;
   /**
    * Pairs of sprite entry index and transform for each base tile number.
    */
   private byte[] baseTileInfo;
   private byte[] overlayTileInfo;
   public int pixelHeight;
   public int pixelWidth;

   /**
    * Must run after offscreenImage exists, because it takes a fresh Graphics from it and fills the
    * whole buffer black.
    */
   public final void clearBuffer() {
      backBuffer = offscreenImage.getGraphics();
      backBuffer.setColor(0);
      backBuffer.fillRect(0, 0, bufferWidth, bufferHeight);
   }

   /**
    * The clip limits the copy to the destination rectangle, and the whole image is drawn shifted
    * so buffer point (srcX, srcY) lands on (destX, destY); the clip is then reset to the full
    * screen.
    */
   private void drawImagePart(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
      graphics.setClip(destX, destY, width, height);
      graphics.drawImage(offscreenImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Drops the per-map arrays while tile sets and the back buffer stay; tile reads and drawing
    * dereference these arrays, so they need loadMap again.
    */
   public final void releaseArrays() {
      this.baseTiles = null;
      this.overlayTiles = null;
      this.collisionFlags = null;
      this.extraTiles = null;
      this.blockIds = null;
      this.blockTileIds = null;
      this.baseTileSprites = null;
      this.baseTileInfo = null;
      this.groupIds = null;
      this.groupTileIds = null;
      this.overlayTileSprites = null;
      this.overlayTileInfo = null;
   }

   /**
    * Draws straight to graphics, not to the buffer, shifted by the pixel offset within the first
    * tile. Its only caller is paint, in the scaled view, so only the overlay branch draws there.
    */
   private void drawTiles(Graphics graphics, int startCol, int startRow, int offsetX, int offsetY) {
      // The shift divides the pixel span by 16: with tileWidth 16, 320 divides evenly and gives
      // 20, so rows startRow to startRow + 20 are visited, one more than fit, to cover a partly
      // shown tile.
      int endRow = startRow + ((320 % this.tileWidth == 0 ? 320 : (320 / this.tileWidth + 1) * this.tileWidth) >> 4);
      int endCol = startCol + ((240 % this.tileHeight == 0 ? 240 : (240 / this.tileHeight + 1) * this.tileHeight) >> 4);

      for(int row = startRow; row <= endRow; ++row) {
         if (row >= 0) {
            // A row past the map end finishes the whole draw, while a column past the edge only
            // ends the current row.
            if (row >= this.rows) {
               return;
            }

            for(int col = startCol; col <= endCol; ++col) {
               if (col >= 0) {
                  if (col >= this.cols) {
                     break;
                  }

                  int drawX = (col - startCol) * this.tileHeight - offsetX;
                  int drawY = (row - startRow) * this.tileWidth - offsetY;
                  int baseTile;
                  // Byte -1 marks an empty cell; any other byte is masked to 0..255 so that tile
                  // numbers above 127 survive.
                  if ((baseTile = this.baseTiles[row * this.cols + col]) != -1) {
                     baseTile &= 255;
                  }

                  if (!scaledView && baseTile > -1) {
                     // Two lookups: tile 3 reads info and transform from baseTileInfo[6] and [7],
                     // and info 5 then reads sheet and frame from baseTileSprites[10] and [11].
                     byte info = this.baseTileInfo[baseTile << 1];
                     byte transform = this.baseTileInfo[(baseTile << 1) + 1];
                     int spriteIndex = info << 1;
                     byte sheet = this.baseTileSprites[spriteIndex++];
                     byte frame = this.baseTileSprites[spriteIndex];
                     tileSets[sheet].drawFrame(graphics, frame, drawX, drawY, Graphics.TOP | Graphics.LEFT, transform);
                  }

                  int overlayTile;
                  if ((overlayTile = this.overlayTiles[row * this.cols + col]) != -1) {
                     overlayTile &= 255;
                  }

                  if (overlayTile > -1) {
                     int info = this.overlayTileInfo[overlayTile << 1] & 255;
                     byte transform = this.overlayTileInfo[(overlayTile << 1) + 1];
                     int spriteIndex = info << 1;
                     byte sheet = this.overlayTileSprites[spriteIndex++];
                     int frame = this.overlayTileSprites[spriteIndex] & 255;
                     tileSets[sheet].drawFrame(graphics, frame, drawX, drawY, Graphics.TOP | Graphics.LEFT, transform);
                  }
               }
            }
         }
      }
   }

   /**
    * Base layer values come back unsigned, so an empty cell reads as 255, while the other layers
    * return the signed byte; an unknown layer gives -1.
    */
   public final int getTile(byte layer, int index) {
      switch(layer) {
      case 0:
         return this.baseTiles[index] & 255;
      case 1:
         return this.overlayTiles[index];
      case 2:
         return this.collisionFlags[index];
      case 3:
         return this.extraTiles[index];
      default:
         return -1;
      }
   }

   /**
    * Pixel to cell, with no bounds check: with both tile sizes 16 and 30 columns, x 40 and y 35
    * give 2 * 30 + 2 = 62.
    */
   public final int getTileAt(byte layer, int x, int y) {
      return this.getTile(layer, y / this.tileHeight * this.cols + x / this.tileWidth);
   }

   /**
    * The buffer is one tile wider and two tiles taller than the screen, so incoming tiles are
    * drawn before they scroll into view. 16-pixel tiles give 256 by 352, and 24-pixel tiles give
    * 264 by 360.
    */
   private void updateBufferSize() {
      int width;
      if (240 % this.tileHeight == 0) {
         width = 240 + this.tileHeight;
      } else {
         width = (240 / this.tileHeight + 2) * this.tileHeight;
      }

      int height;
      if (320 % this.tileWidth == 0) {
         height = 320 + 2 * this.tileWidth;
      } else {
         height = (320 / this.tileWidth + 2) * this.tileWidth;
      }

      // The image is recreated when either dimension changes.
      if (width != bufferWidth || height != bufferHeight) {
         bufferWidth = width;
         bufferHeight = height;
         offscreenImage = Image.createImage(bufferWidth, bufferHeight);
         this.clearBuffer();
      }
   }

   /**
    * 16-pixel tiles give 15 + 1 = 16 columns and 20 + 1 = 21 rows, where the added one covers a
    * tile cut by the scroll offset; the buffer is sized afterwards.
    */
   private void computeViewTiles() {
      viewColumns = (byte)(240 / this.tileHeight);
      viewRows = (byte)(320 / this.tileWidth);
      if (240 % this.tileHeight != 0) {
         ++viewColumns;
      }

      if (320 % this.tileWidth != 0) {
         ++viewRows;
      }

      ++viewColumns;
      ++viewRows;
      this.updateBufferSize();
   }

   /**
    * A position whose cell index falls outside the arrays counts as blocked; inside, collision
    * byte 1 means blocked. Only the linear index is range-checked.
    */
   public final boolean isBlocked(int x, int y) {
      int index;
      if ((index = y / this.tileHeight * this.cols + x / this.tileWidth) >= 0 && index < this.baseTiles.length) {
         return this.collisionFlags[index] == 1;
      } else {
         return true;
      }
   }

   /**
    * Each section follows a table of offsets measured from the end of that table. The reader skips
    * forward to the wanted entry, reads it, then skips the remaining entries to reach the next
    * section, so the order of reads is fixed. Any exception is printed and swallowed, which can
    * leave the map partly loaded.
    */
   public final void loadMap(int mapIndex, String fileName) {
      try {
         // Allocated once, with enough longs for every tile set, and kept across calls.
         if (loadedSetBits == null) {
            loadedSetBits = new long[Game.tileSetCount / 64 + 1];
         }

         long[] requiredBits = new long[loadedSetBits.length];
         long[] releaseBits = new long[loadedSetBits.length];
         long[] loadBits = new long[loadedSetBits.length];
         InputStream input = "".getClass().getResourceAsStream(new StringBuffer().append("/bin/").append(fileName).toString());
         DataInputStream stream = new DataInputStream(input);
         int[] headerOffsets = new int[stream.readByte() + 1];

         for(int index = 0; index < headerOffsets.length; ++index) {
            headerOffsets[index] = stream.readInt();
         }

         byte mapCount = stream.readByte();
         int[] mapOffsets = new int[mapCount + 1];

         for(int index = 0; index < mapOffsets.length; ++index) {
            mapOffsets[index] = stream.readInt();
         }

         stream.skipBytes(mapOffsets[mapIndex]);
         // Only the low byte of each size is kept, so a map has at most 255 cells each way.
         this.cols = stream.readShort() & 255;
         this.rows = stream.readShort() & 255;
         this.tileHeight = stream.readByte();
         this.tileWidth = stream.readByte();
         // scaledWidth and pixelWidth hold the same pixel size, cols times tileHeight.
         this.scaledWidth = (short)(this.cols * this.tileHeight);
         this.scaledHeight = (short)(this.rows * this.tileWidth);
         this.pixelWidth = (short)(this.cols * this.tileHeight);
         this.pixelHeight = (short)(this.rows * this.tileWidth);
         byte blockSetIndex = stream.readByte();
         byte groupSetIndex = stream.readByte();
         this.baseTiles = new byte[this.cols * this.rows];
         stream.readFully(this.baseTiles);
         this.overlayTiles = new byte[this.cols * this.rows];
         stream.readFully(this.overlayTiles);
         this.collisionFlags = new byte[this.cols * this.rows];
         stream.readFully(this.collisionFlags);
         // Not stored in the file, so it starts all zero on each load.
         this.extraTiles = new byte[this.collisionFlags.length];
         // Skipping the later maps relies on the three layers ending exactly at the next map's
         // offset.
         stream.skipBytes(mapOffsets[mapCount] - mapOffsets[mapIndex + 1]);
         int blockSetCount = stream.readByte() & 255;
         int[] blockSetOffsets = new int[blockSetCount + 1];

         for(int index = 0; index < blockSetOffsets.length; ++index) {
            blockSetOffsets[index] = stream.readInt();
         }

         stream.skipBytes(blockSetOffsets[blockSetIndex]);
         this.blockCount = stream.readByte();
         this.blockIds = new short[this.blockCount];
         this.blockTileIds = new short[this.blockCount][];

         for(int index = 0; index < this.blockCount; ++index) {
            this.blockIds[index] = stream.readShort();
            // Marks the tile set this id needs: id 70 sets bit 6 of long 1.
            requiredBits[this.blockIds[index] / 64] |= 1L << this.blockIds[index] % 64;
         }

         for(int index = 0; index < this.blockCount; ++index) {
            short length = stream.readShort();
            this.blockTileIds[index] = new short[length];

            for(int entry = 0; entry < length; ++entry) {
               this.blockTileIds[index][entry] = stream.readShort();
            }
         }

         // The count byte is doubled because entries come in pairs.
         this.baseTileSprites = new byte[(stream.readByte() & 255) << 1];
         stream.readFully(this.baseTileSprites);
         this.baseTileInfo = new byte[(stream.readByte() & 255) << 1];
         stream.readFully(this.baseTileInfo);
         stream.skipBytes(blockSetOffsets[blockSetCount] - blockSetOffsets[blockSetIndex + 1]);
         int groupSetCount = stream.readByte() & 255;
         int[] groupSetOffsets = new int[groupSetCount + 1];

         for(int index = 0; index < groupSetOffsets.length; ++index) {
            groupSetOffsets[index] = stream.readInt();
         }

         stream.skipBytes(groupSetOffsets[groupSetIndex]);
         this.groupCount = stream.readByte();
         this.groupIds = new short[this.groupCount];
         this.groupTileIds = new short[this.groupCount][];

         for(int index = 0; index < this.groupCount; ++index) {
            this.groupIds[index] = stream.readShort();
            requiredBits[this.groupIds[index] / 64] |= 1L << this.groupIds[index] % 64;
         }

         for(int index = 0; index < this.groupCount; ++index) {
            short length = stream.readShort();
            this.groupTileIds[index] = new short[length];

            for(int entry = 0; entry < length; ++entry) {
               this.groupTileIds[index][entry] = stream.readShort();
            }
         }

         this.overlayTileSprites = new byte[(stream.readByte() & 255) << 1];
         stream.readFully(this.overlayTileSprites);
         this.overlayTileInfo = new byte[(stream.readByte() & 255) << 1];
         stream.readFully(this.overlayTileInfo);
         stream.skipBytes(groupSetOffsets[groupSetCount] - groupSetOffsets[groupSetIndex + 1]);
         int[] tileSetOffsets = new int[Game.tileSetCount + 1];

         for(int index = 0; index < tileSetOffsets.length; ++index) {
            tileSetOffsets[index] = stream.readInt();
         }

         // work out which tile sets to drop and which to load for the new map
         for(int index = 0; index < loadedSetBits.length; ++index) {
            // Release means loaded but not required, and load means required but not loaded.
            // Loaded 0110 with required 0011 gives release 0100 and load 0001, which leaves loaded
            // at 0011.
            releaseBits[index] = (loadedSetBits[index] ^ requiredBits[index]) & loadedSetBits[index];
            loadBits[index] = (loadedSetBits[index] ^ requiredBits[index]) & requiredBits[index];
            loadedSetBits[index] |= loadBits[index];
            loadedSetBits[index] &= ~releaseBits[index];
         }

         // Sets this map no longer uses are released before any new set is read.
         for(int set = 0; set < Game.tileSetCount; ++set) {
            if ((releaseBits[set / 64] & 1L << set % 64) != 0L) {
               tileSets[set].release();
            }
         }

         // Tile sets sit in the stream in id order, so each set is either read or skipped by its
         // size to keep the stream aligned; sets still loaded from the last map are skipped and
         // kept.
         for(int set = 0; set < Game.tileSetCount; ++set) {
            if ((loadBits[set / 64] & 1L << set % 64) != 0L) {
               tileSets[set] = SpriteSheet.load(stream);
               if (Game.preloadImages) {
                  tileSets[set].buildImages(true);
               }
            } else {
               stream.skipBytes(tileSetOffsets[set + 1] - tileSetOffsets[set]);
            }
         }

         stream.close();
         // Sizes the view counts and the back buffer from the new tile size.
         this.computeViewTiles();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Draws an inclusive cell range, clamped to the map, into the wrapping buffer: with tileHeight
    * 16 and a 256-wide buffer, column 20 lands at x 320 % 256 = 64. baseLayer or overlayLayer
    * picks the array read, while layer 0 or 1 picks the drawing path. The overlay is drawn here
    * only outside the scaled view.
    */
   public final void redrawRegion(int startCol, int startRow, int endCol, int endRow) {
      int tile = 0;
      if (startCol < 0) {
         startCol = 0;
      }

      if (startRow < 0) {
         startRow = 0;
      }

      if (endCol >= this.cols) {
         endCol = this.cols - 1;
      }

      if (endRow >= this.rows) {
         endRow = this.rows - 1;
      }

      int bufferY = startRow * this.tileWidth % bufferHeight;

      for(int row = startRow; row <= endRow; ++row) {
         int bufferX = startCol * this.tileHeight % bufferWidth;

         for(int col = startCol; col <= endCol; ++col) {
            for(int layer = 0; layer < 3; ++layer) {
               int index = this.cols * row + col;
               if (layer == baseLayer) {
                  // As in drawTiles, -1 stays empty, and bytes below it become 128 to 254.
                  if ((tile = this.baseTiles[index]) < -1) {
                     tile &= 255;
                  }
               } else if (layer == overlayLayer && (tile = this.overlayTiles[index]) < -1) {
                  tile &= 255;
               }

               if (tile >= 0) {
                  if (layer == 0) {
                     // A failing base tile is printed and skipped, so the rest of the region still
                     // draws.
                     try {
                        int info = this.baseTileInfo[tile << 1] & 255;
                        byte transform = this.baseTileInfo[(tile << 1) + 1];
                        tile = info << 1;
                        byte sheet = this.baseTileSprites[tile++];
                        int frame = this.baseTileSprites[tile] & 255;
                        tileSets[sheet].drawFrame(backBuffer, frame, bufferX, bufferY, Graphics.TOP | Graphics.LEFT, transform);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  } else if (layer == 1 && !scaledView) {
                     int info = this.overlayTileInfo[tile << 1] & 255;
                     byte transform = this.overlayTileInfo[(tile << 1) + 1];
                     tile = info << 1;
                     byte sheet = this.overlayTileSprites[tile++];
                     int frame = this.overlayTileSprites[tile] & 255;
                     tileSets[sheet].drawFrame(backBuffer, frame, bufferX, bufferY, Graphics.TOP | Graphics.LEFT, transform);
                  }
               }
            }

            // Stepping one tile right wraps to the buffer's left edge, matching the modulo used
            // for the start position.
            bufferX += this.tileHeight;
            if (bufferX >= bufferWidth) {
               bufferX -= bufferWidth;
            }
         }

         bufferY += this.tileWidth;
         if (bufferY >= bufferHeight) {
            bufferY -= bufferHeight;
         }
      }

   }

   /**
    * Copies the visible window of the back buffer to the screen for a camera at map pixel (x, y).
    * In the scaled view the position is first mapped onto the view's range: with viewWidth 464 and
    * pixelWidth 800, x 561 maps to 561 * 224 / 561 = 224, the far right.
    */
   public final void paint(Graphics graphics, int x, int y) {
      int wrapY = 0;
      int originalY = y;
      int originalX = x;
      int srcX;
      int wrapX;
      if (scaledView) {
         int scaledX = x * (viewWidth - 240) / (this.pixelWidth + 1 - 240);
         y = y * (viewHeight - 320) / (this.pixelHeight + 1 - 320);
         srcX = scaledX % bufferWidth;
         // wrapX is where the screen's right edge falls in the buffer; if it is not beyond srcX,
         // the window crosses the buffer's right edge and must be split.
         wrapX = (scaledX + 240) % bufferWidth;
      } else {
         srcX = x % bufferWidth;
         wrapX = (x + 240) % bufferWidth;
      }

      int srcY;
      if (scaledView) {
         // With viewHeight 320 this limit is 0, so srcY is 0 and wrapY stays 0.
         if (y >= viewHeight - 320) {
            srcY = viewHeight - 320;
         } else {
            srcY = y;
            wrapY = (y + 320) % bufferHeight;
         }
      } else {
         srcY = y % bufferHeight;
         wrapY = (y + 320) % bufferHeight;
      }

      // the back buffer wraps around, so the view may need up to four pieces
      if (clipEnabled) {
         if (wrapX > srcX) {
            if (wrapY > srcY) {
               this.drawImagePart(graphics, srcX, srcY, 240, 320, 0, 0);
            } else {
               // The window crosses the bottom edge: the upper screen part runs from srcY to the
               // buffer end, and the rest comes from the buffer top.
               this.drawImagePart(graphics, srcX, srcY, 240, 320 - wrapY, 0, 0);
               this.drawImagePart(graphics, srcX, 0, 240, wrapY, 0, 320 - wrapY);
            }
         } else if (wrapY > srcY) {
            this.drawImagePart(graphics, srcX, srcY, 240 - wrapX, 320, 0, 0);
            this.drawImagePart(graphics, 0, srcY, wrapX, 320, 240 - wrapX, 0);
         } else {
            // Both edges are crossed, so the screen's four corners come from the four corners of
            // the wrapped window.
            this.drawImagePart(graphics, srcX, srcY, 240 - wrapX, 320 - wrapY, 0, 0);
            this.drawImagePart(graphics, srcX, 0, 240 - wrapX, wrapY, 0, 320 - wrapY);
            this.drawImagePart(graphics, 0, srcY, wrapX, 320 - wrapY, 240 - wrapX, 0);
            this.drawImagePart(graphics, 0, 0, wrapX, wrapY, 240 - wrapX, 320 - wrapY);
         }
      }

      // Overlay tiles are drawn on top at the unscaled camera position, split into a starting cell
      // and a pixel offset within it.
      if (scaledView && clipEnabled) {
         short row = (short)(originalY / this.tileWidth);
         short col = (short)(originalX / this.tileHeight);
         byte offsetY = (byte)(originalY % this.tileWidth);
         this.drawTiles(graphics, col, row, (byte)(originalX % this.tileHeight), offsetY);
      }

      // These fills cover the whole screen: black when noClipEnabled is set, and red or white on
      // every other frame when showHitBoxes or skipCollision is set.
      if (Actor.noClipEnabled) {
         graphics.setColor(0);
         graphics.setClip(0, 0, 240, 320);
         graphics.fillRect(0, 0, 240, 320);
      }

      if (Actor.showHitBoxes && Game.frameCount % 2 == 0) {
         graphics.setColor(16711680);
         graphics.setClip(0, 0, 240, 320);
         graphics.fillRect(0, 0, 240, 320);
      }

      if (Actor.skipCollision && Game.frameCount % 2 == 0) {
         graphics.setColor(16777215);
         graphics.setClip(0, 0, 240, 320);
         graphics.fillRect(0, 0, 240, 320);
      }

   }

   /**
    * An unknown layer leaves the map unchanged.
    */
   private void setTile(byte layer, byte value, int index) {
      switch(layer) {
      case 0:
         this.baseTiles[index] = value;
         return;
      case 1:
         this.overlayTiles[index] = value;
         return;
      case 2:
         this.collisionFlags[index] = value;
         return;
      case 3:
         this.extraTiles[index] = value;
         return;
      default:
      }
   }

   /**
    * Uses the same cell formula as getTileAt and changes only the map arrays, so a base tile
    * change appears once redrawRegion covers that cell.
    */
   public final short setTileAt(byte layer, int x, int y, byte value) {
      int index = y / this.tileHeight * this.cols + x / this.tileWidth;
      this.setTile(layer, value, index);
      return (short)index;
   }

   public final short setTileIndex(byte layer, int col, int row, byte value) {
      int index = row * this.cols + col;
      this.setTile(layer, value, index);
      return (short)index;
   }

   /**
    * Flag 2 or 4 in Game.viewFlags turns on the scaled view with a 464 by 320 virtual size;
    * otherwise the view sizes keep their previous values.
    */
   public static final void setViewMode(int mode) {
      if (!hasFlag((byte) 2) && !hasFlag((byte) 4)) {
         scaledView = false;
      } else {
         scaledView = true;
         viewWidth = 464;
         viewHeight = 320;
      }

   }

   public static final boolean hasFlag(byte flag) {
      return (Game.viewFlags & flag) != 0;
   }

   /**
    * Finds the tile range covering the screen at (x, y) and draws only what changed into the back
    * buffer. fullRedraw draws and records the whole range, so the checks that follow find nothing
    * new.
    */
   public final void updateView(int x, int y, boolean fullRedraw) {
      if (scaledView) {
         x = x * (viewWidth - 240) / (this.pixelWidth + 1 - 240);
         y = y * (viewHeight - 320) / (this.pixelHeight + 1 - 320);
      }

      int startCol = x / this.tileHeight;
      // Rounds the screen width up to whole tiles: (240 + 15) / 16 gives 15, so the columns run
      // from startCol to startCol + 15.
      int endCol = startCol + (240 + this.tileHeight - 1) / this.tileHeight;
      int startRow = y / this.tileWidth;
      int endRow = startRow + 320 / this.tileWidth + 1;
      if (fullRedraw) {
         this.redrawRegion(startCol, startRow, endCol, endRow);
         visibleStartCol = startCol;
         visibleStartRow = startRow;
         visibleEndCol = endCol;
         visibleEndRow = endRow;
      }

      if (visibleStartCol != startCol || visibleEndCol != endCol) {
         int from;
         int to;
         // Scrolling right draws the columns past the old end, and scrolling left draws those
         // before the old start: visible 10..25 moving to 12..27 draws 26..27.
         if (visibleStartCol < startCol) {
            from = visibleEndCol + 1;
            to = endCol;
         } else {
            from = startCol;
            to = visibleStartCol - 1;
         }

         // The column strip uses the new row range, and the row strip below uses the new column
         // range.
         this.redrawRegion(from, startRow, to, endRow);
         visibleStartCol = startCol;
         visibleEndCol = endCol;
      }

      if (visibleStartRow != startRow || visibleEndRow != endRow) {
         int from;
         int to;
         if (visibleStartRow < startRow) {
            from = visibleEndRow + 1;
            to = endRow;
         } else {
            from = startRow;
            to = visibleStartRow - 1;
         }

         this.redrawRegion(startCol, from, endCol, to);
         visibleStartRow = startRow;
         visibleEndRow = endRow;
      }

   }

   static {
      // Clipping starts on, with base layer 0 and overlay layer 1.
      clipEnabled = true;
      baseLayer = 0;
      overlayLayer = 1;
   }
}
