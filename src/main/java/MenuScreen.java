/*
 * Drives the title menu and its sub-screens: updateScreen and paintScreen both switch on
 * screenState, with 0 the item menu, 1 and 2 the save screens, 3 and 6 the SplashScreen dialogs,
 * and 4 and 5 the paged text screens. updateMainMenu reads key presses from KeyInput, moves the
 * selection through cycleItem, and on confirm sets screenState and loads what that screen needs;
 * resetMenu and resetToLast return to state 0 and restore selectedIndex from lastSelection.
 * inputLocked is set by loadMainMenu and cycleItem and cleared only by drawMenuItem, so after each
 * change at least one paint runs before input is read again. tickIntro and drawIntro share the
 * intro phase, scroll and fade fields, and two Hashtables hold Actor2 items keyed by their uid as
 * a string.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    public static int whiteColor;    // WHITE outer ring color
    public static int borderColor;    // border color
    public static int shadowColor;    // fill color
    /**
     * Read through getFrameSet; each row's positions 1 to 4 are used as x, y, width and height by
     * drawCursor and drawHighlight.
     */
    private static int[][][] layoutTable;
    /**
     * Half height of the highlight band; drawHighlight grows it by 16 per call until it reaches
     * half the box height.
     */
    public static int highlightRadius;
    public static boolean highlightDone;
    public static byte screenState;
    private static short fadeAlpha;
    /**
     * Makes updateMainMenu ignore input; it is cleared at the end of drawMenuItem, so a lock lasts
     * until the next title paint.
     */
    private static boolean inputLocked;
    private static int pageCount;
    public static int selectedIndex;
    public static int lastSelection;
    /**
     * Slide position of the soft-key cursor in half-widths of its box; setting it equal to
     * cursorLimit makes the next drawCursor restart the slide from 2 half-widths away.
     */
    public static byte cursorOffset;
    public static byte cursorLimit;
    private static int scrollOffset;                    // 开场文本滚动偏移
    public static Image charImage;
    private static Image backgroundImage;
    private static Image storyImage;
    private static int introHeight;
    private static byte introPhase;
    private static byte fadeStep;
    /**
     * The order must match the case numbers in updateMainMenu; cycleItem skips entries equal to
     * "".
     */
    public static String[] menuItems = {
    "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u5e2e\u52a9",
    "\u5173\u4e8e", "\u9000\u51fa"
        };

    /**
     * Keyed by the item's uid as a string; addToPending keeps at most one entry per kind and adds
     * quantities into it.
     */
    public static Hashtable pendingEntries;
    public static Hashtable entriesById;

    /**
     * 绘制软键光标并更新其偏移.
     */
    public static final void drawCursor(Graphics g, int cmd) {
        // Row 1 of the frame set is the cursor box; row 0 is the one drawFrameBox highlights.
        int[] position = getFrameSet(cmd)[1];
        switch (cmd) {
            case 327680:
                if (cursorOffset == cursorLimit) {
                    cursorOffset = -2;
                    break;
                }
                // Slides in from the left: from the limit to -2, then -1, then 0, where it stays.
                // With row {-1, 2, 240, 103, 16}, half is 51, so x goes -100, -49, 2.
                cursorOffset = ++cursorOffset < 0 ? cursorOffset : 0;
                break;
            case 327681:
                if (cursorOffset == cursorLimit) {
                    cursorOffset = 2;
                    break;
                }
                // Mirror of the case above: from the limit to 2, then 1, then 0.
                cursorOffset = --cursorOffset > 0 ? cursorOffset : 0;
                break;
        }
        int half = position[3] >> 1;
        g.drawImage(Game.cursorImage, position[1] + cursorOffset * half,
                position[2] + position[4], Graphics.BOTTOM | Graphics.LEFT);
        TextDraw.drawAnchoredString(g, Game.cursorLabel,
                position[1] + half + cursorOffset * half, position[2] - 1,
                Graphics.TOP | Graphics.HCENTER, Game.cursorLabelColor);
    }

    /**
     * 添加信物项入集合.
     */
    public static final boolean registerEntry(Actor2 item) {
        // A new item of a type may get the uid of one stored earlier: it takes a free one.
        while (entriesById.get(String.valueOf(item.getUid())) != null) {
            // Each pass adds 100 to data[3] and looks the uid up again; the loop ends only when
            // the lookup finds no stored entry.
            item.data[3] += 100;
        }
        entriesById.put(String.valueOf(item.getUid()), item);
        return true;
    }

    /**
     * 添加信物实例入未完成信物的collection.
     */
    public static final boolean addToPending(Actor2 instance,
                                             int quantity) {
        // Linear scan over every pending entry, so the cost grows with the number of kinds
        // pending.
        Enumeration e = pendingEntries.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            Actor2 pending =
                    (Actor2) pendingEntries.get(key);
            // An entry of the same kind as one already pending only adds to its count in
            // data[2], so each kind is kept once.
            if (Actor2.sameKind(pending, instance)) {
                pending.data[2] += quantity;
                return true;
            }
        }
        // A new kind starts with the given quantity in data[2], truncated to a short, and is
        // stored under its uid; put replaces any entry already under that key.
        instance.data[2] = (short) quantity;
        pendingEntries.put(String.valueOf(instance.getUid()),
                instance);
        return true;
    }

    public static final void updateScreen() {
        // Values of screenState outside 0 to 6 do nothing here, and paintScreen draws nothing for
        // them.
        switch (screenState) {
            case 0:
                updateMainMenu();
                break;
            case 1:
            case 2:
                updateSaveScreen();
                break;
            case 3:
                SplashScreen.handleExitDialogKeys(true);
                break;
            case 4:
            case 5:
                updateTextPage();
                break;
            case 6:
                updateExitPrompt();
                break;
        }
    }

    private static void updateExitPrompt() {
        SplashScreen.handleExitDialogKeys(false);
    }

    /**
     * 每frame处理主菜单输入 — 导航与选择.
     */
    public static final void updateMainMenu() {
        // Set right after a selection change or a menu load, so a confirm press in the same frame
        // is not acted on.
        if (inputLocked) {
            return;
        }

        selectedIndex = cycleItem(menuItems, selectedIndex);

        // 327680 is 262144 | 65536, the masks keyToMask gives for code 5 or '5' and for code 6;
        // isPressed is true when either bit was newly pressed.
        if (KeyInput.isPressed(327680)) {
            switch (selectedIndex) {
                case 0:
                    // 开始游戏
                    if (Game.emulatorMode && Game.isEmulator()) {
                        System.out.println("\u8bf7\u5728\u771f\u673a\u4e0a\u8fd0\u884c\uff01");
                    } else {
                        // Storage mode 0 starts a new game and mode 1 continues; state 1 or 2
                        // sends later frames to the save screen.
                        FrameManager.storageMode = 0;
                        lastSelection = 0;
                        screenState = 1;
                        startGame();
                    }
                    break;
                case 1:
                    // 继续游戏
                    if (Game.emulatorMode && Game.isEmulator()) {
                        System.out.println("\u8bf7\u5728\u771f\u673a\u4e0a\u8fd0\u884c\uff01");
                    } else {
                        FrameManager.storageMode = 1;
                        lastSelection = 1;
                        screenState = 2;
                        startGame();
                    }
                    break;
                case 2:
                    // 更多游戏
                    lastSelection = 2;
                    screenState = 3;
                    SplashScreen.loadMoreGameImage();
                    break;
                case 3:
                    // 帮助
                    lastSelection = 3;
                    screenState = 4;
                    loadTextPage(Game.helpText[0]);
                    break;
                case 4:
                    // 关于
                    lastSelection = 4;
                    screenState = 5;
                    loadTextPage(Game.aboutText[0]);
                    break;
                case 5:
                    // 退出
                    lastSelection = 5;
                    loadExitPromptImage();
                    screenState = 6;
                    break;
            }
        }
    }

    /**
     * 处理用户输入 — scrollable text pages used for help and about screens.
     */
    public static final void updateTextPage() {
        // 131072 is the mask for code 7; it returns to the menu, yet the page keys below are still
        // checked in the same frame.
        if (KeyInput.isPressed(131072)) resetMenu();

        // Down/Up navigates between text pages (6 lines each).
        if (KeyInput.isPressed(8)) {
            // The page index is kept within 0 to pageCount - 1 here, so the arrows stop at the
            // ends instead of wrapping.
            if (selectedIndex < pageCount - 1) selectedIndex++;
        } else if (KeyInput.isPressed(4)) {
            if (selectedIndex > 0) selectedIndex--;
        }
    }

    public static final void updateSaveScreen() {
        FrameManager.updateSaveSlots();
    }

    /**
     * 开场故事的输入处理: a key press restarts the fade and advances the phase.
     */
    public static final void tickIntro() {
        // Mask 16 is key '0'; the press sets introPhase to at least 1, so the test below leaves
        // the intro in the same call.
        if (KeyInput.isPressed(16)) {
            fadeAlpha = 255;
            fadeStep = 1;
            scrollOffset = 0;
            introPhase++;
        }
        if (introPhase >= 1) {
            Game.setState(0);
        }
    }

    /**
     * Draws the current menu screen.
     */
    public static final void paintScreen(Graphics g) {
        switch (screenState) {
            case 0:
                drawTitle(g);
                break;
            case 1:
            case 2:
                drawSaveScreen(g);
                break;
            case 3:
                SplashScreen.paintExitDialog(g, true);
                break;
            case 4:
            case 5:
                // 帮助/关于 — text page 渲染
                drawTextPage(g);
                break;
            case 6:
                drawExitPrompt(g);
                break;
        }
    }

    private static void drawExitPrompt(Graphics g) {
        SplashScreen.paintExitDialog(g, false);
    }

    /**
     * 绘制开场故事滚动文本与淡入效果.
     */
    public static final void drawIntro(Graphics g) {
        Game.drawBackground(g, 0);

        switch (introPhase) {
            case 0://scroll text
                // The text top is 160 minus the pre-incremented offset, so it rises one pixel per
                // paint; drawTextBox returns the text height, which ends the scroll below.
                introHeight =
                        Collision.drawTextBox(g,
                                "\u8bdd\u8bf4\u5927\u7ea6\u572860\u5e74\u524d\uff0c\u89e3\u653e\u521d\u671f\u7684\u9999\u6e2f"
                                        + "\u90a3\u65f6\u5019\u8fd8\u662f\u4e00\u4e2a\u521a\u521a\u5174\u8d77\u7684\u57ce\u5e02"
                                        + "\uff0c\u7531\u4e8e\u4e00\u5927\u6279\u6dd8\u91d1\u8005\u6d8c\u5165\uff0c\u9999\u6e2f"
                                        + "\u7684\u6cbb\u5b89\u975e\u5e38\u52a8\u4e71\uff0c\u6211\u4eec19\u5c81\u7684\u529f\u592b"
                                        + "\u5c11\u5e74\u963f\u9f99\u548c\u4ed6\u53ef\u7231\u7684\u59b9\u59b9\u4e5f\u8e0f\u4e0a\u4e86"
                                        + "\u53bb\u9999\u6e2f\u7684\u65c5\u9014\u2026\u2026",
                                160 - ++scrollOffset, new short[]{
                                        -1,
                                        20,
                                        20,
                                        200,
                                        280}, Graphics.TOP
                                        | Graphics.HCENTER,
                                0xFFCE78);
                g.drawImage(Game.dialogImage, 120, 20, Graphics.HCENTER | Graphics.TOP);
                // The same cover image rotated 180 degrees and anchored by its bottom at y 300,
                // framing the text from below.
                g.drawRegion(Game.dialogImage,
                        0, 0, Game.dialogImage.getWidth(), Game.dialogImage.getHeight(),
                        javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
                        120,
                        300,
                        Graphics.BOTTOM | Graphics.HCENTER);
                // Scrolling stops once the text has moved up its own height less 20 pixels.
                if (scrollOffset >= introHeight - 20) {
                    scrollOffset = 0;
                    introPhase = 1;
                    fadeStep = 1;
                }
                break;
            case 1:
                Game.setState(0);
                break;
        }

        switch (fadeStep) {
            case 1:
                // 淡入
                fadeAlpha -= 10;
                if (fadeAlpha >= 0) {
                    Collision.fillRect(g, 0, 0, 240, 320,
                            (fadeAlpha << 24) | 0x000000);
                    break;
                }
                fadeStep = -1;
                break;
        }
    }

    /**
     * Draws the current page of wrapped text with page arrows.
     */
    public static final void drawTextPage(Graphics g) {
        Game.drawBackground(g, 0);

        // Brings an out-of-range index back into range, e.g. 3 with 3 pages becomes 0 and -1
        // becomes 2.
        if (selectedIndex >= pageCount || selectedIndex < 0) {
            // wrap page index
            selectedIndex = (selectedIndex + pageCount) % pageCount;
        }

        int idx = selectedIndex * 6;
        for (int i = 0; i < 6; i++) {
            // The last page may hold fewer than 6 lines, so the loop stops at the end of the
            // array.
            if (idx + i >= Game.wrappedLines.length) break;
            TextDraw.drawOutlinedString(g,
                    Game.wrappedLines[idx + i],
                    120,
                    90 + (Fonts.lineHeightAdjust + 3) * i,
                    Graphics.BOTTOM | Graphics.HCENTER,
                    0xFFFFFF, -1);
        }

        // The back arrow appears on every page but the first and the forward arrow on every page
        // but the last.
        if (selectedIndex != 0) {
            TextDraw.drawOutlinedString(g, "<<",
                    120 - Fonts.wideCharWidth, 266,
                    Graphics.BOTTOM | Graphics.RIGHT, 0x808080, 0xFFFFFF);
        }
        if (selectedIndex != pageCount - 1) {
            TextDraw.drawOutlinedString(g, ">>",
                    120 + Fonts.wideCharWidth, 266,
                    Graphics.BOTTOM | Graphics.LEFT, 0x808080, 0xFFFFFF);
        }

        TextDraw.drawAnchoredString(g, "\u8fd4\u56de",
                240, 320, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF);
    }

    public static final void drawTitle(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
        drawMenuItem(g);
    }

    /**
     * 绘制当前选中的菜单项.
     */
    private static void drawMenuItem(Graphics g) {
        if (!inputLocked) {
            // Only the selected item is drawn; index 2 is red and the others cyan.
            TextDraw.drawAnchoredString(g, menuItems[selectedIndex],
                    120, 285, Graphics.HCENTER | Graphics.VCENTER,
                    selectedIndex == 2 ?
                            0xff0000 : 0x00EAFF);
        }
        inputLocked = false;
    }

    /**
     * 绘制存档界面.
     */
    public static final void drawSaveScreen(Graphics g) {
        Game.drawBackground(g, 0);
        Game.drawHud(g);
        FrameManager.paintSaveSlots(g);
    }

    /**
     * Releases the story image and resets the intro phase.
     */
    public static final void clearIntro() {
        storyImage = null;
        introPhase = 0;
    }

    public static final void resetMenu() {
        screenState = 0;
        Game.wrappedLines = null;
        selectedIndex = lastSelection;
    }

    public static final void releaseImages() {
        charImage = null;
        backgroundImage = null;
    }

    public static final void resetToLast() {
        selectedIndex = lastSelection;
        screenState = 0;
    }

    public static final void loadExitPromptImage() {
        SplashScreen.loadMoreGameImage();
    }

    public static final void loadStoryImages() {
        storyImage = Collision.loadImage("story_1", storyImage);
        Game.dialogImage = Collision.loadImage("dialogCover", Game.dialogImage);
    }

    /**
     * 将文本折行并按每页6行分页.
     */
    public static final void loadTextPage(String text) {
        Game.wrappedLines = null;
        Game.wrappedLines =
                Collision.wrapText(text, Fonts.defaultFont, 220);
        // Rounds up to whole 6-line pages: 13 lines give 12 / 6 + 1 = 3; 0 lines give -1 / 6 + 1 =
        // 1, because integer division truncates toward zero.
        pageCount = (Game.wrappedLines.length - 1) / 6 + 1;
        selectedIndex = 0;
    }

    /**
     * 加载游戏主菜单界面图片.
     */
    public static final void loadMainMenu() {
        selectedIndex = 0;
        // Locks input so a key press carried over from the last screen is not read before the menu
        // has been painted.
        inputLocked = true;
        charImage = Collision.loadImage("MMchar", charImage);
        // Requests a collection between the two image loads, so memory freed by the first can be
        // reclaimed before the second.
        System.gc();
        backgroundImage = Collision.loadImage("Mainmenu", backgroundImage);
    }

    /**
     * 启动游戏.
     * 触发 Game.launch(), then resets FrameManager.
     */
    public static final void startGame() {
        Game.launch();
        FrameManager.resetStorageMode();
    }

    public static final int cycleItem(String[] menu, int index) {
        // Cycle main menu selection: scan in press direction, skip empty items.
        if (KeyInput.isPressed(10)) {
            // Forward; skip any blank entries.
            index++;
            // Wraps past the end, e.g. with 6 items index 5 becomes 0.
            index %= menu.length;
            while (menu[index].equals("")) {
                index++;
                index %= menu.length;
            }
            inputLocked = true;
        } else if (KeyInput.isPressed(5)) {
            // Backward; skip any blank entries.
            index--;
            // Adding the length before the remainder keeps index 0 from going negative: 0 becomes
            // -1, then 5.
            index += menu.length;
            index %= menu.length;
            while (menu[index].equals("")) {
                index--;
                index %= menu.length;
            }
            inputLocked = true;
        }
        return index;
    }

    public static final void drawFrameBox(Graphics g, int cmd) {
        drawHighlight(g, getFrameSet(cmd)[0]);
    }

    public static final void drawHighlight(Graphics g, int[] position) {
        // The band is centred on y + h/2 - 2, is 8 pixels wider than the box and 2 *
        // highlightRadius tall.
        int x = position[1], y = position[2], w = position[3], h = position[4];
        //fill
        Collision.fillRect(g,
                (x - 4),
                (y + h / 2 - highlightRadius - 2),
                (w + 8),
                (highlightRadius * 2),
                shadowColor);
        //border
        g.setColor(whiteColor);
        // Outer white ring one pixel outside the filled band; the border rectangle below is drawn
        // on the band's own edge.
        g.drawRect((x - 5),
                (y + h / 2 - highlightRadius - 2 - 1),
                (w + 8 + 1),
                (highlightRadius * 2 + 1));
        g.setColor(borderColor);
        g.drawRect((x - 4),
                (y + h / 2 - highlightRadius - 2),
                (w + 8 - 1),
                (highlightRadius * 2 - 1));
        // With h 60 the radius goes 8, 24, then 40 clamped to 30; the next call finds it at 30 and
        // sets highlightDone.
        if (highlightRadius < h >> 1) {
            highlightRadius += 16;
            highlightRadius = (highlightRadius < h >> 1 ?
                    highlightRadius : h >> 1);
        } else {
            highlightDone = true;
        }
    }

    public static final int[][] getFrameSet(int cmd) {
        // Commands 327680 to 327683 map to rows 0 to 3; any other command gives null.
        switch (cmd) {
            case 327680:
                return layoutTable[0];
            case 327681:
                return layoutTable[1];
            case 327682:
                return layoutTable[2];
            case 327683:
                return layoutTable[3];
            default:
                return null;
        }
    }

    static {
        String[] soundLabels = {
                "\u58f0\u97f3\u5f00\u542f",
                "\u58f0\u97f3\u5173\u95ed"
        };
        pageCount = 0;
        highlightRadius = 8;
        // The top byte is the alpha channel, as with the fade overlay that shifts fadeAlpha into
        // bits 24 to 31.
        shadowColor = 0xE30D002C;
        whiteColor = 0x00FFFFFF;
        borderColor = 0x00252437;
        cursorOffset = 0;
        // 100 lies outside the -2 to 2 slide range, so it only marks a restart request.
        cursorLimit = 100;
        // Row 3 depends on Fonts.wideCharWidth, read once when this class is initialised.
        layoutTable = new int[][][]{
                {{-1,
                        8,
                        258,
                        224,
                        60},
                        {-1,
                                2,
                                240,
                                103,
                                16}},
                {{-1,
                        8,
                        258,
                        224,
                        60},
                        {-1,
                                135,
                                240,
                                103,
                                16}},
                {{-1,
                        0,
                        262,
                        240,
                        58},
                        {-1,
                                0,
                                246,
                                16,
                                16}},
                {{-1,
                        Fonts.wideCharWidth,
                        120,
                        240 - 2 * Fonts.wideCharWidth,
                        80}},
        };


        fadeAlpha = 255;

        // Created once at class initialisation, so registerEntry and addToPending can be used from
        // then on.
        pendingEntries = new Hashtable();
        entriesById = new Hashtable();
    }
}
