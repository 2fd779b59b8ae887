/*
 * Draws UI screens described by a form resource. load reads a string table and an 18-short record
 * for every element of every layout. initResources loads the UI animation data once into the
 * shared sheets and atlases arrays. The draw helpers look up an element's box by layout and
 * element index, subtract the global offsetX and offsetY, and place text or animations there.
 * Animations play through two AnimatedSprite players, one for popups and one for cursors. The
 * constructor must run before any draw call, because the records and both players start null.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class UiManager
{

    public static int offsetX;
    public static int offsetY;
    /**
     * Animation id read by the most recent play or draw call.
     */
    public static short currentId;
    private static Animation loader;
    public static SpriteSheet sheets[];
    public static Animation atlases[];
    /**
     * Milliseconds a scrolling text holds still after it changes; the default is 1500.
     */
    public static int scrollDelay;
    /**
     * Vertical offset of the scrolling text; it drops by one per call while scrolling.
     */
    public static int scrollOffset;
    /**
     * Maps each animation id, as a string, to the cursor player's sequence index, so returning to
     * an id resumes where it stopped.
     */
    public static Hashtable cursorSequences;
    /**
     * Only the menu item whose itemKey equals this value scrolls.
     */
    public static int scrollKey;
    private static String names[];
    public static short keys[][];
    /**
     * Each record holds 18 shorts. Indices 2 and 3 are read by getFrameWidth and getFrameHeight, 9
     * to 12 are the box left, top, width and height, 14 is the text layout, 15 the type and 16 the
     * animation id.
     */
    public static short records[][][];
    /**
     * Text currently being scrolled; a different text restarts the scroll.
     */
    public static String lastLabel;
    private static AnimatedSprite popupPlayer;
    private static AnimatedSprite cursorPlayer;
    public static long lastLabelTime;

    public UiManager()
    {
        load("/bin/uiform.bin");
        initResources();
        cursorSequences = new Hashtable();
        offsetX = 0;
        offsetY = 0;
    }

    public static final void drawFrame(Graphics g, int layout, int element)
    {
        // Element -1 is only logged and skipped.
        if(element == -1)
        {
            System.out.println("ui\u6570\u636E\u5DF2\u7ECF\u88AB\u903B\u8F91\u5220\u9664");
            return;
        }
        // A negative value at index 2 skips the element; otherwise the popup starts on it and is
        // drawn in the same call.
        if(getFrameWidth(layout, element) >= 0)
        {
            playAnim(layout, element);
            drawOverlays(g);
        }
    }

    public static final void drawFrameAt(Graphics g, int layout, int element, int x, int y)
    {
        if(element == -1)
        {
            System.out.println("ui\u6570\u636E\u5DF2\u7ECF\u88AB\u903B\u8F91\u5220\u9664");
            return;
        }
        if(getFrameWidth(layout, element) >= 0)
        {
            playAnimAt(layout, element, x, y);
            drawOverlays(g);
        }
    }

    public static final void drawLabel(Graphics g, String text, int layout, int element, int anchor, int color, int outlineColor)
    {
        short bounds[] = getBounds(layout, element);
        short left = bounds[0];
        short top = bounds[1];
        int x;
        int y;
        // Anchor TOP|HCENTER centres the text horizontally on the box; any other anchor starts at the
        // box's left edge.
        if(anchor == (Graphics.TOP | Graphics.HCENTER))
        {
            x = (left + bounds[2] / 2) - offsetX;
            y = top - offsetY;
        } else
        {
            x = left - offsetX;
            y = top - offsetY;
        }
        // A non-negative outline colour first draws the text shifted one pixel in each of four
        // directions, then the main text on top; a negative colour draws no outline.
        if(outlineColor >= 0)
        {
            TextDraw.drawAnchoredString(g, text, x + 1, y, anchor, outlineColor);
            TextDraw.drawAnchoredString(g, text, x - 1, y, anchor, outlineColor);
            TextDraw.drawAnchoredString(g, text, x, y + 1, anchor, outlineColor);
            TextDraw.drawAnchoredString(g, text, x, y - 1, anchor, outlineColor);
        }
        TextDraw.drawAnchoredString(g, text, x, y, anchor, color);
    }

    public static final void drawCursorAt(Graphics g, int layout, int element, int boxLayout, int boxElement)
    {
        // Places the animation of (layout, element) relative to the top-left corner of another
        // element's box.
        short bounds[] = getBounds(boxLayout, boxElement);
        short left = bounds[0];
        short top = bounds[1];
        drawAnimAt(g, layout, element, left, top);
    }

    public static final void drawMenuItem(Graphics g, String text, int layout, int element, int anchor, 
            int color, int outlineColor, int itemKey)
    {
        short bounds[] = getBounds(layout, element);
        short left = bounds[0];
        short top = bounds[1];
        short width = bounds[2];
        short height = bounds[3];
        // Text layout 0 wraps inside the box, 1 scrolls vertically, and anything else draws a
        // single label.
        switch(getTextLayout(layout, element))
        {
        case 0:
            TextBox.drawWrapped(g, text, new Rect(left - offsetX, top - offsetY, width, height), color, outlineColor);
            break;

        case 1:
            if(!lastLabel.equals(text))
            {
                scrollOffset = 0;
                lastLabel = text;
                lastLabelTime = System.currentTimeMillis();
            }
            int textHeight = TextBox.draw(g, text, scrollOffset, left - offsetX, top - offsetY, width, height, anchor, color, outlineColor);
            // Scrolling moves up one pixel per call, but only once scrollDelay has passed since
            // the text changed, only when the text is taller than the box, and only for the item
            // matching scrollKey.
            if(System.currentTimeMillis() - lastLabelTime >= scrollDelay && textHeight > height && scrollKey == itemKey)
                scrollOffset--;
            // Once the text has scrolled fully past, it re-enters from the bottom. For example,
            // with a 40-high box and 60-high text, the offset runs from 0 to -61 and then jumps to
            // 40.
            if(-scrollOffset > textHeight)
                scrollOffset = height;
            break;

        default:
            drawLabel(g, text, layout, element, anchor, color, outlineColor);
            break;
        }
    }

    public static final void drawOverlays(Graphics g)
    {
        // Advances the popup one tick and draws it; drawFrame and drawFrameAt call this right
        // after starting the animation.
        popupPlayer.tick();
        popupPlayer.render(g);
    }

    public static final short getFrameHeight(int layout, int element)
    {
        return records[layout][element][3];
    }

    public static final short getFrameWidth(int layout, int element)
    {
        return records[layout][element][2];
    }

    public static final short[] getBounds(int layout, int element)
    {
        short bounds[] = new short[4];
        // Returns a copy ordered left, top, width, height, so callers never change the stored
        // record.
        System.arraycopy(records[layout][element], 9, bounds, 0, 4);
        return bounds;
    }

    public static final int getTextLayout(int layout, int element)
    {
        return records[layout][element][14];
    }

    public static final short getAnimId(int layout, int element)
    {
        return records[layout][element][16];
    }

    public static final short getType(int layout, int element)
    {
        return records[layout][element][15];
    }

    private static void readLayers(DataInputStream stream)
        throws IOException
    {
        // Layout: a layout count, then for each layout an element count and 18 shorts per element.
        short groupCount = stream.readShort();
        records = new short[groupCount][][];
        for(int i = 0; i < groupCount; i++)
        {
            short itemCount = stream.readShort();
            records[i] = new short[itemCount][];
            for(int j = 0; j < itemCount; j++)
            {
                records[i][j] = new short[18];
                for(int k = 0; k < 18; k++)
                    records[i][j][k] = stream.readShort();

            }

        }
    }

    //ui资源 uires.bin
    public static final void initResources()
    {
        // Runs only while slot 0 is empty, so repeated calls keep the loaded atlas; both players
        // start on atlas 0.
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
    public static final void load(String path)
    {
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream("".getClass().getResourceAsStream(path));
            readStrings(stream);
            readLayers(stream);
            stream.close();
        }
        catch(Exception exception)
        {
            // Failures are printed; tables keep whatever was read before the error.
            exception.printStackTrace();
        }
    }

    //ui n个string数据
    private static void readStrings(DataInputStream stream)
        throws IOException
    {
        // Each entry is a key count, that many shorts, then a UTF string.
        short count = stream.readShort();
        names = new String[count];
        keys = new short[count][];
        for(int i = 0; i < count; i++)
        {
            short keyCount = stream.readShort();
            keys[i] = new short[keyCount];
            for(int j = 0; j < keyCount; j++)
                keys[i][j] = stream.readShort();

            names[i] = stream.readUTF();
        }

    }

    public static final void playAnim(int layout, int element)
    {
        // Uses index 3 of the record as the animation id, whereas drawCursor reads index 16.
        currentId = getFrameHeight(layout, element);
        if(currentId < 0)
        {
            System.out.println("\u52A8\u753BID\u4E0D\u5B58\u5728");
            return;
        }
        short bounds[] = getBounds(layout, element);
        short left = bounds[0];
        short top = bounds[1];
        short width = bounds[2];
        short height = bounds[3];
        // Centres on the box; for example, a box at 10,20 sized 40x30 with zero offsets gives
        // 30,35.
        int centerX = (left + width / 2) - offsetX;
        int centerY = (top + height / 2) - offsetY;
        popupPlayer.offsetX = centerX;
        popupPlayer.offsetY = centerY;
        // startAction is called on every call, whatever the player is already showing.
        popupPlayer.startAction(currentId);
        // Hands the UI sheets to Animation before the player draws.
        Animation.setItems(sheets);
    }

    public static final void playAnimAt(int layout, int element, int x, int y)
    {
        currentId = getFrameHeight(layout, element);
        if(currentId < 0)
        {
            System.out.println("\u52A8\u753BID\u4E0D\u5B58\u5728");
            return;
        }
        short bounds[] = getBounds(layout, element);
        short left = bounds[0];
        short top = bounds[1];
        short width = bounds[2];
        short height = bounds[3];
        // Same centring as playAnim, with the box shifted by x and y.
        int centerX = ((x + left) + width / 2) - offsetX;
        int centerY = ((y + top) + height / 2) - offsetY;
        popupPlayer.offsetX = centerX;
        popupPlayer.offsetY = centerY;
        popupPlayer.startAction(currentId);
        Animation.setItems(sheets);
    }

    public static final void drawCursor(Graphics g, int layout, int element)
    {
        // Publishes the element's type to Game.currentType as part of drawing.
        Game.currentType = getType(layout, element);
        currentId = getAnimId(layout, element);
        if(currentId < 0)
            return;
        short bounds[] = getBounds(layout, element);
        short left = bounds[0];
        short top = bounds[1];
        short width = bounds[2];
        short height = bounds[3];
        int centerX = (left + width / 2) - offsetX;
        int centerY = (top + height / 2) - offsetY;
        cursorPlayer.offsetX = centerX;
        cursorPlayer.offsetY = centerY;
        String key = (new StringBuffer()).append("").append(currentId).toString();
        // Starts only when the id changes, then restores that id's saved sequence index.
        if(cursorPlayer.actionId != currentId)
        {
            cursorPlayer.startAction(currentId);
            if(cursorSequences.get(key) != null)
                cursorPlayer.sequenceIndex = Integer.parseInt((String)cursorSequences.get(key));
        }
        Animation.setItems(sheets);
        cursorPlayer.tick();
        cursorPlayer.render(g);
        // Saves the sequence index on every call under the id's key.
        cursorSequences.put(key, (new StringBuffer()).append("").append(cursorPlayer.sequenceIndex).toString());
    }

    public static final void drawAnimAt(Graphics g, int layout, int element, int x, int y)
    {
        currentId = getAnimId(layout, element);
        if(currentId < 0)
            return;
        short bounds[] = getBounds(layout, element);
        short left = bounds[0];
        short top = bounds[1];
        short width = bounds[2];
        short height = bounds[3];
        int centerX = ((x + left) + width / 2) - offsetX;
        int centerY = ((y + top) + height / 2) - offsetY;
        cursorPlayer.offsetX = centerX;
        cursorPlayer.offsetY = centerY;
        // Unlike drawCursor, this neither saves nor restores the sequence index.
        if(cursorPlayer.actionId != currentId)
            cursorPlayer.startAction(currentId);
        Animation.setItems(sheets);
        cursorPlayer.tick();
        cursorPlayer.render(g);
    }



    static
    {
        // Fixed capacity of 20 slots each, which initResources passes to loadLevels to fill.
        sheets = new SpriteSheet[20];
        atlases = new Animation[20];
        scrollOffset = 0;
        scrollKey = 0;
        scrollDelay = 1500;
        lastLabel = "";
    }
}
