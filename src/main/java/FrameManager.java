/*
 * Runs the in-game menu screens as a static state machine keyed by frameId: character status,
 * inventory, skill upgrade, helper skills, settings, shop and warehouse, map, save slots, level
 * result, death return and reward roll. updateFrame sends each tick's input to one update method
 * and paintFrame sends drawing to the matching paint method; both read and write the same static
 * cursors and sub-states. Several paint methods also change state (selectedItem, tradeItem,
 * progress counters, the storageState and rewardStage transitions), so a paint must run between
 * updates for the input code to see those values. setFrame runs the old frame's onFrameExit and
 * the new frame's onFrameEnter, which rebuild item lists or reset cursors. Achievement rewards go
 * through queueReward, are started from paintOverlay through dispatchQueued, and are dismissed in
 * holdsForRewardPrompt.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 界面帧管理器（UI Frame 管理核心）。
 *
 * <p>该类负责：
 * <ul>
 *   <li>统一管理全局界面入口（主菜单、背包、技能、设置、商店、仓库、存档、奖励等）。</li>
 *   <li>控制界面跳转（{@link #setFrame(int)}）及输入分发（{@link #updateFrame()}）。</li>
 *   <li>缓存 UI 运行状态（游标/页码/临时提示），用于跨帧显示和输入响应。</li>
 *   <li>统一调用 {@link UiManager} 进行布局绘制，并用 {@link HudRenderer} 绘制常见元素。</li>
 *   <li>渲染调度：{@link #paintFrame(javax.microedition.lcdui.Graphics)} 与 {@link #paintOverlay(javax.microedition.lcdui.Graphics)} 统一绘制入口。</li>
 * </ul>
 *
 * <p>注意：该类高度依赖于 {@link UiManager} 提供的 frame/section/item 布局 id；
 * 直接修改这些 id 值会导致渲染与输入错位。
 */
public final class FrameManager
{
    // ==================== 静态字段（跨帧）====================
    /** 当前帧 id（对应 {@link UiManager} 中的 frame id），由 {@link #setFrame(int)} 统一维护。 */
    public static int frameId = 1;

    /** 上一次的帧 id。 */
    private static int previousFrameId;

    /** 已登记的帧 id 表。 */
    private static int[] frameIds = {0, 1, 2, 4, 5, 24, 7, 22, 14, 17, 27, 16, 14, 25, 29, 28, 50, 60};

    /** 小地图上各地图的标记坐标（x、y 成对存放）。 */
    public static final int[] MAP_MARKERS = {80, 96, 0, 0, 80, 96, 80, 96, 80, 96, 58, 44, 58, 44, 76, 68, 58, 44,
            76, 68, 76, 68, 76, 68, 58, 44, 100, 20, 100, 20, 100, 20, 109, 55, 100, 20, 91, 50, 80, 96, 35, 86, 35,
            86, 35, 86, 91, 50, 91, 50, 91, 50, 91, 50, 109, 55, 109, 55, 100, 20, 100, 20, 100, 20, 100, 20, 100, 20};

    /* 背包界面 */
    /** 背包分类游标；-1 表示未选中分类。 */
    public static int mainCursor = -1;

    /** 背包物品游标（绝对索引，包含分页偏移）。 */
    public static int itemCursor = -1;

    /** 物品操作菜单游标。 */
    public static int itemActionCursor = -1;

    /** 背包主状态。 */
    public static byte menuState;

    /** 背包二级状态（分类/列表/操作）。 */
    public static byte subMenuState;

    /** 背包物品操作的子状态（菜单/详情/开启/丢弃确认）。 */
    public static byte itemActionState;

    /** 当前选中的背包物品。 */
    public static Actor2 selectedItem;

    /** 开启宝箱得到的物品。 */
    private static Actor2 drawnItem;

    /** 开箱进度条宽度。 */
    private static int openProgress;

    /** 背包分类中的物品 id 列表。 */
    private static int[][] itemIdLists = new int[5][];

    /** 列表当前页。 */
    private static int pageIndex;

    /** 列表总页数。 */
    private static int pageCount;

    /* 技能升级界面 */
    public static byte skillState;
    /**
     * Inside skillState 1, 0 means the four-skill list has focus and 1 means the action popup for
     * cursorSkill is open; the popup's own step is in skillStep.
     */
    public static byte skillSubState;
    /**
     * Popup step: 0 is the three-entry action menu, 1 the detail view, 3 the refund confirmation;
     * no shown code sets 2.
     */
    public static byte skillStep;
    /**
     * Index into players[0].skills, range 0..3, or -1 when nothing is selected; moving up from 0
     * lands on -1 and returns focus to the tab row.
     */
    private static byte cursorSkill = -1;
    /**
     * Cursor in the skill action popup, clamped to 0..2: 0 opens details, 1 calls upgrade(), 2
     * asks to refund.
     */
    private static byte skillActionCursor = -1;

    /* 援护技能界面 */
    public static byte skillMenuState;
    /**
     * 0 means the 22-icon helper skill grid has focus, 1 means the detail popup for skillIndex is
     * open.
     */
    public static byte skillSubMode;
    /**
     * 0 is the popup menu; confirming sets it to 1 + skillDetailIdx, so 1 shows details, 2 enables
     * the buff and 3 disables it.
     */
    public static byte skillDetailState;
    /**
     * Grid index 0..21, or -1 when the grid is not focused; it selects row 40 + skillIndex of
     * DataTables.helperSkillData and helperSkillText and the slot of mount.buffActive.
     */
    private static byte skillIndex = -1;
    /**
     * Cursor in the helper skill popup, wrapping over 0..2.
     */
    private static byte skillDetailIdx = -1;
    /**
     * Two-value animation state passed to Monster2.drawIcon for the preview; a fresh array is
     * assigned whenever skillIndex moves so the preview starts from its first frame.
     */
    private static short[] helperAnimState = new short[2];

    /* 设置界面 */
    public static byte settingsState;
    /**
     * Inside settingsState 1, 0 means the option list has focus and 2..6 select a confirmation
     * popup or a sub-page (see the confirm handling in updateSettings).
     */
    public static byte settingsSubState;
    /**
     * Index into settingsItemIds, 0..6, or -1 when the list is not focused.
     */
    private static byte settingsCursor = -1;

    /** 设置菜单各项对应的布局 item id。 */
    private static byte[] settingsItemIds = {11, 12, 18, 19, 15, 16, 9};

    /* 商店/仓库界面 */
    public static byte tradeMode;
    /**
     * Chosen in updateOptionSelect: 0 and 1 in shop mode, 2 and 3 in warehouse mode.
     * buildTradeLists fills lists from shop tables for 0, from the player's bag and equipped items
     * for 1 and 2, and from MenuScreen's stores for 3; updateShop charges money for 0, pays half
     * price for 1, moves items into MenuScreen for 2 and back out for 3.
     */
    public static byte tradeAction;
    /**
     * Index into tradeItemLists: 0 is the consumable list and 1..5 the equipment groups.
     * Left/right in tradeMode 0 wrap only over 0..3, while keys 32/128 in tradeMode 1 wrap over
     * all six.
     */
    public static int tradeCategory;
    /**
     * Absolute index in the current category list, 24 cells per page in rows of 8; -1 while the
     * category bar has focus.
     */
    public static int tradeCursor = -1;
    /**
     * Refreshed by paintShop from tradeCursor every paint while the cursor is on a list entry;
     * updateShop's confirm code acts on whatever it holds, so a paint must have run after the
     * cursor moved.
     */
    public static Actor2 tradeItem = null;
    /**
     * Shop table index for DataTables.shopItems, shopRates and shopEquips; when it equals 8,
     * paintShop shows only the item name while buying.
     */
    public static byte tradeKind;

    /** 商品价格系数（百分比）。 */
    public static short priceRate;

    /** 交易数量。 */
    private static short quantity;

    /** 商店各分类的商品 id 列表。 */
    private static short[][] tradeItemLists = new short[6][];

    /**
     * Indexed by tradeAction (0..3) for the shop header, the quantity popup title and the success
     * message.
     */
    private static final String[] tradeLabels = {"\u4e70\u5165", "\u5356\u51fa", "\u5b58\u5165", "\u53d6\u51fa"};

    /* 商店/仓库入口选择界面 */
    public static byte optionMode;
    /**
     * Cursor of the trade-mode choice, toggling between 0 and 1.
     */
    private static byte optionState;

    /* 地图界面 */
    public static byte mapState;
    /**
     * Loaded by loadMapImage on entering frame 24 and set to null again by releaseMapImage on
     * leaving it.
     */
    public static Image mapImage;
    /**
     * Screen-space centre of layout 24 item 6, computed when the map is loaded; paintMap draws the
     * image centred here.
     */
    private static int mapX;
    private static int mapY;

    /* 存档界面 */
    public static byte storageState;
    /**
     * 0 means empty slots start a new game and key 16 can delete; any other value loads an
     * occupied slot.
     */
    public static byte storageMode;
    /**
     * Selected slot 0..2; updateSaveSlots copies dataSlot + 1 into SaveSlots.defaultSlot every
     * update.
     */
    private static byte dataSlot;
    /**
     * Text of the delete confirmation popup; set together with confirmDelete and cleared when the
     * popup closes.
     */
    public static String confirmText = null;
    /**
     * True while the delete confirmation is open; the confirm and back keys then act on the popup
     * instead of the slot.
     */
    public static boolean confirmDelete;

    /* 结算奖励界面 */
    private static byte rewardStage;
    /**
     * Counts paints in rewardStage 1; the four result rows appear once it passes 10, 20, 30 and
     * 40.
     */
    public static short resultTicks;
    /**
     * Level value shown as the fourth result row.
     */
    public static short playerLevel;
    /**
     * Weapon id offered as the item reward; -1 means none, and the item choice then falls back to
     * armorId.
     */
    public static short weaponId;
    /**
     * Armor id offered when no weapon is offered; -1 means none.
     */
    public static short armorId;
    /**
     * Gold paid when the first reward option is chosen.
     */
    public static short goldReward;
    /**
     * Reward choice, toggled between 0 (gold) and 1 (item).
     */
    private static byte confirmCursor;
    /**
     * Set by paintRewardScreen once all four rows are shown; until then the confirm key in stage 1
     * is ignored.
     */
    private static boolean rewardPending = false;
    /**
     * Item granted by the item choice; stage 5 shows its description when non-null, otherwise the
     * gold message bar.
     */
    private static Actor2 rewardItem = null;

    /* 抽奖界面 */
    public static byte rewardType;
    /**
     * Candidate items built from rewardType when frame 60 is entered.
     */
    private static Actor2[] rewardPool;
    /**
     * Random pick from rewardPool, replaced on every paint until the progress bar is full; the
     * last pick is the one granted.
     */
    private static Actor2 currentItem;
    /**
     * Progress of the reward roll bar in pixels, counted up to the width of Game.progressImage.
     */
    private static int rewardTicks;

    /* 成就奖励提示 */
    /** 待展示的成就奖励队列，-1 表示空位。 */
    public static byte[] rewardQueue = {-1, -1, -1, -1, -1};
    /**
     * Achievement shown in the reward prompt, or -1 when no prompt is active.
     */
    public static byte rewardIndex = -1;
    /**
     * True from startReward until paintOverlay's first pass after the overlay animation ends;
     * while true the dismiss key is ignored.
     */
    public static boolean rewardShown = false;

    /* 通用 */
    public static short[] playerAnimState = new short[2];
    /**
     * Animation state for the skill preview in paintSkillUpgrade, reset when the action cursor
     * moves or frame 4 is left.
     */
    private static short[] skillAnimState = new short[2];
    /**
     * Message drawn in the message bar while messageShown is true.
     */
    public static String messageText = "";
    /**
     * While true, each update method that checks it only waits for key 131072 or 327680 to close
     * the message and handles no other input.
     */
    public static boolean messageShown;
    /**
     * Scratch text for the achievement and statistics pages; buildStatsText fills it and
     * paintStatsText draws it.
     */
    private static String infoText;
    /**
     * Highlighted row inside the visible window of the achievement list, 0..visibleRows-1.
     */
    private static int cursorRow = 0;
    /**
     * Number of achievement rows visible at once; paintAchievements draws exactly three.
     */
    private static int visibleRows = 3;
    /**
     * First achievement shown; updateScrollInput keeps scrollOffset + visibleRows at most 15, so
     * it stays in 0..12.
     */
    private static int scrollOffset = 0;

    static {
        // 职业名称与说明
        String[] classNames = {"\u5251\u58eb", "\u67aa\u624b", "\u523a\u5ba2"};
        String[] classDescriptions = {"\u5251\u58eb,\u624b\u6301\u5927\u5251,\u8fd1\u6218\u653b\u51fb,\u653b\u51fb\u529b\u5f3a,\u9632\u5fa1\u529b\u5f3a,\u79fb\u52a8\u901f\u5ea6\u5f31,\u62db\u5f0f\u653b\u51fb\u6162,\u4f53\u529b\u9ad8.",
                "\u67aa\u624b,\u624b\u6301\u53cc\u67aa,\u8fdc\u7a0b\u653b\u51fb,\u653b\u51fb\u529b\u5f31,\u9632\u5fa1\u529b\u5f31,\u79fb\u52a8\u901f\u5ea6\u5f3a,\u62db\u5f0f\u653b\u51fb\u5feb,\u4f53\u529b\u5f31.",
                "\u523a\u5ba2,\u624b\u5e26\u62f3\u5957,\u8fd1\u6218\u653b\u51fb,\u653b\u51fb\u529b\u4e00\u822c,\u9632\u5fa1\u529b\u5f31,\u79fb\u52a8\u901f\u5ea6\u5f3a,\u653b\u51fb\u62db\u5f0f\u5feb,\u4f53\u529b\u4e00\u822c."};
    }

    /**
     * Only the enter hook of the initial frame 1 runs, resetting the touch chain position;
     * setFrame is not used, so no exit hook runs.
     */
    public FrameManager() {
        onFrameEnter(1);
    }

    /**
     * 将成就奖励编号放入待展示队列的第一个空位，若队列已满则静默丢弃。
     *
     * @param rewardId 成就奖励编号
     */
    public static final void queueReward(byte rewardId) {
        // Fills the first slot holding -1, so ids go in order of free slots; duplicates are
        // allowed and a sixth pending id is dropped because the loop ends without storing it.
        for (int i = 0; i < rewardQueue.length; i++) {
            if (rewardQueue[i] == -1) {
                rewardQueue[i] = rewardId;
                return;
            }
        }
    }

    /**
     * 成就奖励提示是否正在显示；显示中按确认键会关闭提示。
     *
     * @return 正在显示奖励提示时返回 {@code true}
     */
    public static final boolean holdsForRewardPrompt() {
        // Returns false only when no prompt is active; any active prompt makes the caller hold,
        // even on frames where the key is not pressed.
        if (rewardIndex < 0) {
            return false;
        }
        // While overlay 4 exists and its animation has not returned to the start, input is not
        // checked at all.
        if (Effect.overlays[4] != null && !Effect.overlays[4].isAtAnimationStart()) {
            return true;
        }
        // Dismissal needs rewardShown to be false, which happens only after paintOverlay has drawn
        // its first pass after the overlay finished.
        if (KeyInput.isPressed(327680) && !rewardShown) {
            clearRewardState();
        }
        return true;
    }

    /** 在没有奖励提示显示时，取出队列中的下一个奖励开始展示。 */
    public static final void dispatchQueued() {
        // A new prompt starts only when none is showing, Game.state is 4 and
        // CheatCodeScreen.firstVisit is false.
        if (rewardIndex < 0 && Game.state == 4 && !CheatCodeScreen.firstVisit) {
            // Takes the lowest occupied slot, not the oldest entry: with [3, 5, -1, ...] it shows
            // 3, and a later queueReward(7) fills slot 0 again, so 7 is shown before 5.
            for (int i = 0; i < rewardQueue.length; i++) {
                if (rewardQueue[i] > -1) {
                    startReward(rewardQueue[i]);
                    rewardQueue[i] = -1;
                    return;
                }
            }
        }
    }

