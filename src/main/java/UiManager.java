import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class UiManager
{

    public static int offsetX;
    public static int offsetY;
    /**
     * Shared scratch value overwritten by every play and draw call; read it only right after the
     * call that set it.
     */
    public static short currentId;
    private static Animation loader;
    public static SpriteSheet sheets[];
    public static Animation atlases[];
    public static int scrollDelay;
    public static int scrollOffset;
    public static Hashtable textCache;
    public static int scrollKey;
    private static String names[];
    public static short keys[][];
    public static short records[][][];
    public static String lastLabel;
    private static AnimatedSprite popupPlayer;
    private static AnimatedSprite cursorPlayer;
    public static long lastLabelTime;

    public UiManager()
    {
        load("/bin/uiform.bin");
        initResources();
        textCache = new Hashtable();
        offsetX = 0;
        offsetY = 0;
    }

    public static final void drawFrame(Graphics g, int i, int j)
    {
        if(j == -1)
        {
            // The -1 frame index means the entry was removed on purpose, so nothing is drawn.
            System.out.println("ui\u6570\u636E\u5DF2\u7ECF\u88AB\u903B\u8F91\u5220\u9664");
            return;
        }
        // A negative width in the record marks a frame that should not be drawn.
        if(getFrameWidth(i, j) >= 0)
        {
            playAnim(i, j);
            drawOverlays(g);
        }
    }

    public static final void drawFrameAt(Graphics g, int i, int j, int x, int y)
    {
        if(j == -1)
        {
            System.out.println("ui\u6570\u636E\u5DF2\u7ECF\u88AB\u903B\u8F91\u5220\u9664");
            return;
        }
        if(getFrameWidth(i, j) >= 0)
        {
            playAnimAt(i, j, x, y);
            drawOverlays(g);
        }
    }

    public static final void drawLabel(Graphics g, String s, int i, int j, int k, int l, int i1)
    {
        short bounds[] = getBounds(i, j);
        short left = bounds[0];
        short top = bounds[1];
        int j1;
        int k1;
        // Anchor 17 centres the text horizontally on the box; any other anchor starts at the box's
        // left edge.
        if(k == 17)
        {
            j1 = (left + bounds[2] / 2) - offsetX;
            k1 = top - offsetY;
        } else
        {
            j1 = left - offsetX;
            k1 = top - offsetY;
        }
        // A negative outline colour skips the four one-pixel offset copies that form the outline;
        // the main text is always drawn last so it sits on top.
        if(i1 >= 0)
        {
            TextDraw.drawAnchoredString(g, s, j1 + 1, k1, k, i1);
            TextDraw.drawAnchoredString(g, s, j1 - 1, k1, k, i1);
            TextDraw.drawAnchoredString(g, s, j1, k1 + 1, k, i1);
            TextDraw.drawAnchoredString(g, s, j1, k1 - 1, k, i1);
        }
        TextDraw.drawAnchoredString(g, s, j1, k1, k, l);
    }

    public static final void drawCursorAt(Graphics g, int i, int j, int x, int y)
    {
        short bounds[] = getBounds(x, y);
        short left = bounds[0];
        short top = bounds[1];
        drawAnimAt(g, i, j, left, top);
    }

    public static final void drawMenuItem(Graphics g, String s, int i, int j, int k, 
            int l, int i1, int j1)
    {
        short bounds[] = getBounds(i, j);
        short left = bounds[0];
        short top = bounds[1];
        short width = bounds[2];
        short height = bounds[3];
        // Record field 14 picks the layout: 0 wraps inside the box, 1 scrolls vertically, anything
        // else draws one label line.
        switch(getFlags(i, j))
        {
        case 0:
            TextBox.drawWrapped(g, s, new Rect(left - offsetX, top - offsetY, width, height), l, i1);
            break;

        case 1:
            // A new string restarts the scroll from the top and resets the wait timer; lastLabel
            // starts as "" so this call never meets null.
            if(!lastLabel.equals(s))
            {
                scrollOffset = 0;
                lastLabel = s;
                lastLabelTime = System.currentTimeMillis();
            }
            int k1 = TextBox.draw(g, s, scrollOffset, left - offsetX, top - offsetY, width, height, k, l, i1);
            // Scrolling only starts after scrollDelay ms, only when the text is taller than the
            // box, and only for the item whose key matches scrollKey.
            if(System.currentTimeMillis() - lastLabelTime >= (long)scrollDelay && k1 > height && scrollKey == j1)
                scrollOffset--;
            // Once the text has scrolled fully out the top, it restarts from the bottom edge. With
            // height 40 and text 100 tall, the offset runs 0, -1 ... -101, then jumps to 40.
            if(-scrollOffset > k1)
                scrollOffset = height;
            break;

        default:
            drawLabel(g, s, i, j, k, l, i1);
            break;
        }
    }

    public static final void drawOverlays(Graphics g)
    {
        popupPlayer.tick();
        popupPlayer.render(g);
    }

    public static final short getFrameHeight(int i, int j)
    {
        return records[i][j][3];
    }

    public static final short getFrameWidth(int i, int j)
    {
        return records[i][j][2];
    }

    public static final short[] getBounds(int i, int j)
    {
        // Returns a copy of fields 9 to 12 (left, top, width, height), so callers may change the
        // array without touching records.
        short bounds[] = new short[4];
        System.arraycopy(records[i][j], 9, bounds, 0, 4);
        return bounds;
    }

    public static final int getFlags(int i, int j)
    {
        return records[i][j][14];
    }

    public static final short getAnimId(int i, int j)
    {
        return records[i][j][16];
    }

    public static final short getType(int i, int j)
    {
        return records[i][j][15];
    }

    /**
     * Each record is a fixed 18 shorts; the string table must already have been read, since both
     * come from one stream in that order.
     */
    private static void readLayers(DataInputStream datainputstream)
        throws IOException
    {
        short groupCount = datainputstream.readShort();
        records = new short[groupCount][][];
        for(int i = 0; i < groupCount; i++)
        {
            short itemCount = datainputstream.readShort();
            records[i] = new short[itemCount][];
            for(int j = 0; j < itemCount; j++)
            {
                records[i][j] = new short[18];
                for(int k = 0; k < 18; k++)
                    records[i][j][k] = datainputstream.readShort();

            }

        }
    }

    //ui资源 uires.bin
    public static final void initResources()
    {
        // Slot 0 stays filled after the first load, so calling this again from later constructors
        // loads nothing new.
        if(atlases[0] == null)
        {
            loader = new Animation();
            Animation.loadLevels("/bin/uires.bin", new int[] {
                0
            }, atlases, sheets);
            popupPlayer = new AnimatedSprite(atlases[0], 0, 0, 0);
            cursorPlayer = new AnimatedSprite(atlases[0], 0, 0, 0);
        }
    }

    //ui信息 uiform.bin
    public static final void load(String result)
    {
        // A missing or short file is only printed; records can then be null or partial and later
        // lookups will throw.
        DataInputStream datainputstream = null;
        try
        {
            datainputstream = new DataInputStream("".getClass().getResourceAsStream(result));
            readStrings(datainputstream);
            readLayers(datainputstream);
            datainputstream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    //ui n个string数据
    private static void readStrings(DataInputStream datainputstream)
        throws IOException
    {
        // Each entry is a list of short keys followed by a UTF string, read in that order.
        short count = datainputstream.readShort();
        names = new String[count];
        keys = new short[count][];
        for(int i = 0; i < count; i++)
        {
            short keyCount = datainputstream.readShort();
            keys[i] = new short[keyCount];
            for(int j = 0; j < keyCount; j++)
                keys[i][j] = datainputstream.readShort();

            String s = datainputstream.readUTF();
            names[i] = s;
        }

    }

    public static final void playAnim(int i, int j)
    {
        // The animation id comes from field 3, the same field getFrameHeight returns.
        currentId = getFrameHeight(i, j);
        if(currentId < 0)
        {
            System.out.println("\u52A8\u753BID\u4E0D\u5B58\u5728");
            return;
        }
        short bounds[] = getBounds(i, j);
        short left = bounds[0];
        short top = bounds[1];
        short width = bounds[2];
        short height = bounds[3];
        // The sprite is placed at the centre of the box, in screen space. For left 10, width 30,
        // offsetX 5 this gives 10 + 15 - 5 = 20.
        int k = (left + width / 2) - offsetX;
        int l = (top + height / 2) - offsetY;
        popupPlayer.offsetX = k;
        popupPlayer.offsetY = l;
        popupPlayer.startAction(currentId);
        // Sheets are registered again before each play so the player draws with the UI sheets.
        Animation.setItems(sheets);
    }

    public static final void playAnimAt(int i, int j, int k, int l)
    {
        currentId = getFrameHeight(i, j);
        if(currentId < 0)
        {
            System.out.println("\u52A8\u753BID\u4E0D\u5B58\u5728");
            return;
        }
        short bounds[] = getBounds(i, j);
        short left = bounds[0];
        short top = bounds[1];
        short width = bounds[2];
        short height = bounds[3];
        // The same centring as playAnim, moved by the caller's x and y.
        int i1 = ((k + left) + width / 2) - offsetX;
        int j1 = ((l + top) + height / 2) - offsetY;
        popupPlayer.offsetX = i1;
        popupPlayer.offsetY = j1;
        popupPlayer.startAction(currentId);
        Animation.setItems(sheets);
    }

    public static final void drawCursor(Graphics g, int i, int j)
    {
        // Field 15 is published to Game on every call, even when there is no animation to draw.
        Game.currentType = getType(i, j);
        currentId = getAnimId(i, j);
        if(currentId < 0)
            return;
        short bounds[] = getBounds(i, j);
        short left = bounds[0];
        short top = bounds[1];
        short width = bounds[2];
        short height = bounds[3];
        int k = (left + width / 2) - offsetX;
        int l = (top + height / 2) - offsetY;
        cursorPlayer.offsetX = k;
        cursorPlayer.offsetY = l;
        // The per-animation value is saved under the id as text and brought back when that id is
        // chosen again, so switching cursors keeps each one's state.
        String s = (new StringBuffer()).append("").append(currentId).toString();
        if(cursorPlayer.actionId != currentId)
        {
            cursorPlayer.startAction(currentId);
            if(textCache.get(s) != null)
                cursorPlayer.sequenceIndex = Integer.parseInt((String)textCache.get(s));
        }
        Animation.setItems(sheets);
        cursorPlayer.tick();
        cursorPlayer.render(g);
        textCache.put(s, (new StringBuffer()).append("").append(cursorPlayer.sequenceIndex).toString());
    }

    public static final void drawAnimAt(Graphics g, int i, int j, int k, int l)
    {
        currentId = getAnimId(i, j);
        if(currentId < 0)
            return;
        short bounds[] = getBounds(i, j);
        short left = bounds[0];
        short top = bounds[1];
        short width = bounds[2];
        short height = bounds[3];
        int i1 = ((k + left) + width / 2) - offsetX;
        int j1 = ((l + top) + height / 2) - offsetY;
        cursorPlayer.offsetX = i1;
        cursorPlayer.offsetY = j1;
        if(cursorPlayer.actionId != currentId)
            cursorPlayer.startAction(currentId);
        Animation.setItems(sheets);
        cursorPlayer.tick();
        cursorPlayer.render(g);
    }



    static
    {
        // Fixed room for 20 sheets and atlases; initResources only fills slot 0.
        sheets = new SpriteSheet[20];
        atlases = new Animation[20];
        scrollOffset = 0;
        scrollKey = 0;
        // Wait before scrolling starts, in milliseconds.
        scrollDelay = 1500;
        lastLabel = "";
    }
}