    /** 死亡回城：扣除一成数值，恢复体力并回到住宿地点。 */
    public static final void updateDeath() {
        // Frame 29 waits for key 327680 and then applies the whole penalty and transport in one
        // step.
        if (KeyInput.isPressed(327680)) {
            // Takes 10% of stats[10] through addMoney and 10% of exp through addExperience, truncated
            // toward zero; for example, 95 gives 9.
            Game.player.addMoney(-Game.player.stats[10] * 10 / 100);
            Game.player.addExperience(-Game.player.experience * 10 / 100);
            // stats[2] is set to stats[3], the pair paintStatusBars draws as a current/maximum
            // bar, so the bar is full after returning.
            Game.player.stats[2] = Game.player.stats[3];
            // Map 4 is entered at tile centres: 11 * col + col / 2 and 16 * row + row / 2; for
            // home column 4 and row 3 this gives 46 and 49.
            Game.enterMap(4, (short) (11 * Game.homePoint.col + (Game.homePoint.col >> 1)), (short) (16 * Game.homePoint.row + (Game.homePoint.row >> 1)), 1, true);
        }
    }

    /** 抽奖动画结束后确认领取奖励。 */
    private static void updateRewardRoll() {
        // Input is ignored until paintRewardRoll has advanced rewardTicks to the full bar width,
        // so the item granted is the final pick.
        if (rewardTicks == Game.progressImage.getWidth() && KeyInput.isPressed(327680)) {
            // Clearing the counter lets the next roll start with an empty bar.
            rewardTicks = 0;
            // Kind 0 items go to the equipped collection, every other kind to the bag, the same
            // split updateRewardScreen uses.
            if (currentItem.getKind() == 0) {
                Game.players[0].addToEquipped(currentItem, false);
            } else {
                Game.players[0].addToBag(currentItem, false);
            }
            // Returning to Game.lastState does not call setFrame, so frame 60 gets no exit hook.
            Game.setState(Game.lastState);
        }
    }

    /** 成就列表的滚动输入。 */
    private static void updateScrollInput() {
        // Back closes the list but does not return, so an up or down press in the same update
        // still moves the reset cursor.
        if (KeyInput.isPressed(131072)) {
            settingsSubState = 0;
            resetInfoState();
        }
        // At the top visible row the window scrolls up instead of the cursor, stopping at offset
        // 0.
        if (KeyInput.isPressed(1)) {
            if (cursorRow <= 0) {
                scrollOffset--;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            } else {
                cursorRow--;
            }
            return;
        }
        if (KeyInput.isPressed(2)) {
            // At the bottom visible row the window scrolls down; the clamp 15 - visibleRows keeps
            // the last shown entry at index 14 (offset 12 shows 12, 13, 14).
            if (cursorRow >= visibleRows - 1) {
                scrollOffset++;
                if (scrollOffset + visibleRows > 15) {
                    scrollOffset = 15 - visibleRows;
                }
                return;
            }
            cursorRow++;
        }
    }

    /** 背包界面的输入处理。 */
    public static final void updateInventory() {
        // While a message is shown no other inventory input is handled.
        if (messageShown) {
            if (KeyInput.isPressed(131072) || KeyInput.isPressed(327680)) {
                messageShown = false;
                messageText = "";
            }
            return;
        }
        // Keys 32 and 128 jump to the neighbouring frames 1 and 4 from anywhere except the item
        // action popup; setFrame's exit hook for frame 2 then clears the cursors.
        if (subMenuState != 2 && KeyInput.isPressed(32)) {
            resetMenuState();
            setFrame(1);
            return;
        }
        if (subMenuState != 2 && KeyInput.isPressed(128)) {
            resetMenuState();
            setFrame(4);
            return;
        }
        // menuState 0 keeps focus on the tab row; 1 means focus is inside the inventory, where
        // subMenuState picks categories (0), the item grid (1) or the action popup (2).
        switch (menuState) {
            case 0:
                if (KeyInput.isPressed(2) || KeyInput.isPressed(327680)) {
                    menuState = 1;
                    mainCursor = 0;
                    return;
                }
                if (KeyInput.isPressed(131072)) {
                    Game.setState(Game.lastState);
                    return;
                }
                if (KeyInput.isPressed(4) || KeyInput.isPressed(32)) {
                    setFrame(1);
                    return;
                }
                if (KeyInput.isPressed(8) || KeyInput.isPressed(128)) {
                    setFrame(4);
                    return;
                }
                break;
            case 1:
                // Keys 2048 and 8192 change category even while the grid has focus, dropping back
                // to category focus with no item selected; mainCursor stays within 0..3.
                if (subMenuState != 2 && KeyInput.isPressed(2048)) {
                    subMenuState = 0;
                    itemCursor = -1;
                    mainCursor = mainCursor > 0 ? --mainCursor : mainCursor;
                    return;
                }
                if (subMenuState != 2 && KeyInput.isPressed(8192)) {
                    subMenuState = 0;
                    itemCursor = -1;
                    mainCursor = mainCursor < 3 ? ++mainCursor : mainCursor;
                    return;
                }
                switch (subMenuState) {
                    case 0:
                        if (KeyInput.isPressed(4) || KeyInput.isPressed(2048)) {
                            mainCursor = mainCursor > 0 ? --mainCursor : mainCursor;
                            return;
                        }
                        if (KeyInput.isPressed(8) || KeyInput.isPressed(8192)) {
                            mainCursor = mainCursor < 3 ? ++mainCursor : mainCursor;
                            return;
                        }
                        // Entering a category always starts at page 0, item 0.
                        if (KeyInput.isPressed(327680) || KeyInput.isPressed(2)) {
                            subMenuState = 1;
                            pageIndex = 0;
                            itemCursor = 0;
                            return;
                        }
                        // Leaving the category row sets mainCursor to -1, which paintInventory
                        // treats as no category highlighted.
                        if (KeyInput.isPressed(1) || KeyInput.isPressed(131072)) {
                            menuState = 0;
                            mainCursor = -1;
                            return;
                        }
                        break;
                    case 1:
                        // Reset on every update while the grid has focus so paintInventory shows
                        // the item description, which it hides when itemActionState is 2.
                        itemActionState = 0;
                        if (KeyInput.isPressed(4)) {
                            // Moving left across a page start flips back a page: from cursor 16 on
                            // page 1 the cursor becomes 15, which is below 16, so the page becomes
                            // 0.
                            itemCursor = itemCursor > 0 ? --itemCursor : itemCursor;
                            if (itemCursor < pageIndex * 16 && pageIndex > 0) {
                                pageIndex--;
                            }
                            return;
                        }
                        if (KeyInput.isPressed(8)) {
                            // Category 1 shows equipment followed by the bag items of category 2
                            // (list 4), so its length is the sum of both lists.
                            int count = mainCursor == 1 ? itemIdLists[1].length + itemIdLists[4].length : itemIdLists[mainCursor].length;
                            // The cursor stops only when it is past the last item and on the last
                            // column of a page; otherwise it advances, so it can rest on empty
                            // cells, which the confirm check below rejects.
                            itemCursor = itemCursor >= count && itemCursor % 16 == 15 ? itemCursor : ++itemCursor;
                            if (itemCursor >= (pageIndex + 1) * 16) {
                                pageIndex++;
                            }
                            return;
                        }
                        if (KeyInput.isPressed(1)) {
                            // Rows are 8 cells wide, so the first row (cursor 0..7) leaves the
                            // grid instead of moving up.
                            if (itemCursor < 8) {
                                subMenuState = 0;
                                itemCursor = -1;
                            } else {
                                itemCursor -= 8;
                                if (itemCursor < pageIndex * 16 && pageIndex > 0) {
                                    pageIndex--;
                                }
                            }
                            return;
                        }
                        if (KeyInput.isPressed(2)) {
                            int count = mainCursor == 1 ? itemIdLists[1].length + itemIdLists[4].length : itemIdLists[mainCursor].length;
                            // Moves down a row when in the top half of the page or when a later
                            // page exists; with 20 items on page 0, cursor 10 goes to 18 because
                            // 16 < 20, and the page check below turns to page 1.
                            if (itemCursor % 16 < 8 || (pageIndex + 1) * 16 < count) {
                                itemCursor += 8;
                            }
                            if (itemCursor >= (pageIndex + 1) * 16) {
                                pageIndex++;
                            }
                            return;
                        }
                        if (KeyInput.isPressed(327680)) {
                            int count = mainCursor == 1 ? itemIdLists[1].length + itemIdLists[4].length : itemIdLists[mainCursor].length;
                            // Only categories 0 and 1 have item actions, and only on a cell that
                            // holds an item.
                            if (mainCursor != 2 && mainCursor != 3 && itemCursor < count) {
                                subMenuState = 2;
                                itemActionState = 0;
                                itemActionCursor = 0;
                            }
                            return;
                        }
                        if (KeyInput.isPressed(131072)) {
                            subMenuState = 0;
                            itemCursor = -1;
                            pageIndex = 0;
                            return;
                        }
                        break;
                    case 2:
                        switch (itemActionState) {
                            case 0:
                                if (KeyInput.isPressed(1)) {
                                    // The three action entries wrap: up from 0 goes to 2, down
                                    // from 2 goes to 0.
                                    itemActionCursor--;
                                    if (itemActionCursor == -1) {
                                        itemActionCursor = 2;
                                    }
                                    return;
                                }
                                if (KeyInput.isPressed(2)) {
                                    itemActionCursor++;
                                    if (itemActionCursor == 3) {
                                        itemActionCursor = 0;
                                    }
                                    return;
                                }
                                if (KeyInput.isPressed(131072)) {
                                    subMenuState = 1;
                                    itemActionCursor = -1;
                                    return;
                                }
                                if (KeyInput.isPressed(327680)) {
                                    // In category 0 the entries are details, use and discard; in
                                    // category 1 they are details, equip (or open for a chest) and
                                    // discard.
                                    if (mainCursor == 0) {
                                        switch (itemActionCursor) {
                                            case 0:
                                                itemActionState = 2;
                                                break;
                                            case 1:
                                                // useItem returns an index into
                                                // PlayerCharacter.USE_MESSAGES; buildItemLists
                                                // resets menuState to 0, so the next two lines
                                                // restore focus to the item grid.
                                                messageText = PlayerCharacter.USE_MESSAGES[Game.players[0].useItem(selectedItem)];
                                                messageShown = true;
                                                buildItemLists();
                                                menuState = 1;
                                                subMenuState = 1;
                                                break;
                                            case 2:
                                                itemActionState = 4;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (mainCursor == 1) {
                                        switch (itemActionCursor) {
                                            case 0:
                                                itemActionState = 2;
                                                break;
                                            case 1:
                                                // a chest (layout 20) opens instead of being worn
                                                if (selectedItem.getKind() == 1 && selectedItem.getCategory() == 2) {
                                                    itemActionState = 3;
                                                    break;
                                                }
                                                // equipItem returns an index into
                                                // PlayerCharacter.EQUIP_MESSAGES; the lists are not
                                                // rebuilt here.
                                                messageText = PlayerCharacter.EQUIP_MESSAGES[Game.players[0].equipItem(selectedItem)];
                                                messageShown = true;
                                                subMenuState = 1;
                                                break;
                                            case 2:
                                                itemActionState = 4;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    return;
                                }
                                break;
                            case 2: {
                                // In detail view left/right browse through count entries with
                                // wraparound: with count 7, left from 0 gives 6 and right from 6
                                // gives 0.
                                int count = mainCursor == 0 ? Game.players[0].bag.size() - itemIdLists[4].length : Game.players[0].equipped.size() + itemIdLists[4].length;
                                if (KeyInput.isPressed(4)) {
                                    itemCursor--;
                                    if (itemCursor == -1) {
                                        itemCursor = count - 1;
                                    }
                                    return;
                                }
                                if (KeyInput.isPressed(8)) {
                                    itemCursor++;
                                    if (itemCursor == count) {
                                        itemCursor = 0;
                                    }
                                    return;
                                }
                                if (KeyInput.isPressed(131072)) {
                                    subMenuState = 1;
                                    return;
                                }
                                break;
                            }
                            case 3:
                                // The chest opens only after paintInventory has filled
                                // openProgress to the bar width, so drawnItem is the last random
                                // pick.
                                if (openProgress == Game.progressImage.getWidth() && KeyInput.isPressed(327680)) {
                                    openProgress = 0;
                                    // The chest's getParam text is parsed as a number and given to
                                    // the drawn item through setSpecial; a non-numeric value makes
                                    // Integer.parseInt throw NumberFormatException.
                                    drawnItem.setSpecial(Integer.parseInt(selectedItem.getParam()));
                                    // The drawn item is added first and then one chest is
                                    // discarded; rebuilding the lists resets menuState, which the
                                    // next lines restore.
                                    Game.players[0].addToEquipped(drawnItem, false);
                                    Game.players[0].discardItem(selectedItem, 1);
                                    buildItemLists();
                                    menuState = 1;
                                    subMenuState = 1;
                                    return;
                                }
                                break;
                            case 4:
                                if (KeyInput.isPressed(327680)) {
                                    // Kind 1 items are removed from the bag with discardItem,
                                    // others through consumeEquipped; either call returning false
                                    // shows the message instead.
                                    if (selectedItem.getKind() == 1) {
                                        if (Game.players[0].discardItem(selectedItem, 1)) {
                                            subMenuState = 1;
                                        } else {
                                            messageText = "\u4e0d\u80fd\u4e22\u5f03\u5df2\u88c5\u5907\u7684\u7269\u54c1!";
                                            messageShown = true;
                                            subMenuState = 1;
                                        }
                                    } else if (Game.players[0].consumeEquipped(selectedItem, 1)) {
                                        subMenuState = 1;
                                    } else {
                                        messageText = "\u4e0d\u80fd\u4e22\u5f03\u5df2\u88c5\u5907\u7684\u7269\u54c1!";
                                        messageShown = true;
                                        subMenuState = 1;
                                    }
                                    // Lists are rebuilt whether or not the discard succeeded, and
                                    // menuState is set back to 1 because buildItemLists resets it.
                                    buildItemLists();
                                    menuState = 1;
                                    return;
                                }
                                if (KeyInput.isPressed(131072)) {
                                    subMenuState = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /** 地图界面的输入处理。 */
    public static final void updateMap() {
        if (messageShown) {
            if (KeyInput.isPressed(131072) || KeyInput.isPressed(327680)) {
                messageShown = false;
                messageText = "";
            }
            return;
        }
        // The map has only state 0; other values ignore all input.
        switch (mapState) {
            case 0:
                // Pressing key 2 skips every other key in the same update.
                if (!KeyInput.isPressed(2)) {
                    // Key 327680 is consumed with no effect so it cannot fall through to the tab
                    // keys.
                    if (KeyInput.isPressed(327680)) {
                        return;
                    }
                    if (KeyInput.isPressed(131072)) {
                        Game.setState(Game.lastState);
                        return;
                    }
                    // Keys 4/32 and 8/128 switch to frames 5 and 7, the neighbouring tabs.
                    if (KeyInput.isPressed(4) || KeyInput.isPressed(32)) {
                        setFrame(5);
                        return;
                    }
                    if (KeyInput.isPressed(8) || KeyInput.isPressed(128)) {
                        setFrame(7);
                    }
                }
                break;
            default:
                break;
        }
    }

    /** 关闭统计信息页。 */
    private static void updateMessageDismiss() {
        // Either close key returns to the settings list and drops the statistics text.
        if (KeyInput.isPressed(131072) || KeyInput.isPressed(327680)) {
            settingsSubState = 0;
            clearInfoText();
        }
    }

    /** 援护技能界面的输入处理（开启/关闭援护技能，消耗或返还潜力值）。 */
    public static final void updateSkills() {
        if (messageShown) {
            if (KeyInput.isPressed(131072) || KeyInput.isPressed(327680)) {
                messageShown = false;
                messageText = "";
            }
            return;
        }
        switch (skillMenuState) {
            case 0:
                // Entering the grid starts at skill 0 and resets playerAnimState.
                if (KeyInput.isPressed(2) || KeyInput.isPressed(327680)) {
                    skillMenuState = 1;
                    skillSubMode = 0;
                    playerAnimState = new short[2];
                    skillIndex = 0;
                    return;
                }
                if (KeyInput.isPressed(131072)) {
                    Game.setState(Game.lastState);
                    return;
                }
                if (KeyInput.isPressed(4) || KeyInput.isPressed(32)) {
                    setFrame(4);
                    return;
                }
                if (KeyInput.isPressed(8) || KeyInput.isPressed(128)) {
                    setFrame(24);
                    return;
                }
                break;
            case 1:
                switch (skillSubMode) {
                    case 0:
                        // Tab keys work only while the grid has focus, not inside the popup.
                        if (KeyInput.isPressed(32)) {
                            setFrame(4);
                            return;
                        }
                        if (KeyInput.isPressed(128)) {
                            setFrame(24);
                            return;
                        }
                        if (KeyInput.isPressed(4)) {
                            // Left and right clamp to 0..21 rather than wrapping, and each move
                            // restarts the preview animation.
                            skillIndex = skillIndex > 0 ? --skillIndex : skillIndex;
                            helperAnimState = new short[2];
                            return;
                        }
                        if (KeyInput.isPressed(8)) {
                            skillIndex = skillIndex < 21 ? ++skillIndex : skillIndex;
                            helperAnimState = new short[2];
                            return;
                        }
                        if (KeyInput.isPressed(2)) {
                            // Down adds a row of 8 only when the result stays below 22: 13 becomes
                            // 21, but 14 stays because 22 is out of range.
                            if (skillIndex + 8 < 22) {
                                skillIndex += 8;
                            }
                            return;
                        }
                        if (KeyInput.isPressed(327680)) {
                            skillSubMode = 1;
                            skillDetailState = 0;
                            skillDetailIdx = 0;
                            return;
                        }
                        if (KeyInput.isPressed(131072)) {
                            skillMenuState = 0;
                            skillIndex = -1;
                            return;
                        }
                        // Indices below 6 leave the grid; others move up 8 and clamp at 0, so 6
                        // and 7 both land on 0.
                        if (KeyInput.isPressed(1)) {
                            if (skillIndex < 6) {
                                skillMenuState = 0;
                                skillIndex = -1;
                            } else {
                                skillIndex -= 8;
                                if (skillIndex < 0) {
                                    skillIndex = 0;
                                }
                            }
                            return;
                        }
                        break;
                    case 1:
                        switch (skillDetailState) {
                            case 0:
                                if (KeyInput.isPressed(1)) {
                                    skillDetailIdx--;
                                    if (skillDetailIdx == -1) {
                                        skillDetailIdx = 2;
                                    }
                                    return;
                                }
                                if (KeyInput.isPressed(2)) {
                                    skillDetailIdx++;
                                    if (skillDetailIdx == 3) {
                                        skillDetailIdx = 0;
                                    }
                                    return;
                                }
                                if (KeyInput.isPressed(131072)) {
                                    skillSubMode = 0;
                                    return;
                                }
                                if (KeyInput.isPressed(327680)) {
                                    // The chosen entry maps to 1 (details), 2 (enable) or 3
                                    // (disable).
                                    skillDetailState = (byte) (1 + skillDetailIdx);
                                    return;
                                }
                                break;
                            case 1:
                                // In details, left and right browse every helper skill with
                                // wraparound between 0 and 21.
                                if (KeyInput.isPressed(4)) {
                                    skillIndex--;
                                    if (skillIndex == -1) {
                                        skillIndex = 21;
                                    }
                                    return;
                                }
                                if (KeyInput.isPressed(8)) {
                                    skillIndex++;
                                    if (skillIndex == 22) {
                                        skillIndex = 0;
                                    }
                                    return;
                                }
                                if (KeyInput.isPressed(131072)) {
                                    skillSubMode = 0;
                                    return;
                                }
                                break;
                            case 2:
                                // States 2 and 3 run on the next update with no key check, once,
                                // because they end by setting skillSubMode to 0.
                                if (Game.player.mount == null) {
                                    messageText = "\u4f60\u5c1a\u65e0\u63f4\u62a4!";
                                } else if (Game.player.mount.buffActive[skillIndex]) {
                                    messageText = "\u8be5\u6280\u80fd\u5df2\u7ecf\u5f00\u542f,\u4e0d\u7528\u91cd\u590d\u5f00\u542f!";
                                } else if (Game.player.stats[33] >= DataTables.helperSkillData[40 + skillIndex][6]) {
                                    Game.player.mount.applyBuff(skillIndex);
                                    Game.player.stats[33] -= DataTables.helperSkillData[40 + skillIndex][6];
                                    messageText = "\u6280\u80fd\u5f00\u542f\u6210\u529f!";
                                } else {
                                    messageText = "\u6f5c\u529b\u503c\u4e0d\u8db3,\u4e0d\u80fd\u5f00\u542f\u8be5\u6280\u80fd!";
                                }
                                messageShown = true;
                                skillSubMode = 0;
                                return;
                            case 3:
                                // Disabling refunds the same column-6 cost; success shows no
                                // message, only failures do.
                                if (Game.player.mount == null) {
                                    messageText = "\u5f53\u524d\u573a\u6240\u65e0\u6cd5\u4f7f\u7528!";
                                    messageShown = true;
                                } else if (!Game.player.mount.buffActive[skillIndex]) {
                                    messageText = "\u8be5\u6280\u80fd\u5c1a\u672a\u5f00\u542f,\u4e0d\u7528\u5173\u95ed!";
                                    messageShown = true;
                                } else {
                                    Game.player.mount.removeBuff((int) skillIndex);
                                    Game.player.stats[33] += DataTables.helperSkillData[40 + skillIndex][6];
                                }
                                skillSubMode = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /** 技能升级界面的输入处理（详情、升级、洗点、学习）。 */
    public static final void updateSkillUpgrade() {
        // Unlike most screens, closing the message here leaves messageText unchanged.
        if (messageShown) {
            if (KeyInput.isPressed(131072) || KeyInput.isPressed(327680)) {
                messageShown = false;
            }
            return;
        }
        switch (skillState) {
            case 0:
                // Entering the list starts on skill 0.
                if (KeyInput.isPressed(327680) || KeyInput.isPressed(2)) {
                    skillState = 1;
                    cursorSkill = 0;
                    return;
                }
                if (KeyInput.isPressed(131072)) {
                    Game.setState(Game.lastState);
                    return;
                }
                // Keys 4/32 and 8/128 switch to frames 2 and 5.
                if (KeyInput.isPressed(4) || KeyInput.isPressed(32)) {
                    setFrame(2);
                    return;
                }
                if (KeyInput.isPressed(8) || KeyInput.isPressed(128)) {
                    setFrame(5);
                    return;
                }
                break;
            case 1:
                switch (skillSubState) {
                    case 0:
                        if (KeyInput.isPressed(32)) {
                            setFrame(2);
                            return;
                        }
                        if (KeyInput.isPressed(128)) {
                            setFrame(5);
                            return;
                        }
                        if (KeyInput.isPressed(327680)) {
                            // A skill with level 0 that is not enabled opens no popup.
                            if (Game.players[0].skills[cursorSkill].level == 0 && !Game.players[0].skills[cursorSkill].enabled) {
                                break;
                            }
                            skillSubState = 1;
                            skillStep = 0;
                            skillActionCursor = 0;
                            break;
                        }
                        if (KeyInput.isPressed(1)) {
                            // Moving up from skill 0 leaves cursorSkill at -1 and returns focus to
                            // the tab row.
                            if (--cursorSkill == -1) {
                                skillState = 0;
                            }
                            break;
                        }
                        if (KeyInput.isPressed(2)) {
                            // Down stops at the fourth skill (index 3).
                            cursorSkill = cursorSkill < 3 ? ++cursorSkill : cursorSkill;
                            break;
                        }
                        if (KeyInput.isPressed(131072)) {
                            skillState = 0;
                            cursorSkill = -1;
                        }
                        break;
                    case 1:
                        switch (skillStep) {
                            case 0:
                                if (KeyInput.isPressed(1)) {
                                    // Moving the action cursor clamps it to 0..2 and restarts the
                                    // skill animation.
                                    skillActionCursor = skillActionCursor > 0 ? --skillActionCursor : skillActionCursor;
                                    skillAnimState = new short[2];
                                    break;
                                }
                                if (KeyInput.isPressed(2)) {
                                    skillActionCursor = skillActionCursor < 2 ? ++skillActionCursor : skillActionCursor;
                                    skillAnimState = new short[2];
                                    break;
                                }
                                if (KeyInput.isPressed(327680)) {
                                    switch (skillActionCursor) {
                                        case 0:
                                            skillStep = 1;
                                            break;
                                        case 1:
                                            // upgrade() returns an index into SkillLevel.messages;
                                            // the popup closes after the message is set.
                                            messageText = SkillLevel.messages[Game.players[0].skills[cursorSkill].upgrade()];
                                            messageShown = true;
                                            skillSubState = 0;
                                            break;
                                        case 2:
                                            // Refund is refused at level 1 and only shows the
                                            // message; other levels go to the confirmation step 3.
                                            if (Game.players[0].skills[cursorSkill].level == 1) {
                                                messageText = "\u5f53\u524d\u7b49\u7ea7\u4e3a1,\u4e0d\u80fd\u6d17\u70b9!";
                                                messageShown = true;
                                                skillSubState = 0;
                                                break;
                                            }
                                            skillStep = 3;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                if (KeyInput.isPressed(131072)) {
                                    skillSubState = 0;
                                }
                                break;
                            case 1:
                                if (KeyInput.isPressed(4)) {
                                    // In details, left and right move only to a neighbouring skill
                                    // that is enabled, within 0..3.
                                    if (cursorSkill > 0 && Game.players[0].skills[cursorSkill - 1].enabled) {
                                        cursorSkill--;
                                    }
                                    break;
                                }
                                if (KeyInput.isPressed(8)) {
                                    if (cursorSkill < 3 && Game.players[0].skills[cursorSkill + 1].enabled) {
                                        cursorSkill++;
                                    }
                                    break;
                                }
                                if (KeyInput.isPressed(131072)) {
                                    skillStep = 0;
                                }
                                break;
                            case 3:
                                if (KeyInput.isPressed(327680)) {
                                    // Refund is applied on confirm and the popup closes.
                                    Game.players[0].skills[cursorSkill].refund();
                                    skillSubState = 0;
                                    break;
                                }
                                if (KeyInput.isPressed(131072)) {
                                    skillSubState = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // State 1 returns here so it does not fall into the learn confirmation below.
                return;
            case 2:
                if (KeyInput.isPressed(327680)) {
                    // enable() reports success; both outcomes return to the list with a message.
                    if (Game.players[0].skills[cursorSkill].enable()) {
                        messageText = " \u5b66\u4e60\u6210\u529f,\u8be5\u6280\u80fd\u5df2\u5f00\u542f";
                    } else {
                        messageText = "\u4f60\u7684\u6280\u80fd\u70b9\u4e0d\u591f!";
                    }
                    skillState = 1;
                    messageShown = true;
                    return;
                }
                if (KeyInput.isPressed(131072)) {
                    skillState = 1;
                }
                break;
            default:
                break;
        }
    }

    /** 存档/读档界面的输入处理。 */
    public static final void updateSaveSlots() {
        if (messageShown) {
            if (KeyInput.isPressed(131072) || KeyInput.isPressed(327680)) {
                messageShown = false;
                messageText = "";
            }
            return;
        }
        // SaveSlots.defaultSlot is 1-based (1..3) and is refreshed before any key is handled, so
        // every slots[defaultSlot - 1] lookup below matches the highlighted slot.
        SaveSlots.defaultSlot = (byte) (dataSlot + 1);
        switch (storageState) {
            case 1:
                // Adding 2 modulo 3 steps back one slot with wraparound: 0 goes to 2.
                if (KeyInput.isPressed(1)) {
                    dataSlot += 2;
                    dataSlot %= 3;
                    return;
                }
                if (KeyInput.isPressed(2)) {
                    dataSlot++;
                    dataSlot %= 3;
                    return;
                }
                // Key 16 opens the delete confirmation only in mode 0 and only for an occupied
                // slot.
                if (KeyInput.isPressed(16)) {
                    if (storageMode == 0 && SaveSlots.slots[SaveSlots.defaultSlot - 1] != null) {
                        confirmText = "\u786e\u8ba4\u5220\u9664\u8be5\u5b58\u6863?";
                        confirmDelete = true;
                    }
                    return;
                }
                if (KeyInput.isPressed(327680)) {
                    if (storageMode == 0) {
                        // In mode 0 the confirm key deletes when the confirmation is open, starts
                        // a new game on an empty slot, and otherwise reports the slot as taken.
                        if (confirmDelete) {
                            SaveSlots.deleteSlot((int) SaveSlots.defaultSlot);
                            confirmText = null;
                            confirmDelete = false;
                        } else if (SaveSlots.slots[SaveSlots.defaultSlot - 1] == null) {
                            // A new game resets the menu, uses map 0, loads record 1 of the shared
                            // store, sets 50 ms per frame and switches to game state 15.
                            MenuScreen.resetToLast();
                            Game.mapIndex = 0;
                            SaveSlots.loadStore("RMS_SJL_PUB", 1);
                            Game.frameMillis = 50L;
                            Game.setState((byte) 15);
                        } else {
                            messageText = "\u6b64\u5b58\u6863\u5df2\u7ecf\u4f7f\u7528\uff01";
                            messageShown = true;
                        }
                    } else if (SaveSlots.slots[SaveSlots.defaultSlot - 1] == null) {
                        messageText = "\u5f53\u524d\u5b58\u6863\u4e3a\u7a7a\uff01";
                        messageShown = true;
                    } else {
                        // Loading reads the two slot-specific stores for defaultSlot, then record
                        // 1 of the shared store, and starts Game.mapIndex as it stands after those
                        // loads.
                        MenuScreen.resetToLast();
                        SaveSlots.loadStore("RMS_SJL_SEN", SaveSlots.defaultSlot);
                        SaveSlots.loadStore("RMS_SJL_ROL", SaveSlots.defaultSlot);
                        SaveSlots.loadStore("RMS_SJL_PUB", 1);
                        Game.startMap(Game.mapIndex);
                    }
                    return;
                }
                // Back first cancels an open delete confirmation; only without one does it leave
                // the screen.
                if (KeyInput.isPressed(131072)) {
                    if (storageMode == 0) {
                        if (confirmDelete) {
                            confirmText = null;
                            confirmDelete = false;
                        } else {
                            MenuScreen.resetToLast();
                        }
                        return;
                    }
                    MenuScreen.resetToLast();
                }
                break;
            default:
                break;
        }
    }

    /** 关卡结算界面的输入处理（金币或物品二选一领取）。 */
    private static void updateRewardScreen() {
        // Stages 0 and 3 are slide transitions advanced by paintRewardScreen; this method handles
        // only 1 (waiting for the result rows), 4 (choosing) and 5 (closing).
        switch (rewardStage) {
            case 1:
                if (rewardPending && KeyInput.isPressed(327680)) {
                    rewardStage = 3;
                    return;
                }
                break;
            case 4:
                // Left and right toggle confirmCursor between 0 and 1.
                if (KeyInput.isPressed(4) || KeyInput.isPressed(8)) {
                    confirmCursor++;
                    confirmCursor %= 2;
                    return;
                }
                if (KeyInput.isPressed(327680)) {
                    if (confirmCursor == 0) {
                        // Gold is paid through addMoney with a positive amount, which is the same
                        // credit path the shop uses.
                        messageText = new StringBuffer().append("\u4f60\u5df2\u83b7\u5f97").append(goldReward).append("\u91d1\u5e01").toString();
                        Game.players[0].addMoney((int) goldReward);
                        messageShown = true;
                    } else if (weaponId != -1) {
                        rewardItem = Actor2.create((short) 1, weaponId);
                        Game.players[0].addToBag(rewardItem, true);
                    } else if (armorId != -1) {
                        rewardItem = Actor2.create((short) 0, armorId);
                        Game.players[0].addToEquipped(rewardItem, true);
                    }
                    rewardStage = 5;
                    return;
                }
                break;
            case 5:
                // After gold, any key closes the message and leaves; after an item, the confirm
                // key leaves.
                if (messageShown) {
                    if (KeyInput.anyPressed()) {
                        messageShown = false;
                        messageText = "";
                        Game.setState(Game.lastState);
                    }
                    return;
                }
                if (KeyInput.isPressed(327680)) {
                    Game.setState(Game.lastState);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frame 0 switches to frame 1 on its first update, so frame 0 lasts a single tick.
     */
    public static final void goBack() {
        setFrame(1);
    }

    /** 人物属性界面的输入处理。 */
    public static final void handleMainInput() {
        // Keys 4/32 go to frame 7 and 8/128 to frame 2, so the tabs form a ring 1, 2, 4, 5, 24, 7.
        if (KeyInput.isPressed(4) || KeyInput.isPressed(32)) {
            setFrame(7);
            return;
        }
        if (KeyInput.isPressed(8) || KeyInput.isPressed(128)) {
            setFrame(2);
            return;
        }
        if (KeyInput.isPressed(131072)) {
            Game.setState(Game.lastState);
        }
    }

    /** 商店/仓库的交易方式选择。 */
    public static final void updateOptionSelect() {
        if (messageShown) {
            if (KeyInput.isPressed(131072) || KeyInput.isPressed(327680)) {
                messageShown = false;
                messageText = "";
            }
            return;
        }
        if (KeyInput.isPressed(1)) {
            optionState--;
            if (optionState == -1) {
                optionState = 1;
            }
            return;
        }
        if (KeyInput.isPressed(2)) {
            optionState++;
            if (optionState == 2) {
                optionState = 0;
            }
            return;
        }
        if (KeyInput.isPressed(327680)) {
            // tradeAction must be set before setFrame(14), because entering frame 14 builds the
            // trade lists from it; leaving frame 22 then resets optionMode without touching
            // tradeAction.
            tradeAction = optionState;
            // 仓库模式下对应“存入/取出”
            if (optionMode == 1) {
                tradeAction += 2;
            }
            setFrame(14);
            return;
        }
        if (KeyInput.isPressed(131072)) {
            Game.setState(Game.lastState);
        }
    }

    /** 商店/仓库界面的输入处理（买入、卖出、存入、取出）。 */
    public static final void updateShop() {
        if (messageShown) {
            if (KeyInput.isPressed(131072) || KeyInput.isPressed(327680)) {
                messageShown = false;
                messageText = "";
            }
            return;
        }
        // tradeMode 0 focuses the category bar, 1 the 24-cell item grid, 2 the quantity or confirm
        // popup.
        switch (tradeMode) {
            case 0:
                if (KeyInput.isPressed(2) || KeyInput.isPressed(327680)) {
                    tradeMode = 1;
                    tradeCursor = 0;
                    return;
                }
                if (KeyInput.isPressed(131072)) {
                    Game.setState(Game.lastState);
                    return;
                }
                if (KeyInput.isPressed(4)) {
                    // Adding 3 modulo 4 steps left with wraparound: 0 goes to 3.
                    tradeCategory += 3;
                    tradeCategory %= 4;
                    return;
                }
                if (KeyInput.isPressed(8)) {
                    tradeCategory++;
                    tradeCategory %= 4;
                    return;
                }
                break;
            case 1:
                // Changing category from the grid wraps over all six lists and returns focus to
                // the category bar.
                if (KeyInput.isPressed(32)) {
                    tradeCategory--;
                    if (tradeCategory == -1) {
                        tradeCategory = 5;
                    }
                    tradeMode = 0;
                    tradeCursor = -1;
                    return;
                }
                if (KeyInput.isPressed(128)) {
                    tradeCategory++;
                    if (tradeCategory == 6) {
                        tradeCategory = 0;
                    }
                    tradeMode = 0;
                    tradeCursor = -1;
                    return;
                }
                if (KeyInput.isPressed(4)) {
                    // Left clamps at 0 and turns back a page when crossing a page start, as in the
                    // inventory but with 24 cells.
                    tradeCursor = tradeCursor > 0 ? --tradeCursor : tradeCursor;
                    if (tradeCursor < pageIndex * 24 && pageIndex > 0) {
                        pageIndex--;
                    }
                    return;
                }
                if (KeyInput.isPressed(8)) {
                    // As in the inventory, the cursor stops only past the last item and on a
                    // page's last cell, so it can rest on empty cells.
                    tradeCursor = tradeCursor >= tradeItemLists[tradeCategory].length && tradeCursor % 24 == 23 ? tradeCursor : ++tradeCursor;
                    if (tradeCursor >= (pageIndex + 1) * 24) {
                        pageIndex++;
                    }
                    return;
                }
                if (KeyInput.isPressed(1)) {
                    if (tradeCursor < 8) {
                        tradeMode = 0;
                        tradeCursor = -1;
                    } else {
                        tradeCursor -= 8;
                        if (tradeCursor < pageIndex * 24 && pageIndex > 0) {
                            pageIndex--;
                        }
                    }
                    return;
                }
                if (KeyInput.isPressed(2)) {
                    // Down moves 8 cells when a later page has an item or the cursor is not on the
                    // bottom row: with 30 items, cursor 20 goes to 28 because 25 <= 30, and the
                    // page turns if pageIndex < pageCount.
                    int nextPage = tradeCursor / 24 + 1;
                    if (nextPage * 24 + 1 <= tradeItemLists[tradeCategory].length || tradeCursor % 24 < 16) {
                        tradeCursor += 8;
                    }
                    if (tradeCursor >= (pageIndex + 1) * 24 && pageIndex < pageCount) {
                        pageIndex++;
                    }
                    return;
                }
                if (KeyInput.isPressed(327680)) {
                    // Confirm needs a real cell and a tradeItem set by paintShop; the quantity
                    // popup starts at 1.
                    if (tradeCursor < tradeItemLists[tradeCategory].length && tradeItem != null) {
                        tradeMode = 2;
                        quantity = 1;
                    }
                    return;
                }
                if (KeyInput.isPressed(131072)) {
                    tradeMode = 0;
                    tradeCursor = -1;
                    return;
                }
                break;
            case 2:
                if (KeyInput.isPressed(327680)) {
                    switch (tradeAction) {
                        case 0: {
                            // priceRate is a percentage (buildTradeLists multiplies the table
                            // value by 10): a price of 50 at rate 120 costs 60 each.
                            int price = tradeItem.getPrice() * priceRate / 100;
                            // Gold equal to the total cost is enough: a price of 30 times
                            // quantity 2 needs 60.
                            if (Game.players[0].score >= price * quantity) {
                                // Consumables create a new instance per unit; quantity can only
                                // change for category 0, so for equipment the same tradeItem is
                                // added once.
                                for (int i = 0; i < quantity; i++) {
                                    if (tradeCategory == 0) {
                                        Game.players[0].addToBag(Actor2.create((short) 1, tradeItem.data[1]), false);
                                    } else {
                                        Game.players[0].addToEquipped(tradeItem, false);
                                    }
                                }
                                // addMoney with a negative amount deducts the price; a sale adds
                                // half of it.
                                Game.players[0].addMoney(-price * quantity);
                                messageText = tradeLabels[tradeAction] + "\u6210\u529f!";
                                messageShown = true;
                                tradeMode = 1;
                                break;
                            }
                            messageText = "\u5bf9\u4e0d\u8d77,\u4f60\u7684\u91d1\u5e01\u4e0d\u8db3!";
                            messageShown = true;
                            tradeMode = 1;
                            break;
                        }
                        case 1:
                            // data[2] is the stack count; fewer than quantity refuses the trade
                            // and keeps the popup open.
                            if (tradeItem.data[2] >= quantity) {
                                if (tradeCategory == 0) {
                                    Game.players[0].discardItem(tradeItem, quantity);
                                } else if (!Game.players[0].consumeEquipped(tradeItem, quantity)) {
                                    messageShown = true;
                                    messageText = "\u4e0d\u80fd\u51fa\u552e\u6b63\u5728\u4f7f\u7528\u7684\u88c5\u5907\uff01";
                                    return;
                                }
                                // Multiplication binds before the shift, so the payment is half of
                                // the total rounded down: price 45 times 3 is 135, paying 67.
                                Game.players[0].addMoney(tradeItem.getPrice() * quantity >> 1);
                                messageText = tradeLabels[tradeAction] + "\u6210\u529f!";
                                messageShown = true;
                                tradeMode = 1;
                                break;
                            }
                            messageText = "\u5bf9\u4e0d\u8d77,\u6570\u91cf\u4e0d\u8db3!";
                            messageShown = true;
                            break;
                        case 2:
                            if (tradeItem.data[2] >= quantity) {
                                // Deposited consumables go to MenuScreen as a new instance with
                                // the chosen count; equipment is registered as the same object
                                // after being removed from the player.
                                if (tradeCategory == 0) {
                                    Game.players[0].discardItem(tradeItem, quantity);
                                    MenuScreen.addToPending(Actor2.create((short) 1, tradeItem.data[1]), quantity);
                                } else {
                                    if (!Game.players[0].consumeEquipped(tradeItem, quantity)) {
                                        messageShown = true;
                                        messageText = "\u4e0d\u80fd\u5b58\u5165\u6b63\u5728\u4f7f\u7528\u7684\u88c5\u5907\uff01\uff01";
                                        return;
                                    }
                                    MenuScreen.registerEntry(tradeItem);
                                }
                                messageText = tradeLabels[tradeAction] + "\u6210\u529f!";
                                messageShown = true;
                                tradeMode = 1;
                                break;
                            }
                            messageText = "\u5bf9\u4e0d\u8d77,\u4f60\u7684\u88c5\u5907\u6570\u91cf\u4e0d\u8db3!";
                            messageShown = true;
                            break;
                        case 3:
                            if (tradeItem.data[2] >= quantity) {
                                if (tradeCategory == 0) {
                                    // Withdrawing consumables lowers the stored count and removes
                                    // the entry by its uid once the count reaches 0 or less; one
                                    // new instance is added to the bag quantity times.
                                    tradeItem.data[2] -= quantity;
                                    if (tradeItem.data[2] <= 0) {
                                        MenuScreen.pendingEntries.remove(String.valueOf(tradeItem.getUid()));
                                    }
                                    Actor2 item = Actor2.create((short) 1, tradeItem.data[1]);
                                    for (int i = 0; i < quantity; i++) {
                                        Game.players[0].addToBag(item, false);
                                    }
                                } else {
                                    // Withdrawn equipment is removed from MenuScreen by uid and
                                    // added to the equipped items; an insufficient count shows no
                                    // message.
                                    MenuScreen.entriesById.remove(String.valueOf(tradeItem.getUid()));
                                    Game.players[0].addToEquipped(tradeItem, false);
                                }
                                messageText = tradeLabels[tradeAction] + "\u6210\u529f!";
                                messageShown = true;
                                tradeMode = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    // Lists are rebuilt after every confirm so the grid reflects the new contents;
                    // paintShop guards cursors beyond the shorter list with its length check.
                    buildTradeLists();
                    return;
                }
                if (KeyInput.isPressed(131072)) {
                    tradeMode = 1;
                    return;
                }
                // Quantity changes only for consumables; it never drops below 1, is capped by the
                // stack count when not buying, and has no cap when buying because the gold check
                // happens on confirm.
                if (tradeCategory == 0 && KeyInput.isPressed(4)) {
                    quantity = quantity > 1 ? --quantity : quantity;
                    return;
                }
                if (tradeCategory == 0 && KeyInput.isPressed(8)) {
                    if (tradeAction != 0) {
                        quantity = quantity < tradeItem.data[2] ? ++quantity : quantity;
                        return;
                    }
                    quantity++;
                }
                break;
            default:
                break;
        }
    }

    /** 设置界面的输入处理。 */
    public static final void updateSettings() {
        // Closing the message leaves messageText unchanged, as in the skill upgrade screen.
        if (messageShown) {
            if (KeyInput.isPressed(131072) || KeyInput.isPressed(327680)) {
                messageShown = false;
            }
            return;
        }
        switch (settingsState) {
            case 0:
                // Entering the options list starts on entry 0.
                if (KeyInput.isPressed(327680) || KeyInput.isPressed(2)) {
                    settingsState = 1;
                    settingsSubState = 0;
                    settingsCursor = 0;
                    return;
                }
                if (KeyInput.isPressed(131072)) {
                    Game.setState(Game.lastState);
                    return;
                }
                // Keys 4/32 and 8/128 switch to frames 24 and 1.
                if (KeyInput.isPressed(4) || KeyInput.isPressed(32)) {
                    setFrame(24);
                    return;
                }
                if (KeyInput.isPressed(8) || KeyInput.isPressed(128)) {
                    setFrame(1);
                    return;
                }
                break;
            case 1:
                switch (settingsSubState) {
                    case 0:
                        if (KeyInput.isPressed(32)) {
                            setFrame(24);
                            return;
                        }
                        if (KeyInput.isPressed(128)) {
                            setFrame(1);
                            return;
                        }
                        if (KeyInput.isPressed(1)) {
                            // Up from entry 0 leaves the cursor at -1 and returns focus to the tab
                            // row.
                            settingsCursor--;
                            if (settingsCursor == -1) {
                                settingsState = 0;
                            }
                            return;
                        }
                        if (KeyInput.isPressed(2)) {
                            // Down stops at the last entry, index settingsItemIds.length - 1.
                            settingsCursor = settingsCursor < settingsItemIds.length - 1 ? ++settingsCursor : settingsCursor;
                            return;
                        }
                        if (KeyInput.isPressed(8)) {
                            // Entries 2 and 3, and 4 and 5, share a row; right moves only from the
                            // left one of each pair, left only from the right one.
                            if (settingsCursor == 2 || settingsCursor == 4) {
                                settingsCursor++;
                            }
                            return;
                        }
                        if (KeyInput.isPressed(4)) {
                            if (settingsCursor == 3 || settingsCursor == 5) {
                                settingsCursor--;
                            }
                            return;
                        }
                        if (KeyInput.isPressed(327680)) {
                            // Entry 0 opens the statistics page (6), 1 the achievement list (5), 2
                            // or 3 the combo popup (3), 4 or 5 the Monster2.aggressive popup (2),
                            // and 6 the return-to-menu popup (4).
                            switch (settingsCursor) {
                                case 0:
                                    settingsSubState = 6;
                                    buildStatsText();
                                    break;
                                case 1:
                                    settingsSubState = 5;
                                    clearInfoBuffer();
                                    break;
                                case 2:
                                case 3:
                                    settingsSubState = 3;
                                    break;
                                case 4:
                                case 5:
                                    settingsSubState = 2;
                                    break;
                                case 6:
                                    settingsSubState = 4;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (KeyInput.isPressed(131072)) {
                            settingsState = 0;
                            settingsCursor = -1;
                            return;
                        }
                        break;
                    case 1:
                        // Sub-state 1 consumes the confirm key without acting; only back leaves
                        // it.
                        if (KeyInput.isPressed(327680)) {
                            return;
                        }
                        if (KeyInput.isPressed(131072)) {
                            settingsSubState = 0;
                            return;
                        }
                        break;
                    case 2:
                        if (KeyInput.isPressed(327680)) {
                            // Which flag value is applied depends on the entry the popup was
                            // opened from; turning aggression off also sets mode 1 on the player's
                            // mount when there is one.
                            if (settingsCursor == 4) {
                                Monster2.aggressive = true;
                                settingsSubState = 0;
                            } else if (settingsCursor == 5) {
                                Monster2.aggressive = false;
                                if (Game.player.mount != null) {
                                    Game.player.mount.setMode((short) 1);
                                }
                                settingsSubState = 0;
                            }
                            return;
                        }
                        if (KeyInput.isPressed(131072)) {
                            settingsSubState = 0;
                            return;
                        }
                        break;
                    case 3:
                        if (KeyInput.isPressed(327680)) {
                            // Entry 2 enables Game.comboEnabled and entry 3 disables it.
                            if (settingsCursor == 2) {
                                Game.comboEnabled = true;
                                settingsSubState = 0;
                            } else if (settingsCursor == 3) {
                                Game.comboEnabled = false;
                                settingsSubState = 0;
                            }
                            return;
                        }
                        if (KeyInput.isPressed(131072)) {
                            settingsSubState = 0;
                            return;
                        }
                        break;
                    case 4:
                        if (KeyInput.isPressed(327680)) {
                            // Game.exitToMenu runs before the state is switched to 2.
                            Game.exitToMenu();
                            Game.setState((byte) 2);
                            return;
                        }
                        if (KeyInput.isPressed(131072)) {
                            settingsSubState = 0;
                        }
                        break;
                    case 5:
                        updateScrollInput();
                        return;
                    case 6:
                        updateMessageDismiss();
                        return;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /** 按当前帧 id 分发输入处理。 */
    public static final void updateFrame() {
        // Ids 16, 25, 28 and 50 are registered in frameIds but have no handler here, so updating
        // them does nothing.
        switch (frameId) {
            case 0:
                goBack();
                return;
            case 1:
                handleMainInput();
                return;
            case 2:
                updateInventory();
                return;
            case 4:
                updateSkillUpgrade();
                return;
            case 5:
                updateSkills();
                return;
            case 7:
                updateSettings();
                return;
            case 14:
                updateShop();
                return;
            case 17:
                updateRewardScreen();
                return;
            case 22:
                updateOptionSelect();
                return;
            case 24:
                updateMap();
                return;
            case 27:
                updateSaveSlots();
                return;
            case 29:
                updateDeath();
                return;
            case 60:
                updateRewardRoll();
                break;
            default:
                break;
        }
    }

    /**
     * 绘制成就奖励提示。
     *
     * @param g —— Graphics
     */
    public static final void paintOverlay(Graphics g) {
        // Queued rewards are started from the paint pass, so a prompt can start only while the
        // overlay is being drawn.
        dispatchQueued();
        if (rewardIndex < 0) {
            return;
        }
        // The popup is drawn only once overlay 4 is missing or its lifetime is 0.
        if (Effect.overlays[4] == null || Effect.overlays[4].lifetime == 0) {
            // The first pass after the overlay ends draws layout 25 at y -100, clears rewardShown
            // so the prompt can be dismissed, shakes the screen and returns; later passes draw the
            // popup in place.
            if (rewardShown) {
                drawFrameAt(g, 25, 0, -100);
                rewardShown = false;
                Game.shake(5, 400);
                return;
            }
            drawFrame(g, 25);
            // Title and description of the achievement in rewardIndex fill items 3 and 4 of layout
            // 25.
            UiManager.drawMenuItem(g, Achievement.getTitle(rewardIndex), 25, 3, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
            UiManager.drawMenuItem(g, "\u83b7\u5f97\u5956\u52b1:&" + Achievement.getDescription(rewardIndex), 25, 4, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
        }
    }

    /**
     * 绘制死亡回城提示。
     *
     * @param g —— Graphics
     */
    public static final void paintDeath(Graphics g) {
        // Draws the prompt only; the penalty and transport happen in updateDeath.
        drawFrame(g, 25);
        UiManager.drawMenuItem(g, "\u6b7b\u4ea1\u56de\u57ce", 25, 3, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
        UiManager.drawMenuItem(g, "\u60a8\u5df2\u7ecf\u8d1f\u4f24,\u73b0\u8fd4\u56de\u4f4f\u5bbf\u9152\u9986\u3002 &\u7ecf\u9a8c-10% &\u91d1\u94b1-10%", 25, 4, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
    }

    /**
     * 绘制抽奖动画：进度条走满前随机切换候选奖励。
     *
     * @param g —— Graphics
     */
    private static void paintRewardRoll(Graphics g) {
        // Each paint until the bar is full adds one pixel and picks a new random candidate, so the
        // item shown when the bar fills is the one updateRewardRoll grants.
        if (rewardTicks < Game.progressImage.getWidth()) {
            rewardTicks++;
            currentItem = rewardPool[Collision.random(rewardPool.length)];
        }
        drawFrame(g, 19);
        UiManager.drawMenuItem(g, rewardTicks < Game.progressImage.getWidth() ? "\u8bf7\u7b49\u5f85" : "\u4f60\u5df2\u83b7\u5f97" + currentItem.getName(), 19, 2, 0, 62203, -1, 0);
        HudRenderer.drawIcon(g, 19, 3, currentItem.getIcon());
        short[] sXY = UiManager.getBounds(19, 4);
        // The progress bar is the left rewardTicks pixels of Game.progressImage, drawn at layout
        // 19 item 4.
        g.drawRegion(Game.progressImage, 0, 0, rewardTicks, Game.progressImage.getHeight(), 0, sXY[0] - UiManager.offsetX, sXY[1] - UiManager.offsetY, 0);
        UiManager.drawMenuItem(g, currentItem.getName(), 19, 5, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
    }

    /**
     * 绘制成就列表。
     *
     * @param g —— Graphics
     */
    private static void paintAchievements(Graphics g) {
        drawFrame(g, 6);
        // The fill bar shows scrollOffset against 12, the highest offset updateScrollInput allows.
        HudRenderer.drawFillBar(g, 6, 21, scrollOffset, 12);
        HudRenderer.drawLabelAt(g, Game.players[0].score, 2, 73, true);
        UiManager.drawCursor(g, 6, 12 + cursorRow);
        // Items 15..17 of layout 6 show the titles of entries scrollOffset to scrollOffset + 2.
        for (int i = 0; i < 3; i++) {
            infoText = Achievement.getTitle((byte) (i + scrollOffset));
            short[] xywh = UiManager.getBounds(6, 15 + i);
            TextBox.draw(g, infoText, -1, xywh[0] - UiManager.offsetX, xywh[1] - UiManager.offsetY, xywh[2], xywh[3], Graphics.TOP | Graphics.LEFT, 62203, -1);
        }
        infoText = null;
        // The title and description of the highlighted entry fill items 18 and 19.
        infoText = Achievement.getTitle((byte) (cursorRow + scrollOffset));
        UiManager.drawMenuItem(g, infoText, 6, 18, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
        infoText = null;
        infoText = Achievement.getDescription((byte) (cursorRow + scrollOffset));
        UiManager.drawMenuItem(g, infoText, 6, 19, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
    }

    /**
     * 绘制背包界面。
     *
     * @param g —— Graphics
     */
    public static final void paintInventory(Graphics g) {
        // Layout 2 is the inventory and layout 0 the shared tab bar, with tab item 3 highlighted.
        drawFrame(g, 2);
        drawFrame(g, 0);
        UiManager.drawCursor(g, 0, 3);
        // The stats comparison is marked not applicable unless the category is equipment, the
        // cursor is on an equipment entry (index below equipped.size()) and the selected item has
        // data[0] == 0; a worn item (data[6] == 1) is also flagged.
        boolean isInvalid = mainCursor != 1 || itemCursor == -1 || itemCursor >= Game.players[0].equipped.size() || selectedItem == null || selectedItem.data[0] != 0;
        boolean isEquiped = selectedItem != null && selectedItem.data[6] == 1;
        HudRenderer.drawStatsPanel(g, selectedItem, 2, 39, isInvalid | isEquiped);
        HudRenderer.drawLabelAt(g, Game.players[0].score, 2, 73, true);
        // Items 51..55 show stats[22..26], the same five values sortItemIds matches against
        // equipment ids.
        HudRenderer.drawItemSlot(g, 2, 51, Game.players[0].stats[22]);
        HudRenderer.drawItemSlot(g, 2, 52, Game.players[0].stats[23]);
        HudRenderer.drawItemSlot(g, 2, 53, Game.players[0].stats[24]);
        HudRenderer.drawItemSlot(g, 2, 54, Game.players[0].stats[25]);
        HudRenderer.drawItemSlot(g, 2, 55, Game.players[0].stats[26]);
        // Without category focus the list area gets a filled rectangle and selectedItem is
        // cleared.
        if (menuState == 0) {
            short[] coord = UiManager.getBounds(2, 8);
            Collision.fillRect(g, coord[0] - UiManager.offsetX, coord[1] - UiManager.offsetY + 3, 172, 85, -1728053248);
            selectedItem = null;
        } else {
            UiManager.drawCursor(g, 2, 16 + mainCursor);
            // The item cursor uses the page-relative cell 20 + itemCursor % 16.
            if (itemCursor != -1) {
                UiManager.drawCursor(g, 2, 20 + itemCursor % 16);
            }
            if (mainCursor == 1) {
                // Page count rounds up: 17 entries make 2 pages, 16 make 1.
                pageCount = (itemIdLists[1].length + itemIdLists[4].length) % 16 == 0 ? (itemIdLists[1].length + itemIdLists[4].length) / 16 : (itemIdLists[1].length + itemIdLists[4].length) / 16 + 1;
                if (pageCount > 1) {
                    HudRenderer.drawFillBar(g, 2, 75, pageIndex, pageCount);
                }
                // Equipment on the current page is looked up by its id string; data[7] != 0 adds a
                // coloured background and data[6] == 1 adds the worn mark at the cell's
                // bottom-right corner.
                for (int i = pageIndex * 16; i < itemIdLists[1].length && i < (pageIndex + 1) * 16; i++) {
                    Actor2 item = (Actor2) Game.players[0].equipped.get(new StringBuffer().append("").append(itemIdLists[1][i]).toString());
                    if (item.data[7] != 0) {
                        short[] xy = UiManager.getBounds(2, 56 + i % 16);
                        g.setColor(16764536);
                        g.fillRect(xy[0] - UiManager.offsetX, xy[1] - UiManager.offsetY, xy[2], xy[3]);
                    }
                    HudRenderer.drawIcon(g, 2, 56 + i % 16, item.getIcon());
                    if (item.data[6] == 1) {
                        short[] xy = UiManager.getBounds(2, 56 + i % 16);
                        g.drawImage(Game.equippedMark, xy[0] + xy[2] - UiManager.offsetX, xy[1] + xy[3] - UiManager.offsetY, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    if (itemCursor == i) {
                        // selectedItem is assigned only here in paint, and updateInventory's
                        // action code uses it, so the item under the cursor is known only after a
                        // paint.
                        selectedItem = item;
                        int color = 62203;
                        if (selectedItem.getKind() == 0 && selectedItem.data[7] != 0) {
                            color = 16764536;
                        }
                        if (subMenuState != 2 || itemActionState != 2) {
                            UiManager.drawMenuItem(g, item.describe(false), 2, 72, Graphics.TOP | Graphics.LEFT, color, -1, 0);
                        }
                    }
                }
                // Bag items of list 4 follow the equipment at absolute index itemIdLists[1].length
                // + i: with 14 equipment entries, extras 0 and 1 sit in cells 14 and 15 of page 0
                // and extra 2 in cell 0 of page 1.
                for (int i = 0; i < itemIdLists[4].length; i++) {
                    if (itemIdLists[1].length + i >= pageIndex * 16 && itemIdLists[1].length + i < (pageIndex + 1) * 16) {
                        Actor2 item = (Actor2) Game.players[0].bag.get(new StringBuffer().append("").append(itemIdLists[4][i]).toString());
                        HudRenderer.drawIcon(g, 2, 56 + (itemIdLists[1].length + i) % 16, item.getIcon());
                        if (itemCursor == itemIdLists[1].length + i) {
                            selectedItem = item;
                            UiManager.drawMenuItem(g, item.describe(false), 2, 72, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
                        }
                    }
                }
            } else {
                pageCount = itemIdLists[mainCursor].length % 16 == 0 ? itemIdLists[mainCursor].length / 16 : itemIdLists[mainCursor].length / 16 + 1;
                if (pageCount > 1) {
                    HudRenderer.drawFillBar(g, 2, 75, pageIndex, pageCount);
                }
                // Other categories take one bag list and show each item's stack count data[2] in
                // its cell.
                for (int i = pageIndex * 16; i < itemIdLists[mainCursor].length && i < (pageIndex + 1) * 16; i++) {
                    Actor2 item = (Actor2) Game.players[0].bag.get(new StringBuffer().append("").append(itemIdLists[mainCursor][i]).toString());
                    int slot = 56 + i % 16;
                    HudRenderer.drawIcon(g, 2, slot, item.getIcon());
                    HudRenderer.drawTextAt(g, new StringBuffer().append(item.data[2]).append("").toString(), 2, slot);
                    if (itemCursor == i) {
                        selectedItem = item;
                        if (itemActionState != 2) {
                            UiManager.drawMenuItem(g, item.describe(false), 2, 72, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
                        }
                    }
                }
            }
            // The action popup is anchored to the cell after the cursor cell; chests (kind 1,
            // category 2) use section 20, other items section 9 in category 0 and section 8
            // otherwise.
            if (subMenuState == 2) {
                switch (itemActionState) {
                    case 0:
                        if (selectedItem.getKind() == 1 && selectedItem.getCategory() == 2) {
                            drawElementAt(g, 20, 2, 56 + itemCursor % 16 + 1);
                            UiManager.drawCursorAt(g, 20, 2 + itemActionCursor, 2, 56 + itemCursor % 16 + 1);
                            break;
                        }
                        drawElementAt(g, mainCursor == 0 ? 9 : 8, 2, 56 + itemCursor % 16 + 1);
                        UiManager.drawCursorAt(g, mainCursor == 0 ? 9 : 8, (mainCursor == 0 ? 2 : 2) + itemActionCursor, 2, 56 + itemCursor % 16 + 1);
                        break;
                    case 2: {
                        drawFrame(g, 21);
                        HudRenderer.drawIcon(g, 21, 3, selectedItem.getIcon());
                        int color = 62203;
                        if (selectedItem.getKind() == 0 && selectedItem.data[7] != 0) {
                            color = 16764536;
                        }
                        StringBuffer desc = new StringBuffer();
                        desc.append(selectedItem.getName());
                        HudRenderer.drawScrollingText(g, desc.toString(), 21, 4, color, -1);
                        UiManager.drawMenuItem(g, selectedItem.describe(true), 21, 5, Graphics.TOP | Graphics.LEFT, color, -1, 0);
                        break;
                    }
                    case 3: {
                        // The chest's parameter selects the pool level; until the bar is full each
                        // paint builds a pool and picks a random item, and the last pick stays in
                        // drawnItem for updateInventory to grant.
                        int level = Integer.parseInt(selectedItem.getParam());
                        if (openProgress < Game.progressImage.getWidth()) {
                            openProgress++;
                            Actor2[] items;
                            drawnItem = (items = Actor2.createPool((byte) level))[Collision.random(items.length)];
                        }
                        drawFrame(g, 19);
                        UiManager.drawMenuItem(g, openProgress < Game.progressImage.getWidth() ? "\u6b63\u5728\u5f00\u542f" + selectedItem.getName() : "\u4f60\u5df2\u83b7\u5f97", 19, 2, 0, 62203, -1, 0);
                        HudRenderer.drawIcon(g, 19, 3, drawnItem.getIcon());
                        short[] sXY = UiManager.getBounds(19, 4);
                        g.drawRegion(Game.progressImage, 0, 0, openProgress, Game.progressImage.getHeight(), 0, sXY[0] - UiManager.offsetX, sXY[1] - UiManager.offsetY, 0);
                        UiManager.drawMenuItem(g, drawnItem.getName(), 19, 5, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
                        break;
                    }
                    case 4:
                        drawFrame(g, 29);
                        UiManager.drawMenuItem(g, "\u662f\u5426\u786e\u8ba4\u4e22\u5f03\u8be5\u7269\u54c1?", 29, 4, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
                        break;
                    default:
                        break;
                }
            }
        }
        // The chain indicator marks the focused element: the tab, the category, or the item cell.
        if (menuState == 0) {
            HudRenderer.drawChain(g, 0, 3);
        } else if (subMenuState == 0 && mainCursor != -1) {
            HudRenderer.drawChain(g, 2, 16 + mainCursor);
        } else if (subMenuState == 1) {
            HudRenderer.drawChain(g, 2, 20 + itemCursor % 16);
        }
        if (messageShown) {
            HudRenderer.drawMessageBar(g, messageText);
        }
    }

    /**
     * 绘制地图界面。
     *
     * @param g —— Graphics
     */
    public static final void paintMap(Graphics g) {
        drawFrame(g, 24);
        drawFrame(g, 0);
        UiManager.drawCursor(g, 0, 6);
        // The map image is drawn centred on the point loadMapImage stored.
        g.drawImage(mapImage, mapX, mapY, Graphics.HCENTER | Graphics.VCENTER);
        HudRenderer.drawLabelAt(g, Game.players[0].score, 24, 7, true);
        // Overlay 7 holds the marker created in loadMapImage; it is absent for maps without a
        // marker.
        if (Effect.overlays[7] != null) {
            Effect.overlays[7].renderFrame(g);
        }
        switch (mapState) {
            case 0:
                HudRenderer.drawChain(g, 0, 6);
                break;
            default:
                break;
        }
    }

    /**
     * 绘制统计信息弹窗。
     *
     * @param g —— Graphics
     */
    private static void paintStatsText(Graphics g) {
        drawFrame(g, 29);
        UiManager.drawMenuItem(g, infoText, 29, 4, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
    }

    /**
     * 绘制援护技能界面。
     *
     * @param g —— Graphics
     */
    public static final void paintSkills(Graphics g) {
        drawFrame(g, 5);
        drawFrame(g, 0);
        UiManager.drawCursor(g, 0, 5);
        HudRenderer.drawLabelAt(g, Game.players[0].score, 5, 71, true);
        if (skillMenuState == 0) {
            HudRenderer.drawChain(g, 0, 5);
        }
        // The cursor uses item 17 + skillIndex, the same item as the skill's icon.
        UiManager.drawCursor(g, 5, 17 + skillIndex);
        for (int i = 0; i < 22; i++) {
            HudRenderer.drawIcon(g, 5, 17 + i, DataTables.helperSkillData[40 + i][0]);
            // A lock image covers every icon when there is no mount, and otherwise each skill
            // whose buff is not active.
            if (Game.player.mount == null || !Game.player.mount.buffActive[i]) {
                short[] xy = UiManager.getBounds(5, 17 + i);
                g.drawImage(Game.lockImage, xy[0] + xy[2] / 2 - UiManager.offsetX, xy[1] + xy[3] / 2 - UiManager.offsetY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (Game.player.mount != null) {
            HudRenderer.drawLabelAt(g, Game.player.mount.stats[0], 5, 64, true);
            HudRenderer.drawLabelAt(g, Game.player.stats[33], 5, 65, true);
            HudRenderer.drawLabelAt(g, Game.player.mount.stats[6], 5, 66, true);
            HudRenderer.drawLabelAt(g, Game.player.mount.stats[7], 5, 68, true);
            // Bar width is stats[15] scaled to 125 pixels over stats[16]: 30 of 120 gives 31
            // pixels.
            HudRenderer.drawTwoToneBar(g, 5, 70, 125, Game.player.mount.stats[15] * 125 / Game.player.mount.stats[16], 1572608, 937480, 5, true);
            HudRenderer.drawTextAt(g, new StringBuffer().append(Game.player.mount.stats[15]).append("/").append(Game.player.mount.stats[16]).toString(), 5, 69);
        }
        if (skillIndex != -1) {
            // Skills 6, 7, 14 and 15 use preview 11 + index % 6 (11, 12, 13, 14), skills 0 and 1
            // use 6 and 7, and every other skill uses preview 0.
            if (skillIndex != 6 && skillIndex != 7 && skillIndex != 14 && skillIndex != 15) {
                if (skillIndex != 0 && skillIndex != 1) {
                    Monster2.drawIcon(g, 0, helperAnimState, 5, 62);
                } else {
                    Monster2.drawIcon(g, 6 + skillIndex, helperAnimState, 5, 62);
                }
            } else {
                Monster2.drawIcon(g, 11 + skillIndex % 6, helperAnimState, 5, 62);
            }
            StringBuffer desc = new StringBuffer();
            desc.append(DataTables.helperSkillText[40 + skillIndex][0]);
            desc.append("&");
            // The enabling cost line is added only while the skill is locked; '&' is used between
            // the parts in the same way as the other texts passed to drawMenuItem.
            if (Game.player.mount == null || !Game.player.mount.buffActive[skillIndex]) {
                desc.append("\u5f00\u542f\u6d88\u8017");
                desc.append(DataTables.helperSkillData[40 + skillIndex][6]);
                desc.append("\u70b9\u6f5c\u529b\u503c&");
            }
            desc.append(DataTables.helperSkillText[40 + skillIndex][1]);
            UiManager.drawMenuItem(g, desc.toString(), 5, 63, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
        }
        switch (skillMenuState) {
            case 1:
                switch (skillSubMode) {
                    case 0:
                        HudRenderer.drawChain(g, 5, 40 + skillIndex);
                        break;
                    case 1:
                        switch (skillDetailState) {
                            case 0:
                                // The popup is anchored at item 18 + skillIndex, except for skills
                                // 5, 13 and 21, which use items 44, 52 and 60.
                                drawElementAt(g, 13, 5, skillIndex != 5 && skillIndex != 13 && skillIndex != 21 ? 18 + skillIndex : 41 + skillIndex - 2);
                                UiManager.drawCursorAt(g, 13, 2 + skillDetailIdx, 5, skillIndex != 5 && skillIndex != 13 && skillIndex != 21 ? 18 + skillIndex : 41 + skillIndex - 2);
                                break;
                            case 1:
                                drawFrame(g, 21);
                                HudRenderer.drawIcon(g, 21, 3, DataTables.helperSkillData[40 + skillIndex][0]);
                                UiManager.drawMenuItem(g, DataTables.helperSkillText[40 + skillIndex][0], 21, 4, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
                                UiManager.drawMenuItem(g, DataTables.helperSkillText[40 + skillIndex][1], 21, 5, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (messageShown) {
            HudRenderer.drawMessageBar(g, messageText);
        }
    }

    /**
     * 绘制技能升级界面。
     *
     * @param g —— Graphics
     */
    public static final void paintSkillUpgrade(Graphics g) {
        drawFrame(g, 4);
        drawFrame(g, 0);
        UiManager.drawCursor(g, 0, 4);
        // The description and animation follow the cursor except in the detail step, which draws
        // its own panel.
        if (cursorSkill != -1 && skillStep != 1) {
            UiManager.drawCursor(g, 4, 7 + cursorSkill);
            UiManager.drawMenuItem(g, Game.players[0].skills[cursorSkill].describe(), 4, 11, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
            short[] xy = UiManager.getBounds(4, 17);
            Game.player.getAnimation().draw(g, 11 + cursorSkill, skillAnimState, xy[0] + xy[2] / 2 - UiManager.offsetX, xy[1] + xy[3] - UiManager.offsetY, false);
        }
        // Four skill icons; locked ones get the lock image, the others their level, shifted left 7
        // pixels per tens digit (level 12 moves 7 pixels).
        for (int i = 0; i < 4; i++) {
            HudRenderer.drawIcon(g, 4, 13 + i, Game.players[0].skills[i].getIcon());
            if (!Game.player.skills[i].enabled) {
                short[] sXY = UiManager.getBounds(4, 13 + i);
                g.drawImage(Game.lockImage, sXY[0] - UiManager.offsetX, sXY[1] - UiManager.offsetY, 0);
            } else {
                short[] sXY = UiManager.getBounds(4, 13 + i);
                HudRenderer.drawSmallNumber(g, Game.players[0].skills[i].level, sXY[0] + sXY[2] / 2 + 2 - Game.players[0].skills[i].level / 10 * 7 - UiManager.offsetX, sXY[1] + sXY[3] / 2 - UiManager.offsetY);
            }
        }
        // Item 12 of layout 4 shows stats[11].
        HudRenderer.drawLabelAt(g, Game.player.stats[11], 4, 12, true);
        switch (skillState) {
            case 0:
                HudRenderer.drawChain(g, 0, 4);
                break;
            case 1:
                switch (skillSubState) {
                    case 0:
                        if (cursorSkill != -1) {
                            HudRenderer.drawChain(g, 4, 13 + cursorSkill);
                        }
                        break;
                    case 1:
                        switch (skillStep) {
                            case 0: {
                                // The action popup is drawn 16 pixels to the right of the selected
                                // skill's icon.
                                short[] sXY = UiManager.getBounds(4, 13 + cursorSkill);
                                drawFrameAt(g, 10, sXY[0] + 16, sXY[1]);
                                UiManager.drawAnimAt(g, 10, 2 + skillActionCursor, sXY[0] + 16, sXY[1]);
                                break;
                            }
                            case 1:
                                drawFrame(g, 21);
                                HudRenderer.drawIcon(g, 21, 3, Game.players[0].skills[cursorSkill].getIcon());
                                UiManager.drawMenuItem(g, Game.players[0].skills[cursorSkill].getName(), 21, 4, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
                                UiManager.drawMenuItem(g, Game.players[0].skills[cursorSkill].describe(), 21, 5, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
                                break;
                            case 3:
                                drawFrame(g, 29);
                                UiManager.drawMenuItem(g, "\u662f\u5426\u91cd\u7f6e\u8be5\u6280\u80fd\u7b49\u7ea7 &\u91cd\u7f6e\u4ee5\u540e\u5c06\u6062\u590d\u5230\u4e00\u7ea7\u3002", 29, 4, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                drawFrame(g, 29);
                // The learn confirmation shows the cost from getCost(); the choice is handled in
                // updateSkillUpgrade state 2.
                UiManager.drawMenuItem(g, "\u662f\u5426\u5b66\u4e60\u6b64\u6280\u80fd?&\u5b66\u4e60\u5c06\u6d88\u8017" + Game.players[0].skills[cursorSkill].getCost() + "\u70b9\u6280\u80fd\u70b9", 29, 4, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
                break;
            default:
                break;
        }
        if (messageShown) {
            HudRenderer.drawMessageBar(g, messageText);
        }
    }

    /**
     * 绘制存档界面。
     *
     * @param g —— Graphics
     */
    public static final void paintSaveSlots(Graphics g) {
        switch (storageState) {
            case 0:
                // State 0 plays the slide transition; when it reports completion the screen
                // switches to state 1, the only state that takes input.
                if (HudRenderer.slideTransition(g, 27, 0, 0, 0, 11)) {
                    storageState = 1;
                    return;
                }
                break;
            case 1:
                drawFrame(g, 27);
                UiManager.drawCursor(g, 27, 2 + dataSlot);
                for (int i = 0; i < 3; i++) {
                    short[] xywh = UiManager.getBounds(27, 2 + i);
                    // The three slot texts come from SaveSlots.slotStatus, with the selected slot
                    // in a different colour.
                    TextBox.draw(g, SaveSlots.slotStatus[i], 10, xywh[0] - UiManager.offsetX, xywh[1] - UiManager.offsetY, xywh[2], xywh[3], Graphics.TOP | Graphics.HCENTER, dataSlot == i ? 60159 : 32896, -1);
                }
                if (storageMode == 0) {
                    // The delete hint and confirmation appear only in mode 0, the mode in which
                    // key 16 deletes.
                    UiManager.drawLabel(g, "0\u952e\u5220\u9664\u5b58\u6863", 27, 8, Graphics.TOP | Graphics.HCENTER, 16711680, -1);
                    if (confirmDelete) {
                        drawFrame(g, 29);
                        UiManager.drawMenuItem(g, confirmText, 29, 4, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
                    }
                }
                if (messageShown) {
                    HudRenderer.drawMessageBar(g, messageText);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 绘制关卡结算界面：逐项显示连击、用时、受伤与等级，随后选择奖励。
     *
     * @param g —— Graphics
     */
    private static void paintRewardScreen(Graphics g) {
        switch (rewardStage) {
            case 0:
                if (HudRenderer.slideTransition(g, 17, 0, 0, 0, 10)) {
                    rewardStage = 1;
                    return;
                }
                break;
            case 1:
                drawFrame(g, 17);
                // resultTicks counts paints, so each result row appears 10 paints after the
                // previous one.
                resultTicks++;
                if (resultTicks > 10) {
                    UiManager.drawMenuItem(g, new StringBuffer().append(Game.players[0].maxCombo).append("\u8fde\u51fb").toString(), 17, 2, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
                    // Achievement progress is reported on every paint after the threshold, not
                    // once.
                    Achievement.updateProgress((byte) 1, Game.players[0].maxCombo);
                }
                if (resultTicks > 20) {
                    // Play time in seconds is stageFrames times frameMillis over 1000: 2400 frames
                    // at 50 ms give 120 s, shown as 2 and 0 through /60 and %60.
                    int time = (int) (Game.players[0].stageFrames * Game.frameMillis / 1000L);
                    UiManager.drawMenuItem(g, new StringBuffer().append(time / 60).append("\u5206").append(time % 60).append("\u79d2").toString(), 17, 3, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
                    Achievement.updateProgress((byte) 2, time);
                }
                if (resultTicks > 30) {
                    // damageTaken of 0 shows a fixed text instead of the number.
                    if (Game.players[0].damageTaken == 0) {
                        UiManager.drawMenuItem(g, "\u65e0\u4f24", 17, 4, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
                    } else {
                        UiManager.drawMenuItem(g, new StringBuffer().append(Game.players[0].damageTaken).append("").toString(), 17, 4, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
                    }
                }
                if (resultTicks > 40) {
                    UiManager.drawMenuItem(g, new StringBuffer().append("\u7b49\u7ea7").append(playerLevel).toString(), 17, 5, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
                    // Setting rewardPending lets updateRewardScreen accept the confirm key that
                    // leads to the choice.
                    rewardPending = true;
                    return;
                }
                break;
            case 3:
                // Stage 3 slides in the choice layout 18 and hands over to stage 4 when done.
                if (HudRenderer.slideTransition(g, 18, 0, 0, 13, 0)) {
                    rewardStage = 4;
                    return;
                }
                break;
            case 4:
                drawFrame(g, 18);
                UiManager.drawCursor(g, 18, 2 + confirmCursor);
                return;
            case 5:
                // After an item choice the reward popup is drawn; after gold only the message bar
                // remains.
                if (rewardItem != null) {
                    drawFrame(g, 25);
                    UiManager.drawMenuItem(g, "\u83b7\u5f97\u5956\u52b1", 25, 3, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
                    UiManager.drawMenuItem(g, rewardItem.describe(true), 25, 4, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
                    return;
                }
                if (messageShown) {
                    HudRenderer.drawMessageBar(g, messageText);
                }
                break;
            default:
                break;
        }
    }

    /** 绘制背景 Frame 0。 */
    public static final void paintBackground(Graphics g) {
        // Frame 0 shows only the tab bar for its single tick.
        drawFrame(g, 0);
    }

    /**
     * 绘制人物属性界面（经验、生命、魔法等数值与角色动画）。
     *
     * @param g —— Graphics
     */
    public static final void paintStatusBars(Graphics g) {
        drawFrame(g, 1);
        // clampStats runs before any ratio is drawn so the bars use the clamped values.
        Game.player.clampStats();
        // Experience fills up to 128 pixels: 300 of 1200 gives 32.
        HudRenderer.drawTwoToneBar(g, 1, 22, 128, Game.player.experience * 128 / Game.player.maxExperience, 1572608, 937480, 5, true);
        HudRenderer.drawTextAt(g, new StringBuffer().append("      ").append(Game.player.experience).append("/").append(Game.player.maxExperience).toString(), 1, 22);
        // Health and the next pair use 62-pixel bars, scaled the same way as experience.
        HudRenderer.drawTwoToneBar(g, 1, 23, 62, Game.players[0].stats[2] * 62 / Game.players[0].stats[3], 16718135, 7341844, 5, true);
        HudRenderer.drawTextAt(g, new StringBuffer().append(Game.players[0].stats[2]).append("/").append(Game.players[0].stats[3]).toString(), 1, 23);
        HudRenderer.drawTwoToneBar(g, 1, 24, 62, Game.players[0].stats[4] * 62 / Game.players[0].stats[5], 16695627, 8213508, 5, true);
        HudRenderer.drawTextAt(g, new StringBuffer().append(Game.players[0].stats[4]).append("/").append(Game.players[0].stats[5]).toString(), 1, 24);
        HudRenderer.drawLabelAt(g, Game.players[0].stats[6], 1, 25, true);
        HudRenderer.drawLabelAt(g, Game.players[0].stats[7], 1, 26, true);
        HudRenderer.drawLabelAt(g, Game.players[0].statValues[7], 1, 27, true);
        // The value in item 28 starts from stats[8] and may gain the mount's stats[27], as noted
        // below.
        short critRate = Game.player.stats[8];
        // 生命不高于一半且有援护时，叠加援护的加成
        if (Game.player.stats[2] * 100 / Game.player.stats[3] <= 50 && Game.player.mount != null) {
            critRate += Game.player.mount.stats[27];
        }
        HudRenderer.drawLabelAt(g, critRate, 1, 28, true);
        HudRenderer.drawLabelAt(g, Game.players[0].stats[0], 1, 29, true);
        HudRenderer.drawLabelAt(g, Game.players[0].score, 1, 30, true);
        drawFrame(g, 0);
        UiManager.drawCursor(g, 0, 2);
        HudRenderer.drawChain(g, 0, 2);
        short[] pgBound = UiManager.getBounds(1, 32);
        // The character is drawn 20 pixels left of the right edge of item 32, at its bottom edge.
        Game.players[0].getAnimation().draw(g, 0, playerAnimState, pgBound[0] + pgBound[2] - 20 - UiManager.offsetX, pgBound[1] + pgBound[3] - UiManager.offsetY, true);
    }

    /**
     * 绘制商店/仓库的交易方式选择。
     *
     * @param g —— Graphics
     */
    public static final void paintOptionSelect(Graphics g) {
        // Warehouse mode (optionMode 1) uses layout 23, the shop layout 22.
        drawFrame(g, optionMode == 1 ? 23 : 22);
        UiManager.drawCursor(g, optionMode == 1 ? 23 : 22, 2 + optionState);
        if (messageShown) {
            HudRenderer.drawMessageBar(g, messageText);
        }
    }

    /**
     * 绘制商店/仓库界面。
     *
     * @param g —— Graphics
     */
    public static final void paintShop(Graphics g) {
        drawFrame(g, 14);
        UiManager.drawMenuItem(g, tradeLabels[tradeAction], 14, 40, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
        HudRenderer.drawLabelAt(g, Game.players[0].score, 14, 39, true);
        if (tradeCategory != -1) {
            UiManager.drawCursor(g, 14, 9 + tradeCategory);
            if (tradeCursor != -1) {
                UiManager.drawCursor(g, 14, 13 + tradeCursor % 24);
                if (tradeCursor < tradeItemLists[tradeCategory].length) {
                    if (tradeAction == 0) {
                        // Buying creates a new item from the table id (kind 1 for consumables, 0
                        // for equipment); selling and depositing look up the player's own item by
                        // uid string; withdrawing reads MenuScreen's stores.
                        tradeItem = Actor2.create(tradeCategory == 0 ? (short) 1 : (short) 0, tradeItemLists[tradeCategory][tradeCursor]);
                    } else if (tradeAction == 1 || tradeAction == 2) {
                        tradeItem = (Actor2) (tradeCategory == 0 ? Game.players[0].bag.get(new StringBuffer().append("").append(tradeItemLists[tradeCategory][tradeCursor]).toString()) : Game.players[0].equipped.get(new StringBuffer().append("").append(tradeItemLists[tradeCategory][tradeCursor]).toString()));
                    } else if (tradeAction == 3) {
                        tradeItem = (Actor2) (tradeCategory == 0 ? MenuScreen.pendingEntries.get(new StringBuffer().append("").append(tradeItemLists[tradeCategory][tradeCursor]).toString()) : MenuScreen.entriesById.get(new StringBuffer().append("").append(tradeItemLists[tradeCategory][tradeCursor]).toString()));
                    }
                    if (tradeItem != null) {
                        int cost;
                        // The displayed unit price matches updateShop: scaled by priceRate when
                        // buying, halved when selling, unchanged otherwise.
                        switch (tradeAction) {
                            case 0:
                                cost = tradeItem.getPrice() * priceRate / 100;
                                break;
                            case 1:
                                cost = tradeItem.getPrice() >> 1;
                                break;
                            default:
                                cost = tradeItem.getPrice();
                                break;
                        }
                        HudRenderer.drawLabelAt(g, cost, 14, 37, true);
                        if (tradeAction == 0 && tradeKind == 8) {
                            UiManager.drawMenuItem(g, tradeItem.getName(), 14, 38, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
                        } else {
                            UiManager.drawMenuItem(g, new StringBuffer().append(tradeCategory != 0 ? new StringBuffer().append("  ").append(tradeItem.getName()).append("&").toString() : "").append(tradeItem.describe(true)).toString(), 14, 38, Graphics.TOP | Graphics.LEFT, 62203, -1, 0);
                        }
                    }
                }
            }
            // Page count rounds up over 24 cells: 25 entries make 2 pages.
            pageCount = tradeItemLists[tradeCategory].length % 24 == 0 ? tradeItemLists[tradeCategory].length / 24 : tradeItemLists[tradeCategory].length / 24 + 1;
            if (pageCount > 1) {
                HudRenderer.drawFillBar(g, 14, 41, pageIndex, pageCount);
            }
            for (int i = pageIndex * 24; i < tradeItemLists[tradeCategory].length && i < (pageIndex + 1) * 24; i++) {
                // When buying there are no item instances, so the cell icon comes from column 0 of
                // itemData or equipData for the table id and item stays null.
                short invalidIndex = -1;
                Actor2 item = null;
                if (tradeAction == 0) {
                    invalidIndex = tradeCategory == 0 ? DataTables.itemData[tradeItemLists[tradeCategory][i]][0] : DataTables.equipData[tradeItemLists[tradeCategory][i]][0];
                } else if (tradeAction == 3) {
                    item = (Actor2) (tradeCategory == 0 ? MenuScreen.pendingEntries.get(new StringBuffer().append("").append(tradeItemLists[tradeCategory][i]).toString()) : MenuScreen.entriesById.get(new StringBuffer().append("").append(tradeItemLists[tradeCategory][i]).toString()));
                } else if (tradeAction == 1 || tradeAction == 2) {
                    item = (Actor2) (tradeCategory == 0 ? Game.players[0].bag.get(new StringBuffer().append("").append(tradeItemLists[tradeCategory][i]).toString()) : Game.players[0].equipped.get(new StringBuffer().append("").append(tradeItemLists[tradeCategory][i]).toString()));
                }
                if (item != null) {
                    short icon = item.getIcon();
                    int slot = 13 + i % 24;
                    // data[7] != 0 fills the cell background, inset by one pixel on each side.
                    if (item.data[7] != 0) {
                        short[] xy = UiManager.getBounds(14, slot);
                        g.setColor(16764536);
                        g.fillRect(xy[0] + 1 - UiManager.offsetX, xy[1] + 1 - UiManager.offsetY, xy[2] - 2, xy[3] - 2);
                    }
                    HudRenderer.drawIcon(g, 14, slot, icon);
                    if (tradeCategory == 0) {
                        HudRenderer.drawTextAt(g, new StringBuffer().append(item.data[2]).append("").toString(), 14, slot);
                    }
                    // 已装备的物品额外画一个装备标识
                    if (item.data[6] == 1) {
                        short[] xy = UiManager.getBounds(14, slot);
                        g.drawImage(Game.equippedMark, xy[0] + xy[2] - UiManager.offsetX, xy[1] + xy[3] - UiManager.offsetY, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                } else {
                    HudRenderer.drawIcon(g, 14, 13 + i % 24, invalidIndex);
                }
            }
            if (tradeMode == 0) {
                HudRenderer.drawChain(g, 14, 9 + tradeCategory);
            } else if (tradeMode == 1) {
                HudRenderer.drawChain(g, 14, 13 + tradeCursor % 24);
            }
        }
        switch (tradeMode) {
            case 2:
                // Consumables get the quantity popup with total cost = unit cost times quantity;
                // equipment gets a plain confirmation.
                if (tradeCategory == 0) {
                    int cost;
                    switch (tradeAction) {
                        case 0:
                            cost = tradeItem.getPrice() * priceRate / 100;
                            break;
                        case 1:
                            cost = tradeItem.getPrice() >> 1;
                            break;
                        default:
                            cost = tradeItem.getPrice();
                            break;
                    }
                    drawFrame(g, 15);
                    UiManager.drawMenuItem(g, tradeLabels[tradeAction], 15, 4, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
                    UiManager.drawMenuItem(g, tradeItem.getName(), 15, 5, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
                    UiManager.drawMenuItem(g, new StringBuffer().append("").append(quantity).toString(), 15, 6, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
                    UiManager.drawMenuItem(g, new StringBuffer().append("").append(cost * quantity).toString(), 15, 7, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
                    break;
                }
                drawFrame(g, 29);
                UiManager.drawMenuItem(g, new StringBuffer().append("\u662f\u5426\u786e\u8ba4").append(tradeLabels[tradeAction]).append("\u8be5\u7269\u54c1?").toString(), 29, 4, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
                break;
            default:
                break;
        }
        if (messageShown) {
            HudRenderer.drawMessageBar(g, messageText);
        }
    }

    /**
     * 绘制设置界面。
     *
     * @param g —— Graphics
     */
    public static final void paintSettings(Graphics g) {
        // The background layouts are skipped only on the achievement page (sub-state 5), which
        // draws its own layout 6.
        if (settingsState != settingsState || settingsSubState != 5) {
            drawFrame(g, 7);
            drawFrame(g, 0);
            UiManager.drawCursor(g, 0, 7);
            HudRenderer.drawLabelAt(g, Game.players[0].score, 7, 10, true);
        }
        switch (settingsState) {
            case 0:
                HudRenderer.drawChain(g, 0, 7);
                return;
            case 1:
                // settingsCursor indexes settingsItemIds and must be 0..6 here.
                UiManager.drawCursor(g, 7, settingsItemIds[settingsCursor]);
                switch (settingsSubState) {
                    case 0:
                        HudRenderer.drawChain(g, 7, settingsItemIds[settingsCursor]);
                        return;
                    case 1:
                        drawFrame(g, 29);
                        UiManager.drawMenuItem(g, settingsCursor == 6 ? "\u786e\u8ba4\u6253\u5f00\u97f3\u4e50?" : "\u786e\u8ba4\u5173\u95ed\u97f3\u4e50?", 29, 4, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
                        return;
                    case 2:
                        drawFrame(g, 29);
                        UiManager.drawMenuItem(g, settingsCursor == 4 ? "\u786e\u8ba4\u6253\u5f00\u63f4\u62a4?" : "\u786e\u8ba4\u5173\u95ed\u63f4\u62a4?", 29, 4, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
                        return;
                    case 3:
                        drawFrame(g, 29);
                        UiManager.drawMenuItem(g, settingsCursor == 2 ? "\u786e\u8ba4\u6253\u5f00\u8fde\u51fb\u5f00\u5173?" : "\u786e\u8ba4\u5173\u95ed\u8fde\u51fb\u5f00\u5173?", 29, 4, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
                        return;
                    case 4:
                        drawFrame(g, 29);
                        UiManager.drawMenuItem(g, "\u8fd4\u56de\u4e3b\u83dc\u5355?", 29, 4, Graphics.TOP | Graphics.HCENTER, 62203, -1, 0);
                        return;
                    case 5:
                        paintAchievements(g);
                        return;
                    case 6:
                        paintStatsText(g);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /** 绘制布局 frameId 的全部元素。 */
    public static final void drawFrame(Graphics g, int frameId) {
        // Draws every record of the layout, in index order.
        int n = UiManager.records[frameId].length;
        for (int i = 0; i < n; i++) {
            UiManager.drawFrame(g, frameId, i);
        }
    }

    /** 在布局 frameId 的 itemId 元素位置绘制布局 sectionId。 */
    public static final void drawElementAt(Graphics g, int sectionId, int frameId, int itemId) {
        // The section is drawn with its origin at the top-left corner of the given item.
        short[] xy = UiManager.getBounds(frameId, itemId);
        drawFrameAt(g, sectionId, xy[0], xy[1]);
    }

    /** 以 (x, y) 为原点绘制布局 frameId 的全部元素。 */
    public static final void drawFrameAt(Graphics g, int frameId, int x, int y) {
        for (int i = 0; i < UiManager.records[frameId].length; i++) {
            UiManager.drawFrameAt(g, frameId, i, x, y);
        }
    }

    /**
     * Runs the current frame's exit hook without changing frameId, and also resets the achievement
     * scroll.
     */
    public static final void resetFrameState() {
        onFrameExit(frameId);
        cursorRow = 0;
        scrollOffset = 0;
    }

    /**
     * Ends the reward prompt; holdsForRewardPrompt then returns false and dispatchQueued may start
     * the next one.
     */
    public static final void clearRewardState() {
        rewardIndex = -1;
        rewardShown = false;
    }

    private static void resetInfoState() {
        infoText = null;
        cursorRow = 0;
        scrollOffset = 0;
    }

    public static final void resetSelection() {
        // Clears inventory cursors, the selected and drawn items, the open progress and paging
        // when frame 2 is left.
        mainCursor = -1;
        itemCursor = -1;
        itemActionCursor = -1;
        selectedItem = null;
        drawnItem = null;
        openProgress = 0;
        pageCount = 0;
        pageIndex = 0;
    }

    private static void clearInfoText() {
        infoText = null;
    }

    private static void resetSkillState() {
        skillIndex = 0;
        skillMenuState = 0;
        helperAnimState = new short[2];
    }

    public static final void resetSkillAnimState() {
        skillAnimState = new short[2];
    }

    public static final void resetPlayerAnimState() {
        playerAnimState = new short[2];
    }

    private static void resetRewardResult() {
        // Clears the result values and sets Actor.paused to false when frame 17 is left; the
        // weapon and armor ids become 0.
        Actor.paused = false;
        playerLevel = 0;
        weaponId = 0;
        armorId = 0;
        goldReward = 0;
        confirmCursor = 0;
        rewardPending = false;
        rewardItem = null;
    }

    /** 释放地图资源。 */
    private static void releaseMapImage() {
        // Drops the map image and the marker overlay when frame 24 is left; loadMapImage recreates
        // both.
        mapImage = null;
        Effect.overlays[7] = null;
    }

    private static void resetOptionSelect() {
        optionState = 0;
        optionMode = 0;
    }

    private static void resetShopState() {
        pageCount = 0;
        pageIndex = 0;
        tradeAction = 0;
        tradeItem = null;
        tradeCategory = 0;
    }

    /** 离开帧时的清理。 */
    private static void onFrameExit(int id) {
        // Frames 0, 1 and 7 keep their state when left; 29, 60 and unregistered ids fall to
        // default and have no exit cleanup.
        switch (id) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                resetSelection();
                return;
            case 4:
                resetSkillAnimState();
                return;
            case 5:
                resetSkillState();
                return;
            case 7:
                return;
            case 14:
                resetShopState();
                return;
            case 17:
                resetRewardResult();
                return;
            case 22:
                resetOptionSelect();
                return;
            case 24:
                releaseMapImage();
                return;
            case 27:
                resetPlayerAnimState();
                break;
            default:
                break;
        }
    }

    /** 开始展示一条成就奖励提示。 */
    public static final void startReward(byte rewardId) {
        // Sets rewardShown so paintOverlay performs its first pass when the overlay ends; overlay
        // 4 plays effect 76 at 120, 160.
        rewardIndex = rewardId;
        rewardShown = true;
        Effect.setOverlayOwned((byte) 4, Game.effectSheet, (short) 76, 120, 160, null, (byte) 1);
        Game.shake(3, 200);
    }

    private static void loadRewardPool() {
        // Uses rewardType as the pool level, the same call paintInventory makes with a chest's
        // level.
        rewardPool = Actor2.createPool(rewardType);
    }

    private static void clearInfoBuffer() {
        infoText = null;
        cursorRow = 0;
        scrollOffset = 0;
    }

    /** 按分类整理背包中的物品 id：0 普通、1 装备、2 类别 4、3 类别 1、4 类别 2。 */
    public static final void buildItemLists() {
        // buildItemLists sets menuState to 0, so callers that want the grid to stay focused must
        // set it back afterwards.
        int count = 0;
        menuState = 0;
        itemIdLists = new int[5][];
        // Bag keys are decimal ids; list 0 collects category 0 items, in the bag's enumeration
        // order.
        Enumeration keys = Game.players[0].bag.keys();
        int[] ids = new int[Game.players[0].bag.size()];
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (((Actor2) Game.players[0].bag.get(key)).getCategory() == 0) {
                ids[count++] = Integer.parseInt(key);
            }
        }
        itemIdLists[0] = new int[count];
        System.arraycopy(ids, 0, itemIdLists[0], 0, count);
        int equipCount = 0;
        // List 1 takes every equipped id and is then sorted by sortItemIds.
        Enumeration equipKeys = Game.players[0].equipped.keys();
        int[] equipIds = new int[Game.players[0].equipped.size()];
        while (equipKeys.hasMoreElements()) {
            String key = (String) equipKeys.nextElement();
            equipIds[equipCount++] = Integer.parseInt(key);
        }
        itemIdLists[1] = new int[equipCount];
        System.arraycopy(equipIds, 0, itemIdLists[1], 0, equipCount);
        sortItemIds(itemIdLists[1]);
        int count2 = 0;
        // List 2 collects bag items of category 4, list 3 those of category 1.
        Enumeration keys2 = Game.players[0].bag.keys();
        int[] ids2 = new int[Game.players[0].bag.size()];
        while (keys2.hasMoreElements()) {
            String key = (String) keys2.nextElement();
            if (((Actor2) Game.players[0].bag.get(key)).getCategory() == 4) {
                ids2[count2++] = Integer.parseInt(key);
            }
        }
        itemIdLists[2] = new int[count2];
        System.arraycopy(ids2, 0, itemIdLists[2], 0, count2);
        int count3 = 0;
        Enumeration keys3 = Game.players[0].bag.keys();
        int[] ids3 = new int[Game.players[0].bag.size()];
        while (keys3.hasMoreElements()) {
            String key = (String) keys3.nextElement();
            if (((Actor2) Game.players[0].bag.get(key)).getCategory() == 1) {
                ids3[count3++] = Integer.parseInt(key);
            }
        }
        itemIdLists[3] = new int[count3];
        System.arraycopy(ids3, 0, itemIdLists[3], 0, count3);
        int count4 = 0;
        // List 4 collects bag items of category 2; ids3 is reused as scratch after its contents
        // were copied into list 3.
        Enumeration keys4 = Game.players[0].bag.keys();
        while (keys4.hasMoreElements()) {
            String key = (String) keys4.nextElement();
            if (((Actor2) Game.players[0].bag.get(key)).getCategory() == 2) {
                ids3[count4++] = Integer.parseInt(key);
            }
        }
        itemIdLists[4] = new int[count4];
        System.arraycopy(ids3, 0, itemIdLists[4], 0, count4);
    }

    /** 加载小地图并在当前地图位置放置标记。 */
    private static void loadMapImage() {
        // The previous image is passed to Collision.loadImage along with the name.
        mapImage = Collision.loadImage("map", mapImage);
        short[] xy;
        // The stored centre is in screen space because the UiManager offsets are subtracted here,
        // once.
        mapX = (xy = UiManager.getBounds(24, 6))[0] + xy[2] / 2 - UiManager.offsetX;
        mapY = xy[1] + xy[3] / 2 - UiManager.offsetY;
        // A pair of 0,0 in MAP_MARKERS means that map has no marker. The offsets 52 and 78 shift
        // the stored coordinates into screen space.
        if (MAP_MARKERS[Game.mapIndex * 2] != 0 || MAP_MARKERS[Game.mapIndex * 2 + 1] != 0) {
            Effect.setOverlayOwned((byte) 7, Game.effectSheet, (short) 95, MAP_MARKERS[Game.mapIndex * 2] + 52 - UiManager.offsetX, MAP_MARKERS[Game.mapIndex * 2 + 1] + 78 - UiManager.offsetY, null, (byte) -1);
        }
    }

    /** 拼接统计信息文本（最高连击、最高伤害、游戏时间、总游戏时间）。 */
    private static void buildStatsText() {
        StringBuffer buf = new StringBuffer();
        // Collision.timePart is called with selectors 2, 1 and 0 to split playTime, and again for
        // achievementProgress[0], into three numbers each.
        buf.append("\u6700\u9ad8\u8fde\u51fb\uff1a").append(Game.player.achievementProgress[1]).append("&\u6700\u9ad8\u4f24\u5bb3:").append(Game.player.achievementProgress[4]).append("&\u6e38\u620f\u65f6\u95f4\uff1a").append(Collision.timePart((byte) 2, (long) Game.player.playTime)).append("\u65f6").append(Collision.timePart((byte) 1, (long) Game.player.playTime)).append("\u5206").append(Collision.timePart((byte) 0, (long) Game.player.playTime)).append("\u79d2");
        buf.append("&\u603b\u6e38\u620f\u65f6\u95f4\uff1a").append(Collision.timePart((byte) 2, (long) Game.player.achievementProgress[0])).append("\u65f6").append(Collision.timePart((byte) 1, (long) Game.player.achievementProgress[0])).append("\u5206").append(Collision.timePart((byte) 0, (long) Game.player.achievementProgress[0])).append("\u79d2");
        infoText = buf.toString();
    }

    public static final void resetSkillUpgrade() {
        // Puts the skill upgrade screen back on the tab row with nothing selected when frame 4 is
        // entered.
        skillState = 0;
        skillSubState = 0;
        skillStep = 0;
        cursorSkill = -1;
        skillActionCursor = -1;
    }

    public static final void resetStorageMode() {
        // Every visit to frame 27 starts on slot 0 with the slide transition of state 0.
        dataSlot = 0;
        storageState = 0;
    }

    private static void resetRewardStage() {
        // Every visit to frame 17 starts with the slide transition and hides all result rows
        // again.
        rewardStage = 0;
        resultTicks = 0;
    }

    public static final void initTouchPositions() {
        // Sets chain positions to 69, 78 for as many entries as HudRenderer.mouseFrames has,
        // without the UiManager offsets.
        for (int i = 0; i < HudRenderer.mouseFrames.length; i++) {
            HudRenderer.chainX[i] = 69;
            HudRenderer.chainY[i] = 78;
        }
    }

    public static final void resetTouchPosition() {
        // Only entry 0 is reset, and unlike initTouchPositions the UiManager offsets are
        // subtracted.
        HudRenderer.chainX[0] = 69 - UiManager.offsetX;
        HudRenderer.chainY[0] = 78 - UiManager.offsetY;
    }

    private static void resetShopCursor() {
        // Shop entry starts with the first trade mode selected; optionMode is kept.
        optionState = 0;
    }

    /** 按交易方式生成商店各分类的商品 id 列表；0 为道具，1~5 为按子类分组的装备。 */
    private static void buildTradeLists() {
        // All six lists are replaced each call, so a stale tradeCursor may point past a shorter
        // new list.
        tradeItemLists = new short[6][];
        switch (tradeAction) {
            case 0: {
                // Buying uses the shop's consumable table directly, and priceRate becomes the
                // table value times 10 as a percentage.
                tradeItemLists[0] = DataTables.shopItems[tradeKind];
                priceRate = DataTables.shopRates[tradeKind][0];
                priceRate *= 10;
                short[][] buffer = new short[5][DataTables.shopEquips[tradeKind].length];
                short[] fillIndex = new short[5];
                // Each equipment id goes to the group in column 3 of equipData (0..4), stored as
                // list group + 1; with groups 2, 0, 2 list 3 gets two ids and list 1 one.
                for (int i = 0; i < buffer[0].length; i++) {
                    short itemId = DataTables.shopEquips[tradeKind][i];
                    short subShop = DataTables.equipData[itemId][3];
                    buffer[subShop][fillIndex[subShop]++] = itemId;
                }
                for (int i = 0; i < 5; i++) {
                    tradeItemLists[i + 1] = new short[fillIndex[i]];
                    System.arraycopy(buffer[i], 0, tradeItemLists[i + 1], 0, fillIndex[i]);
                }
                return;
            }
            case 1:
            case 2: {
                // Selling and depositing list the player's own items by uid: category 0 bag items
                // in list 0 and equipped items grouped the same way as shop equipment.
                int count = 0;
                tradeItemLists[0] = new short[Game.players[0].bag.size()];
                Enumeration bagItems = Game.players[0].bag.elements();
                while (bagItems.hasMoreElements()) {
                    Actor2 item;
                    if ((item = (Actor2) bagItems.nextElement()).getCategory() == 0) {
                        tradeItemLists[0][count++] = item.getUid();
                    }
                }
                short[][] invBuf = new short[5][Game.players[0].equipped.size()];
                short[] invIdx = new short[5];
                Enumeration equippedItems = Game.players[0].equipped.elements();
                while (equippedItems.hasMoreElements()) {
                    Actor2 item = (Actor2) equippedItems.nextElement();
                    short subShop = DataTables.equipData[item.getTypeId()][3];
                    invBuf[subShop][invIdx[subShop]++] = item.getUid();
                }
                for (int i = 0; i < 5; i++) {
                    tradeItemLists[i + 1] = new short[invIdx[i]];
                    System.arraycopy(invBuf[i], 0, tradeItemLists[i + 1], 0, invIdx[i]);
                }
                return;
            }
            case 3: {
                // Withdrawing lists MenuScreen's stored consumables and equipment, grouped the
                // same way.
                int count = 0;
                tradeItemLists[0] = new short[MenuScreen.pendingEntries.size()];
                Enumeration storedItems = MenuScreen.pendingEntries.elements();
                while (storedItems.hasMoreElements()) {
                    Actor2 item;
                    if ((item = (Actor2) storedItems.nextElement()).getCategory() == 0) {
                        tradeItemLists[0][count++] = item.getUid();
                    }
                }
                short[][] pending = new short[5][MenuScreen.entriesById.size()];
                short[] fill = new short[5];
                Enumeration storedEquips = MenuScreen.entriesById.elements();
                while (storedEquips.hasMoreElements()) {
                    Actor2 item = (Actor2) storedEquips.nextElement();
                    short subShop = DataTables.equipData[item.getTypeId()][3];
                    pending[subShop][fill[subShop]++] = item.getUid();
                }
                for (int i = 0; i < 5; i++) {
                    tradeItemLists[i + 1] = new short[fill[i]];
                    System.arraycopy(pending[i], 0, tradeItemLists[i + 1], 0, fill[i]);
                }
                break;
            }
            default:
                break;
        }
    }

    public static final void resetSettingsState() {
        // Entering frame 7 starts on the tab row with no option selected.
        settingsState = 0;
        settingsSubState = 0;
        settingsCursor = -1;
    }

    /** 进入帧时的准备。 */
    private static void onFrameEnter(int id) {
        // Frame 5 keeps its previous state on entry; 29 and unregistered ids have no enter hook.
        switch (id) {
            case 0:
                initTouchPositions();
                return;
            case 1:
                resetTouchPosition();
                return;
            case 2:
                buildItemLists();
                return;
            case 4:
                resetSkillUpgrade();
                return;
            case 5:
                return;
            case 7:
                resetSettingsState();
                return;
            case 14:
                buildTradeLists();
                return;
            case 17:
                resetRewardStage();
                return;
            case 22:
                resetShopCursor();
                return;
            case 24:
                loadMapImage();
                return;
            case 27:
                resetStorageMode();
                return;
            case 60:
                loadRewardPool();
                break;
            default:
                break;
        }
    }

    /**
     * Clears inventory focus before a tab switch so the next visit starts on the tab row.
     */
    private static void resetMenuState() {
        menuState = 0;
        subMenuState = 0;
        itemActionState = 0;
    }

    /** 按当前帧 id 分发绘制。 */
    public static final void paintFrame(Graphics g) {
        // Frames 16, 25, 28 and 50 are registered but draw nothing here.
        switch (frameId) {
            case 0:
                paintBackground(g);
                return;
            case 1:
                paintStatusBars(g);
                return;
            case 2:
                paintInventory(g);
                return;
            case 4:
                paintSkillUpgrade(g);
                return;
            case 5:
                paintSkills(g);
                return;
            case 7:
                paintSettings(g);
                return;
            case 14:
                paintShop(g);
                return;
            case 17:
                paintRewardScreen(g);
                return;
            case 22:
                paintOptionSelect(g);
                return;
            case 24:
                paintMap(g);
                return;
            case 27:
                paintSaveSlots(g);
                return;
            case 29:
                paintDeath(g);
                return;
            case 60:
                paintRewardRoll(g);
                break;
            default:
                break;
        }
    }

    /** 切换帧：先清理旧帧，再准备新帧；未登记的 id 会打印警告但仍切换。 */
    public static final void setFrame(int id) {
        // Registered and unregistered ids are switched in the same way; the only difference is the
        // printed warning.
        boolean registered = false;
        for (int i = 0; i < frameIds.length; i++) {
            if (frameIds[i] == id) {
                registered = true;
                previousFrameId = frameId;
                frameId = id;
                break;
            }
        }
        if (!registered) {
            System.out.println(new StringBuffer().append("frameManager\u4e2d\u4e0d\u542b\u503c\u4e3a").append(id).append("\u7684Frame,\u8bf7\u68c0\u67e5!").toString());
            previousFrameId = frameId;
            frameId = id;
        }
        // The exit hook runs only when the id changes, but the enter hook always runs, so
        // setFrame(2) while already on frame 2 rebuilds the item lists without clearing the
        // selection.
        if (previousFrameId != frameId) {
            onFrameExit(previousFrameId);
        }
        onFrameEnter(frameId);
    }

    /**
     * 将装备 id 数组按装备类型排序，再把已穿戴的装备移到最前。
     *
     * @param ids 装备 id 数组
     */
    private static void sortItemIds(int[] ids) {
        // Sort keys are each equipment's type id, taken from the equipped collection by id string.
        int[] keys = new int[ids.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = ((Actor2) Game.players[0].equipped.get(new StringBuffer().append("").append(ids[i]).toString())).getTypeId();
        }
        // Bubble sort ascending by type id; swapping only on strictly smaller keys keeps equal
        // types in their previous order.
        for (int j = 1; j < ids.length; j++) {
            for (int k = ids.length - 1; k >= j; k--) {
                if (keys[k] < keys[k - 1]) {
                    int t1 = keys[k - 1];
                    keys[k - 1] = keys[k];
                    keys[k] = t1;
                    int t2 = ids[k - 1];
                    ids[k - 1] = ids[k];
                    ids[k] = t2;
                }
            }
        }
        int idx = 0;
        // For each worn slot stats[22..26] not equal to -1, the matching id is swapped into the
        // next front position: ids [5, 8, 9] with slot value 9 become [9, 8, 5], and the
        // swapped-out id can break the type order.
        for (int l = 0; l < 5; l++) {
            if (Game.players[0].stats[22 + l] != -1) {
                for (int m = ids.length - 1; m >= idx; m--) {
                    if (ids[m] == Game.players[0].stats[22 + l]) {
                        int tmp = ids[idx];
                        ids[idx++] = ids[m];
                        ids[m] = tmp;
                        break;
                    }
                }
            }
        }
    }
}
