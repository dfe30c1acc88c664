/*
 * Runs a full-screen party menu: a top-level menu, status and equipment pages, an item bag with
 * use, discard, identify and sell actions, a shop, a potion picker used from BattleScreen, and a
 * system page for saving, volume, a scrolling text page and leaving. openScreen records the
 * caller's MainCanvas state, switches to state 11 and builds the layout for the requested type,
 * and closeScreen switches back. update handles keys and paint draws, and both dispatch on the
 * shared static fields state, menuType, menuItems[selectedIndex] and the page cursors. Pop-up
 * submenus and the quantity dialog read their keys from inside paint, through drawSubmenu and
 * drawDialog, while update returns early whenever one of them is open. Item lists hold references
 * into BattleManager tables, so actions taken here change those tables directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipMenu {
    /**
     * State of MainCanvas when openScreen ran; closeScreen switches back to it, and paint skips
     * the background and entities when it is 8.
     */
    public static int previousState = -1;
    /**
     * Screen layout chosen by openScreen: 0 and 1 start at a top-level menu in state 0, 2 and 4
     * open a single page directly in state 1, and 3 opens the save page directly in state 2.
     */
    public static int menuType = -1;
    public static byte tabIndex = 0; // 0=药品 1=装备
    /**
     * Depth on the current screen: 0 shows the top menu, 1 the page chosen by
     * menuItems[selectedIndex], and 2 a second level within the equipment or system page.
     */
    public static int state = -1;
    /**
     * Cursor into menuItems; once state leaves 0 it also selects the page that paint and update
     * dispatch to, so it must stay valid while a page is open.
     */
    public static int selectedIndex = 0;
    /**
     * Shared cursor whose meaning depends on the page: party member on the status and equipment
     * pages, row of itemSlots in the item and shop lists, and entry of systemMenuItems on the
     * system page.
     */
    public static int listIndex = 0;
    /**
     * Equipment slot 0 to 3 on the equipment page; buildEquipList also uses it as the bag group to
     * match against id / 100.
     */
    public static int slotIndex = 0;
    /**
     * Row of itemSlots under the cursor in the equipment candidate list, which is shown in state 2
     * of page 14.
     */
    public static int equipIndex = 0;
    /**
     * Label ids of the top-level entries; each value is both a labelTexts index for drawing and
     * the key that paint and update switch on.
     */
    private static int[] menuItems;
    private static int menuCount;
    public static Image background;
    public static Image frameImage;
    /**
     * Frame counter cycling 0 to 15; animTick >> 3 gives 0 for eight frames and then 1 for eight,
     * and that value is passed to drawArrowPair.
     */
    private static byte animTick = 0;
    /**
     * Rows here are replaced by references to rows of BattleManager.bag, battleShopItems or shopStocks,
     * not copies, so writes through itemSlots change those tables. Only the first itemCount rows
     * belong to the current list.
     */
    public static short[][] itemSlots = new short[50][15];
    public static int itemCount = 0;
    /**
     * statLabels and statIndices are parallel: entry k draws label statLabels[k] beside the
     * maxStats column statIndices[k].
     */
    private static final int[] statLabels = {23, 24, 26, 27, 25};
    private static final byte[] statIndices = {0, 1, 4, 5, 6};
    /**
     * Two stats per row, rounded up: (5 + 1) >> 1 = 3 rows, the last of which holds one stat.
     */
    private static final int statRowCount = statLabels.length + 1 >> 1;
    /**
     * True while the shop is buying; drawShopItemInfo then shows the price, and drawHeldCount
     * draws nothing.
     */
    public static boolean buyMode = false;
    /**
     * Entries of the system page, used both as labelTexts indices and as switch keys in
     * drawSystemMenu and updateSystemMenu.
     */
    private static final int[] systemMenuItems = {5, 6, 7, 8};
    /**
     * Set once a save has been attempted; after that the save page only waits for a key before it
     * leaves.
     */
    private static boolean waitingResult = false;
    /**
     * labelTexts index of the text shown on the save page, set by prepareMessage and saveToSlot.
     */
    private static int messageTextId;
    /**
     * Scroll state of the text page: the first line shown, the number of offsets, and the rows
     * drawn per frame, all set by initScrollList.
     */
    private static short scrollOffset = 0;
    private static short scrollMax = 0;
    private static short visibleRows = 0;
    /**
     * Quantity dialog state, set together by startDialog; updateDialog wraps dialogValue within
     * 1..dialogMax.
     */
    private static boolean dialogOpen = false;
    private static byte dialogType = -1;
    private static int dialogMax = 99;
    private static int dialogValue = 1;
    private static int dialogUnitPrice = 1;
    private static int dialogItemId = 1;
    /**
     * Return value of BattleManager.addItem after a purchase; updateEquipCursor waits for any key
     * while it is not -1. initState, entering a page and startDialog each reset it to -1.
     */
    private static int pendingResult = -1;
    /**
     * When set, a successful purchase also calls MainCanvas.startStage.
     */
    public static boolean startStageAfterBuy = false;
    /**
     * Dialog title labels, indexed by dialogType 0, 1 and 2.
     */
    private static int[] dialogTitles = {16, 39, 40};
    /**
     * submenuOpen shows a pop-up, and identifyMode, confirmMode and detailMode select which input
     * branch of updateSubmenu runs, tested in the order identify, confirm, detail, then plain.
     */
    private static boolean submenuOpen = false;
    private static boolean detailMode = false;
    private static boolean identifyMode = false;
    private static boolean confirmMode = false;
    /**
     * Owner of the item in the member picker, or -1; when it is set, the picker lists only that
     * member and the up and down masks are ignored.
     */
    private static int forcedMember = -1;
    private static int[] submenuItems;
    private static int submenuIndex;
    private static int submenuCount;
    /**
     * Hero ids of party members gathered by loadParty, at most three, of which the first
     * partyCount are valid.
     */
    private static int[] partyIds = new int[3];
    private static int partyCount;
    /**
     * Stat totals from computeStats, indexed by stat code: baseStats for the piece now worn,
     * itemStats for the candidate. drawItemStats draws their differences.
     */
    private static int[] baseStats;
    private static int[] itemStats;
    /**
     * Copies of party sprites that loadParty makes only for menu type 0; drawPartyMenu paints the
     * one at listIndex.
     */
    private static Sprite[] partySprites = new Sprite[3];

    /**
     * previousState must be read before setState(11); in the other order closeScreen would return
     * to state 11 itself.
     */
    public static void openScreen(int type) {
        previousState = MainCanvas.currentState;
        menuType = type;
        MainCanvas.setState(11);
        initState();
    }

    /**
     * Resets cursors, pop-ups and the message flag, then builds menuItems and the starting state
     * for menuType. A type outside 0..4 leaves menuItems and state as they were from the previous
     * opening.
     */
    private static void initState() {
        animTick = 0;
        submenuOpen = false;
        dialogOpen = false;
        HudPainter.messageActive = false;
        selectedIndex = 0;
        listIndex = 0;
        slotIndex = 0;
        equipIndex = 0;
        pendingResult = -1;
        switch (menuType) {
            case 0:
                menuItems = new int[] {0, 14, 2, 84, 4};
                menuCount = menuItems.length;
                state = 0;
                // Sprites are loaded only for this type, since its status and equipment pages are
                // the ones that paint them.
                loadParty(true);
                return;
            case 1:
                if (MainCanvas.smsEnabled) {
                    MainCanvas.isUnlocked(12);
                }
                menuItems = new int[] {39, 40, 41};
                menuCount = menuItems.length;
                state = 0;
                return;
            case 2:
                menuItems = new int[] {82};
                menuCount = menuItems.length;
                // Type 2 starts on the potion page with no top menu. No list is loaded here, so
                // itemSlots and itemCount hold whatever was loaded last, for example by the public
                // loadItemTab or loadAllItems.
                state = 1;
                loadParty(false);
                break;
            case 3:
                menuItems = new int[] {4};
                menuCount = menuItems.length;
                // listIndex was reset to 0, so state 2 opens the page for systemMenuItems[0] = 5.
                state = 2;
                prepareMessage();
                return;
            case 4:
                menuItems = new int[] {39};
                menuCount = menuItems.length;
                // Type 4 opens the shop page directly. As with type 2, no list is loaded here, and
                // buyMode keeps its current value.
                state = 1;
                break;
        }
    }

    /**
     * Setting partyCount to -1 marks the party as unloaded, so loops bounded by partyCount do
     * nothing until loadParty runs again.
     */
    private static void closeScreen() {
        background = null;
        for (int i = 0; i < partyCount; i++)
            partySprites[i] = null;
        partyCount = -1;
        MainCanvas.setState(previousState);
    }

    /**
     * Draws the scene behind the menu unless the caller's state was 8, then either the top menu or
     * the page chosen by menuItems[selectedIndex]. Pop-ups and the message are drawn last so they
     * sit on top, and drawSubmenu and drawDialog also handle keys as they draw.
     */
    public static void paint(Graphics g) {
        HudPainter.drawSoftKeyIcons(g, true, true);
        switch (previousState) {
            case 8:
                break;
            default:
                BackgroundRenderer.drawAt(g, BackgroundRenderer.getOffsetX(), BackgroundRenderer.getOffsetY());
                HudPainter.renderEntities(g);
        }
        if (state == 0) {
            switch (menuType) {
                case 0:
                    HudPainter.drawStyledBox(g, 52, 68, 136, 184, 6);
                    HudPainter.drawSoftKeyIcons(g, true, true);
                    for (int i = 0; i < menuCount; i++) {
                        // Rows are 28 pixels apart and centred on y 160. With five entries the
                        // first box starts at 160 - 70 = 90 and the last at 202.
                        HudPainter.drawStyledBox(g, 70, 160 - menuCount * 14 + i * 28, 100, 22, i == selectedIndex ? 3 : 2);
                        HudPainter.drawPixelText(g, LevelScene.labelTexts[menuItems[i]], 120, 160 - menuCount * 14 + i * 28 + 12, i == selectedIndex ? 9265 : 14212532, 3);
                    }
                    break;
                case 1:
                    // Buttons are 24 pixels apart around y 160. With three entries the frame
                    // starts at 160 - 36 - 10 = 114 and is 3 * 24 + 16 = 88 pixels tall.
                    HudPainter.drawStyledBox(g, 80, 160 - (menuCount * 24 >> 1) - 10, 80, menuCount * 24 + 16, 6);
                    for (int i = 0; i < menuCount; i++)
                        drawButton(g, 94, 160 - (menuCount * 24 >> 1) + i * 24, 52, menuItems[i], (i == selectedIndex));
            }

        } else {
            HudPainter.drawPanelBackground(g);
            drawLabel(g, menuItems[selectedIndex]);
            switch (menuItems[selectedIndex]) {
                case 0:
                    drawStatusScreen(g);
                    break;
                case 2:
                case 82:
                    drawPotionScreen(g);
                    break;
                case 3:
                    drawHint(g);
                    break;
                case 4:
                    drawSystemMenu(g);
                    break;
                case 14:
                    drawEquipPanel(g);
                    break;
                case 40:
                    drawBagScreen(g);
                    break;
                case 39:
                    drawMenuScreen(g);
                    break;
            }
            drawSubmenu(g);
            drawDialog(g);
            HudPainter.paintMessage(g);
        }
    }

    private static void drawHint(Graphics g) {
        HudPainter.drawSoftKeyIcons(g, true, true);
        HudPainter.drawStyledBox(g, 70, 78, 100, 20, 6);
    }

    /**
     * Does nothing while a message is showing, so the animation tick also pauses. While a submenu
     * or dialog is open only the tick advances, because those read keys during paint. In state 0
     * it moves the cursor with wrap-around and opens pages; otherwise it passes input to the
     * handler for the open page.
     */
    public static void update() {
        if (HudPainter.messageActive)
            return;
        if (++animTick > 15)
            animTick = 0;
        if (submenuOpen)
            return;
        if (dialogOpen)
            return;
        if (state == 0) {
            // Key mask 262144 closes the whole screen from the top menu.
            if (MainCanvas.consumeKey(262144)) {
                closeScreen();
                return;
            }
            if (MainCanvas.consumeKey(16388)) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = menuCount - 1;
                    return;
                }
            } else if (MainCanvas.consumeKey(33024)) {
                selectedIndex++;
                if (selectedIndex > menuCount - 1) {
                    selectedIndex = 0;
                    return;
                }
            } else if (MainCanvas.consumeKey(196640)) {
                // Each entry prepares its page before the shared reset below. Entries 41 and 84
                // return early, so state stays 0 for them.
                switch (menuItems[selectedIndex]) {
                    case 0:
                    case 14:
                        refreshPartyPanels();
                        break;
                    case 2:
                        tabIndex = 0;
                        loadItemTab(tabIndex);
                        break;
                    case 39:
                        buyMode = true;
                        tabIndex = 0;
                        loadShopTab(tabIndex);
                        break;
                    case 40:
                        tabIndex = 0;
                        loadItemTab(tabIndex);
                        break;
                    case 41:
                        closeScreen();
                        return;
                    case 84:
                        MainCanvas.showHintMessage(MainCanvas.chapterId);
                        return;
                }
                // Entering a page resets every page cursor and pendingResult, so a page does not
                // start from a cursor left behind by another page.
                state = 1;
                listIndex = 0;
                slotIndex = 0;
                equipIndex = 0;
                pendingResult = -1;
            }
            return;
        }
        // Input in states 1 and 2 goes to the handler for the open page; an id with no case here
        // gets no key handling.
        switch (menuItems[selectedIndex]) {
            case 0:
                updateMemberCursor();
                return;
            case 2:
            case 82:
                updateSubAction();
                return;
            case 3:
                updateMenuBack();
                return;
            case 4:
                updateSystemMenu();
                return;
            case 14:
                updateEquipList();
                return;
            case 39:
                updateMenuAction();
                return;
            case 40:
                updateTabAction();
                return;
            case 44:
                updateEquipCursor();
                return;
        }
    }

    /**
     * State 1 shows the chosen member with the four slots and details of the piece in slotIndex.
     * State 2 shows the candidate list from buildEquipList, with a stat comparison against the
     * worn piece.
     */
    private static void drawEquipPanel(Graphics g) {
        HudPainter.drawSoftKeyIcons(g, true, true);
        if (state == 2) {
            drawMoneyBar(g);
            HudPainter.drawBox(g, 42, 184, 156, 48, 6);
            drawCandidateStats(g, equipIndex, 47, 160);
            if (submenuOpen)
                return;
            drawListWindow(g, equipIndex);
        } else {
            HudPainter.drawBox(g, 42, 193, 156, 50, 6);
            drawItemDetail(g, BattleManager.equipSlots[partyIds[listIndex]][slotIndex], 47, 198);
            drawPartyMenu(g, 0);
            for (int i = 0; i < 4; i++)
                drawSlot(g, 110, 83 + i * 28, partyIds[listIndex], i);
        }
    }

    /**
     * A candidate whose field 6 is 1 to 9 (extra pairs present but tens digit 0) shows only label
     * 32 in color 16711680. Any other value compares baseStats and itemStats through
     * drawItemStats, with field 3 as the level.
     */
    private static void drawCandidateStats(Graphics g, int index, int x, int y) {
        x += 5;
        if (itemSlots[index][6] > 0 && itemSlots[index][6] < 10) {
            HudPainter.drawPixelText(g, LevelScene.labelTexts[32], x, y + 14, 16711680, 0);
            return;
        }
        drawItemStats(g, itemSlots[index][0], x, y + 28, itemSlots[index][3]);
    }

    /**
     * Ids split into itemNames[id / 100][id % 100], so id 312 names entry 12 of group 3. A
     * negative id in the slot's first field shows label 54 instead.
     */
    private static void drawSlot(Graphics g, int x, int y, int member, int slot) {
        HudPainter.drawStyledBox(g, x + 10 - 3, y, 80, 20, slot == slotIndex ? 3 : 2);
        short id;
        if ((id = BattleManager.equipSlots[member][slot][0]) > -1) {
            HudPainter.drawPixelText(g, BattleManager.itemNames[id / 100][id % 100], x + 20 + 28, y + 5, (slot == slotIndex) ? 9265 : 14212532, 17);
        } else {
            HudPainter.drawPixelText(g, LevelScene.labelTexts[54], x + 20 + 30, y + 5, 3085102, 17);
        }
    }

    /**
     * Uses the row layout shared by bag and slot rows: fields 4 and 5 hold the main stat code and
     * value, field 3 the level shown after label 18, and the units digit of field 6 counts the
     * extra pairs at fields 7+2n and 8+2n. Pairs alternate between column x and x 120, moving down
     * 14 pixels after each odd n, so pairs 0 and 1 share a row.
     */
    private static void drawItemDetail(Graphics g, short[] stats, int x, int y) {
        x += 5;
        if (stats[0] > -1) {
            HudPainter.drawPixelText(g, LevelScene.labelTexts[BattleManager.statLabelIds[stats[4]]], x, y, 3085102, 0);
            drawStatChange(g, stats[5], x + 36, y, 1);
            HudPainter.drawPixelText(g, LevelScene.labelTexts[18], 120, y, 3085102, 20);
            drawStatChange(g, identity(stats[3]), 180, y, 0);
            if (stats[6] > 0) {
                int n;
                int offsetY = 14;
                for (n = 0; n < stats[6] % 10; n++) {
                    HudPainter.drawPixelText(g, LevelScene.labelTexts[BattleManager.statLabelIds[stats[7 + (n << 1)]]], x + (120 - x) * (n % 2), y + offsetY, 3085102, 0);
                    drawStatChange(g, stats[8 + (n << 1)], x + (120 - x) * (n % 2) + 36, y + offsetY, getStatGlyphStyle(stats[7 + (n << 1)]));
                    if (n % 2 != 0)
                        offsetY += 14;
                }
            }
        }
    }

    private static int identity(int pos) {
        return pos;
    }

    /**
     * Searches the first 50 bag rows by item id alone and returns the first match, or 0 when no
     * row matches.
     */
    public static int findItemIndex(int index) {
        for (int i = 0; i < 50; i++) {
            if (BattleManager.bag[i][0] == itemSlots[index][0])
                return i;
        }
        return 0;
    }

    /**
     * In state 2, back returns to slot choice, confirm equips after a level check, and up and down
     * wrap equipIndex and refresh itemStats. In state 1, updateMemberCursor first handles member
     * change or back; then confirm builds the list, and up and down cycle slotIndex.
     */
    private static void updateEquipList() {
        if (state == 2) {
            if (MainCanvas.consumeKey(262144)) {
                state = 1;
                return;
            }
            if (MainCanvas.consumeKey(196640)) {
                if (itemSlots[equipIndex][0] != -1) {
                    // Field 3 is the required level; if it is higher than the member's level, a
                    // message in color 16711680 is shown and nothing is equipped.
                    if (itemSlots[equipIndex][3] > BattleManager.getLevel(partyIds[listIndex])) {
                        HudPainter.showMessage("\u7b49\u7ea7\u4e0d\u8db3", 16711680);
                        return;
                    }
                    BattleManager.equipItem(partyIds[listIndex], findItemIndex(equipIndex));
                    // The list is rebuilt after equipItem because the bag changed, and both stat
                    // arrays are then recomputed so the comparison reflects the newly worn piece.
                    buildEquipList(slotIndex, partyIds[listIndex]);
                    HudPainter.showMessage("\u88c5\u5907\u6210\u529f", 3085102);
                    baseStats = computeStats(BattleManager.equipSlots[partyIds[listIndex]][slotIndex]);
                    itemStats = computeStats(itemSlots[equipIndex]);
                    return;
                }
            } else {
                if (MainCanvas.consumeKey(16388)) {
                    if (itemCount == 0)
                        return;
                    equipIndex = ((equipIndex - 1 < 0) ? (itemCount - 1) : (equipIndex - 1));
                    itemStats = computeStats(itemSlots[equipIndex]);
                    return;
                }
                if (MainCanvas.consumeKey(33024)) {
                    if (itemCount == 0)
                        return;
                    equipIndex = (++equipIndex > itemCount - 1) ? 0 : equipIndex;
                    itemStats = computeStats(itemSlots[equipIndex]);
                    return;
                }
                if (MainCanvas.consumeKey(4112))
                    return;
                if (MainCanvas.consumeKey(8256))
                    return;
            }
        } else {
            updateMemberCursor();
            if (MainCanvas.consumeKey(196640)) {
                buildEquipList(slotIndex, partyIds[listIndex]);
                return;
            }
            if (MainCanvas.consumeKey(33024)) {
                // Four slots with wrap-around: 3 goes to 0, and 0 goes back to 3 below.
                slotIndex = (++slotIndex > 3) ? 0 : slotIndex;
                return;
            }
            if (MainCanvas.consumeKey(16388)) {
                slotIndex = ((slotIndex - 1 < 0) ? 3 : (slotIndex - 1));
                return;
            }
        }
    }

    /**
     * Collects bag rows of group slotType (id / 100) owned by member or by nobody (field 2 == -1).
     * Example: with slot 1 and member 2, id 105 owned by 2 or by -1 is kept, while id 105 owned by
     * 0 and id 205 are dropped. With no match it shows a message and stays in state 1; otherwise
     * it enters state 2 comparing the first candidate with the worn piece.
     */
    private static void buildEquipList(int slotType, int member) {
        itemCount = 0;
        for (int i = 0; i < BattleManager.bag.length; i++) {
            if (BattleManager.bag[i][0] > -1 && BattleManager.bag[i][0] / 100 == slotType)
                if (BattleManager.bag[i][2] == member || BattleManager.bag[i][2] == -1) {
                    itemSlots[itemCount] = BattleManager.bag[i];
                    itemCount++;
                }
        }
        if (itemCount == 0) {
            HudPainter.showMessage("\u65e0\u53ef\u7528\u88c5\u5907", 3085102);
            return;
        }
        baseStats = computeStats(BattleManager.equipSlots[member][slotType]);
        itemStats = computeStats(itemSlots[0]);
        state = 2;
        equipIndex = 0;
    }

    public static void loadItemTab(int type) {
        if (type == 0) {
            loadPotionItems();
        } else {
            loadOtherItems();
        }
    }

    /**
     * Group 4 (ids 400 to 499) forms tab 0, and loadOtherItems takes every other non-negative id
     * for tab 1. Both restart itemCount at 0, and rows past itemCount keep their earlier
     * references.
     */
    private static void loadPotionItems() {
        itemCount = 0;
        for (int i = 0; i < BattleManager.bag.length; i++) {
            if (BattleManager.bag[i][0] > -1 && BattleManager.bag[i][0] / 100 == 4) {
                itemSlots[itemCount] = BattleManager.bag[i];
                itemCount++;
            }
        }
    }

    private static void loadOtherItems() {
        itemCount = 0;
        for (int i = 0; i < BattleManager.bag.length; i++) {
            if (BattleManager.bag[i][0] > -1 && BattleManager.bag[i][0] / 100 != 4) {
                itemSlots[itemCount] = BattleManager.bag[i];
                itemCount++;
            }
        }
    }

    /**
     * Keeps battleShopItems rows whose id / 100 is 4 or more. A negative id gives a quotient of 0
     * or below in Java, for example -1 / 100 = 0, so such rows are excluded without a separate
     * test.
     */
    public static void loadAllItems() {
        itemCount = 0;
        for (int i = 0; i < BattleManager.battleShopItems.length; i++) {
            if (BattleManager.battleShopItems[i][0] / 100 >= 4) {
                itemSlots[itemCount] = BattleManager.battleShopItems[i];
                itemCount++;
            }
        }
    }

    private static void loadShopTab(int type) {
        if (type == 0) {
            loadShopPotions();
        } else {
            loadShopOther();
        }
    }

    /**
     * Reads the stock of shop Assets.slot. Tab 0 is group 4 and tab 1 is every other group, the
     * same split as the bag tabs.
     */
    private static void loadShopPotions() {
        itemCount = 0;
        for (int i = 0; i < BattleManager.shopStocks[Assets.slot].length; i++) {
            if (BattleManager.shopStocks[Assets.slot][i][0] > -1 && BattleManager.shopStocks[Assets.slot][i][0] / 100 == 4) {
                itemSlots[itemCount] = BattleManager.shopStocks[Assets.slot][i];
                itemCount++;
            }
        }
    }

    private static void loadShopOther() {
        itemCount = 0;
        for (int i = 0; i < BattleManager.shopStocks[Assets.slot].length; i++) {
            if (BattleManager.shopStocks[Assets.slot][i][0] > -1 && BattleManager.shopStocks[Assets.slot][i][0] / 100 != 4) {
                itemSlots[itemCount] = BattleManager.shopStocks[Assets.slot][i];
                itemCount++;
            }
        }
    }

    private static void drawStatusScreen(Graphics g) {
        HudPainter.drawSoftKeyIcons(g, false, true);
        drawMoneyBar(g);
        drawPartyMenu(g, 1);
        drawMemberStats(g, 47, 175);
    }

    /**
     * Lays out statLabels in two columns starting at y + 14: row r holds entries 2r and 2r + 1,
     * with values taken from maxStats of the member at listIndex.
     */
    private static void drawMemberStats(Graphics g, int x, int y) {
        HudPainter.drawTwoStatRows(g, x + 70, y - 47, partyIds[listIndex], 50);
        HudPainter.drawBox(g, x - 5, y - 10, 156, 70, 6);
        HudPainter.drawPixelText(g, LevelScene.labelTexts[22], x + 5, y, 3085102, 0);
        HudPainter.drawExpBar(g, x + 36 + 5, y + 8, partyIds[listIndex]);
        for (int row = 0; row < statRowCount; row++) {
            HudPainter.drawPixelText(g, LevelScene.labelTexts[statLabels[row << 1]], x + 5, y + (row + 1) * 14, 3085102, 0);
            drawStatChange(g, BattleManager.maxStats[partyIds[listIndex]][statIndices[row << 1]], x + 36 + 5, y + (row + 1) * 14, getStatNumberStyle(statIndices[row << 1]));
            // With an odd label count the last row has only a left column, so the loop stops
            // before reading past statLabels.
            if (row == statRowCount - 1)
                return;
            HudPainter.drawPixelText(g, LevelScene.labelTexts[statLabels[(row << 1) + 1]], 120, y + (row + 1) * 14, 3085102, 0);
            drawStatChange(g, BattleManager.maxStats[partyIds[listIndex]][statIndices[(row << 1) + 1]], 156, y + (row + 1) * 14, getStatNumberStyle(statIndices[(row << 1) + 1]));
        }
    }

    /**
     * Back returns to the top menu. Masks 4112 and 8256 step listIndex down and up with wrap over
     * partyCount and re-place the sprites, which needs the sprites that loadParty(true) creates
     * only for menu type 0.
     */
    private static void updateMemberCursor() {
        if (MainCanvas.consumeKey(262144)) {
            state = 0;
            return;
        }
        if (MainCanvas.consumeKey(4112)) {
            listIndex--;
            if (listIndex < 0)
                listIndex = partyCount - 1;
            refreshPartyPanels();
        } else if (MainCanvas.consumeKey(8256)) {
            listIndex++;
            if (listIndex > partyCount - 1)
                listIndex = 0;
            refreshPartyPanels();
        }
    }

    /**
     * While pendingResult is set, the next key only clears it. Otherwise back returns to the top
     * menu, and masks 16388 and 33024 wrap listIndex over itemCount; an empty list leaves the
     * cursor where it is.
     */
    private static void updateEquipCursor() {
        if (pendingResult != -1) {
            if (MainCanvas.consumeAnyKey())
                pendingResult = -1;
            return;
        }
        if (MainCanvas.consumeKey(262144)) {
            state = 0;
        } else if (MainCanvas.consumeKey(196640)) {
        } else if (MainCanvas.consumeKey(16388)) {
            if (itemCount == 0)
                return;
            listIndex = ((listIndex - 1 < 0) ? (itemCount - 1) : (listIndex - 1));
        } else if (MainCanvas.consumeKey(33024)) {
            if (itemCount == 0)
                return;
            listIndex = (++listIndex > itemCount - 1) ? 0 : listIndex;
        } else {
            return;
        }
    }

    /**
     * Pages 40 and 39, like 2 and 82, pass menuType, so drawTabScreen and drawShopScreen branch on
     * the screen type rather than on the page.
     */
    private static void drawBagScreen(Graphics g) {
        drawTabScreen(g, menuType);
    }

    private static void updateTabAction() {
        updateListAction(menuType);
    }

    private static void drawMenuScreen(Graphics g) {
        drawShopScreen(g, menuType);
    }

    private static void updateMenuAction() {
        updateItemActions(menuType);
    }

    /**
     * Draws the money, the info for the row at listIndex and, unless a dialog or identify is
     * active, the three-row list. Type 4 leaves out the two tab headers, and the active header
     * gets color 14212532 while the other gets 9265.
     */
    private static void drawShopScreen(Graphics g, int type) {
        HudPainter.drawSoftKeyIcons(g, true, true);
        drawMoneyBar(g);
        HudPainter.drawBox(g, 42, 184, 156, 48, 6);
        drawShopItemInfo(g, listIndex, 47, 160);
        if (dialogOpen || identifyMode)
            return;
        drawListWindow(g, listIndex);
        if (type == 4)
            return;
        HudPainter.drawStyledBox(g, 51, 88, 50, 20, 6);
        HudPainter.drawPixelText(g, LevelScene.labelTexts[12], 76, 98, (tabIndex == 0) ? 14212532 : 9265, 3);
        HudPainter.drawStyledBox(g, 139, 88, 50, 20, 6);
        HudPainter.drawPixelText(g, LevelScene.labelTexts[14], 164, 98, (tabIndex == 1) ? 14212532 : 9265, 3);
    }

    /**
     * Only rows below BattleManager.shopItemCount get details. Potions (group 4) show their effect
     * rows from itemData. Other items show the owner hero from itemData[0] (label 85 when
     * negative), the required level from itemData[1], and itemData[4] % 10 extra pairs. h tracks
     * the next free y offset.
     */
    private static void drawShopItemInfo(Graphics g, int index, int x, int y) {
        if (itemCount == 0)
            return;
        y += 15;
        if (index < BattleManager.shopItemCount) {
            short id = itemSlots[index][0];
            if (buyMode) {
                HudPainter.drawPixelText(g, LevelScene.labelTexts[43], 124, y + 14, 14643968, 0);
                HudPainter.drawNumber(g, itemSlots[index][1], 160, y + 3 + 14, 2, 0);
            }
            int h = 14;
            if (id / 100 == 4) {
                drawItemRowB(g, index, x, y + 14, 14);
                return;
            }
            if (BattleManager.itemData[id / 100][id % 100][0] > -1) {
                HudPainter.drawPixelText(g, LevelScene.labelTexts[BattleManager.heroNameIds[BattleManager.itemData[id / 100][id % 100][0]]], x + 43, y + 14, 3085102, 24);
                HudPainter.drawPixelText(g, LevelScene.labelTexts[17], x + 43 + 24, y + 14, 3085102, 24);
            } else {
                HudPainter.drawPixelText(g, LevelScene.labelTexts[85], x + 53, y + 14, 3085102, 24);
            }
            if (BattleManager.itemData[id / 100][id % 100][1] >= 1) {
                HudPainter.drawPixelText(g, LevelScene.labelTexts[18], x + 5, y + 14 + 14, 3085102, 20);
                drawStatChange(g, BattleManager.itemData[id / 100][id % 100][1], x + 60 + 5, y + 14 + 14, 0);
                h += 14;
            }
            if (BattleManager.itemData[id / 100][id % 100][4] > 0) {
                drawItemRowB(g, index, x + 74, y + h, h);
                h += 14;
                // Extra pairs fill two columns: for x 47, pair 0 is at x 52, pair 1 at x 127 on
                // the same row, and pair 2 back at x 52 one row lower.
                for (int row = 0; row < BattleManager.itemData[id / 100][id % 100][4] % 10; row++) {
                    HudPainter.drawPixelText(g, LevelScene.labelTexts[BattleManager.statLabelIds[BattleManager.itemData[id / 100][id % 100][5 + (row << 1)]]], x + (120 - x + 2) * (row % 2) + 5, y + h, 3085102, 0);
                    drawStatChange(g, BattleManager.itemData[id / 100][id % 100][6 + (row << 1)], x + (120 - x + 2) * (row % 2) + 36 + 5, y + h, getStatGlyphStyle(BattleManager.itemData[id / 100][id % 100][5 + (row << 1)]));
                    if (row % 2 != 0)
                        h += 14;
                }
            } else {
                drawItemRowB(g, index, x, y + h, h);
            }
        }
    }

    /**
     * Back leaves the shop page and turns buyMode off; type 4 has no top menu, so it closes the
     * screen. Confirm opens a buy dialog of type 1 with up to 9 units at the row's field 1 as unit
     * price, but only for rows below shopItemCount.
     */
    private static void updateItemActions(int type) {
        if (MainCanvas.consumeKey(262144)) {
            state = 0;
            buyMode = false;
            if (menuType == 4)
                closeScreen();
        } else if (MainCanvas.consumeKey(196640)) {
            if (itemCount == 0)
                return;
            if (listIndex < BattleManager.shopItemCount)
                startDialog((byte)1, 9, itemSlots[listIndex][0], itemSlots[listIndex][1], false);
        } else if (MainCanvas.consumeKey(16388)) {
            if (itemCount == 0)
                return;
            listIndex = (listIndex - 1 < 0) ? (itemCount - 1) : (listIndex - 1);
        } else if (MainCanvas.consumeKey(33024)) {
            if (itemCount == 0)
                return;
            listIndex = (++listIndex > itemCount - 1) ? 0 : listIndex;
        } else if (MainCanvas.consumeKey(4112)) {
            if (type == 4)
                return;
            // Both tab masks toggle: tabIndex 0 becomes 1, and 1 becomes 2, whose remainder 0 sets
            // it back to 0. The list and cursor then restart for the new tab.
            tabIndex = (byte)((++tabIndex % 2 == 1) ? 1 : 0);
            listIndex = 0;
            loadShopTab(tabIndex);
        } else if (MainCanvas.consumeKey(8256)) {
            if (type == 4)
                return;
            tabIndex = (byte)((++tabIndex % 2 == 1) ? 1 : 0);
            listIndex = 0;
            loadShopTab(tabIndex);
        }
    }

    private static void drawPotionScreen(Graphics g) {
        drawTabScreen(g, menuType);
    }

    private static void updateSubAction() {
        updateListAction(menuType);
    }

    /**
     * Details are skipped in detail mode because drawEquipDetail uses that panel. The detail index
     * is clamped to itemCount - 1 when listIndex is past the end of the list. Type 2 shows the
     * list without tab headers.
     */
    private static void drawTabScreen(Graphics g, int type) {
        HudPainter.drawSoftKeyIcons(g, true, true);
        drawMoneyBar(g);
        HudPainter.drawBox(g, 42, 184, 156, 48, 6);
        if (!detailMode && itemSlots.length != 0)
            drawItemInfo(g, (listIndex >= itemCount - 1) ? (itemCount - 1) : listIndex, 47, 175);
        if (dialogOpen || identifyMode)
            return;
        if (type == 2) {
            drawListWindow(g, listIndex);
            return;
        }
        HudPainter.drawStyledBox(g, 51, 88, 50, 20, 6);
        HudPainter.drawPixelText(g, LevelScene.labelTexts[12], 76, 98, (tabIndex == 0) ? 14212532 : 9265, 3);
        HudPainter.drawStyledBox(g, 139, 88, 50, 20, 6);
        HudPainter.drawPixelText(g, LevelScene.labelTexts[14], 164, 98, (tabIndex == 1) ? 14212532 : 9265, 3);
        drawListWindow(g, listIndex);
    }

    /**
     * Tab 0 shows only the effect line of drawItemRowA. Tab 1 adds the owner hero with label 17
     * when field 2 is not -1, the required level when field 3 is 1 or more, and the extra pairs,
     * with h moving down one row per block.
     */
    private static void drawItemInfo(Graphics g, int index, int x, int y) {
        if (itemCount == 0)
            return;
        if (itemSlots[index][0] > -1) {
            int n;
            int h = 14;
            if (tabIndex == 0) {
                drawItemRowA(g, index, x, y + 14);
                return;
            }
            if (itemSlots[index][2] > -1) {
                HudPainter.drawPixelText(g, LevelScene.labelTexts[BattleManager.heroNameIds[itemSlots[index][2]]], x + 176 - 35 - 24, y + 14, 3085102, 24);
                HudPainter.drawPixelText(g, LevelScene.labelTexts[17], x + 176 - 35, y + 14, 3085102, 24);
            }
            if (itemSlots[index][3] >= 1) {
                HudPainter.drawPixelText(g, LevelScene.labelTexts[18], x + 5, y + 14, 3085102, 20);
                drawStatChange(g, identity(itemSlots[index][3]), x + 60 + 5, y + 14, 0);
                h += 14;
            }
            if (itemSlots[index][6] > 0) {
                drawItemRowA(g, index, x, y + h);
                h += 14;
                for (n = 0; n < itemSlots[index][6] % 10; n++) {
                    HudPainter.drawPixelText(g, LevelScene.labelTexts[BattleManager.statLabelIds[itemSlots[index][7 + (n << 1)]]], x + (120 - x) * ((n + 1) % 2) + 5, y + h - 14, 3085102, 0);
                    drawStatChange(g, itemSlots[index][8 + (n << 1)], x + (120 - x) * ((n + 1) % 2) + 36 + 5, y + h - 14, getStatGlyphStyle(itemSlots[index][7 + (n << 1)]));
                    if ((n - 1) % 2 != 0)
                        h += 14;
                }
            } else {
                drawItemRowA(g, index, x, y + h);
            }
        }
    }

    /**
     * Handles the item list of pages 2, 40 and 82 according to the screen type: 0 opens action
     * submenus, 1 opens a sell dialog, and 2 opens the member picker for potions. Back closes the
     * screen for type 2 because it has no top menu.
     */
    private static void updateListAction(int type) {
        if (MainCanvas.consumeKey(262144)) {
            if (type == 2) {
                closeScreen();
                return;
            }
            state = 0;
            return;
        }
        if (MainCanvas.consumeKey(196640)) {
            if (itemCount == 0)
                return;
            switch (type) {
                case 0:
                    if (tabIndex == 0) {
                        if (itemSlots[listIndex][1] > 0)
                            startSubmenu(new int[] {13, 16}, false);
                        return;
                    }
                    // The tens digit of field 6 selects the options: tens 0 offers 15 and 16, and
                    // any other offers 14 and 16. A value of 0 or below is first raised to 10 and
                    // so gets 14. Example: 2 offers 15; after identify adds 10 it becomes 12 and
                    // offers 14, with the pair count in the units digit unchanged.
                    if (itemSlots[listIndex][6] <= 0)
                        itemSlots[listIndex][6] = 10;
                    if (itemSlots[listIndex][6] > 0) {
                        if (itemSlots[listIndex][6] / 10 == 0) {
                            startSubmenu(new int[] {15, 16}, false);
                        } else {
                            startSubmenu(new int[] {14, 16}, false);
                        }
                        return;
                    }
                    break;
                case 1:
                    if (itemSlots[listIndex][0] > -1) {
                        if (itemSlots[listIndex][0] / 100 == 4) {
                            if (itemSlots[listIndex][1] > 0)
                                startDialog((byte)2, itemSlots[listIndex][1], itemSlots[listIndex][0], itemSlots[listIndex][3] * 10, false);
                            return;
                        }
                        startDialog((byte)2, 1, itemSlots[listIndex][0], itemSlots[listIndex][3] * 10, false);
                    }
                    return;
                case 2:
                    if (itemSlots[listIndex][0] / 100 == 4)
                        if (itemSlots[listIndex][1] > 0) {
                            tryEquipSelected();
                        } else {
                            return;
                        }
                    break;
            }
            return;
        }
        if (MainCanvas.consumeKey(16388)) {
            if (itemCount == 0)
                return;
            listIndex = (listIndex - 1 < 0) ? (itemCount - 1) : (listIndex - 1);
        } else if (MainCanvas.consumeKey(33024)) {
            if (itemCount == 0)
                return;
            listIndex = (++listIndex > itemCount - 1) ? 0 : listIndex;
        } else if (MainCanvas.consumeKey(4112)) {
            // Types 2 and 4 have no tabs, so the tab masks are ignored there.
            if (type == 2 || type == 4)
                return;
            tabIndex = (byte)((++tabIndex % 2 == 1) ? 1 : 0);
            listIndex = 0;
            loadItemTab(tabIndex);
        } else if (MainCanvas.consumeKey(8256)) {
            if (type == 2 || type == 4)
                return;
            tabIndex = (byte)((++tabIndex % 2 == 1) ? 1 : 0);
            listIndex = 0;
            loadItemTab(tabIndex);
        }
    }

    /**
     * State 1 lists systemMenuItems as buttons 38 pixels apart; state 2 draws the page for the
     * entry at listIndex.
     */
    private static void drawSystemMenu(Graphics g) {
        if (state == 1) {
            HudPainter.drawSoftKeyIcons(g, true, true);
            for (int i = 0; i < systemMenuItems.length; i++)
                drawButton(g, 75, 98 + i * 38, 90, systemMenuItems[i], (i == listIndex));
        } else {
            switch (systemMenuItems[listIndex]) {
                case 5:
                    HudPainter.drawSoftKeyIcons(g, true, true);
                    HudPainter.drawStyledBox(g, 40, 130, 160, 60, 1);
                    HudPainter.drawPixelText(g, LevelScene.labelTexts[messageTextId], 120, 160, 14212532, 3);
                    return;
                case 7:
                    HudPainter.drawSoftKeyIcons(g, true, true);
                    drawScrollList(g);
                    return;
                case 6:
                    HudPainter.drawSoftKeyIcons(g, true, false);
                    drawVolumePanel(g);
                    return;
                case 8:
                    HudPainter.drawSoftKeyIcons(g, true, true);
                    HudPainter.drawStyledBox(g, 40, 130, 160, 60, 1);
                    HudPainter.drawPixelText(g, LevelScene.labelTexts[33], 120, 160, 14212532, 3);
                    break;
            }
        }
    }

    /**
     * Page 3 only returns to the top menu, on mask 458784.
     */
    private static void updateMenuBack() {
        if (state == 1 && MainCanvas.consumeKey(458784)) {
            state = 0;
            return;
        }
    }

    /**
     * In state 1, moves over systemMenuItems with wrap-around and opens an entry in state 2, first
     * preparing the text for entry 5 or the scroll state for entry 7. In state 2, entry 5 saves on
     * confirm and then waits for a key, 6 changes the volume, 7 scrolls, and 8 confirms leaving
     * through startTransitionOut(13). Menu type 3 has no list behind its save page, so leaving
     * closes the screen.
     */
    private static void updateSystemMenu() {
        if (state == 1) {
            if (MainCanvas.consumeKey(262144)) {
                state = 0;
            } else if (MainCanvas.consumeKey(196640)) {
                state = 2;
                switch (systemMenuItems[listIndex]) {
                    case 5:
                        if (!MainCanvas.smsEnabled) {
                            prepareMessage();
                        } else {
                            prepareMessage();
                        }
                        return;
                    case 7:
                        initScrollList();
                        slotIndex = 0;
                        break;
                }
            } else if (MainCanvas.consumeKey(16388)) {
                listIndex--;
                if (listIndex < 0) {
                    listIndex = systemMenuItems.length - 1;
                    return;
                }
            } else if (MainCanvas.consumeKey(33024)) {
                listIndex++;
                if (listIndex > systemMenuItems.length - 1) {
                    listIndex = 0;
                    return;
                }
            }
        } else {
            switch (systemMenuItems[listIndex]) {
                case 5:
                    if (waitingResult) {
                        if (MainCanvas.consumeKey(458784)) {
                            if (menuType == 3) {
                                closeScreen();
                            } else {
                                state = 1;
                            }
                        }
                        return;
                    }
                    if (MainCanvas.consumeKey(196640)) {
                        saveToSlot((byte)MainCanvas.selectedSlot);
                        return;
                    }
                    if (MainCanvas.consumeKey(262144)) {
                        if (menuType == 3) {
                            closeScreen();
                            return;
                        }
                        state = 1;
                        return;
                    }
                    break;
                case 6:
                    if (MainCanvas.consumeKey(196640)) {
                        state = 1;
                        return;
                    }
                    // Each step calls playMusic again with the current music id, and the level
                    // stays within 0..8.
                    if (MainCanvas.consumeKey(8256)) {
                        if (LevelScene.volumeLevel < 8) {
                            LevelScene.volumeLevel++;
                            LevelScene.playMusic(LevelScene.musicId);
                            return;
                        }
                    } else if (MainCanvas.consumeKey(4112) && LevelScene.volumeLevel > 0) {
                        LevelScene.volumeLevel--;
                        LevelScene.playMusic(LevelScene.musicId);
                        return;
                    }
                    break;
                case 7:
                    // Unlike the consumeKey checks elsewhere, these test a held key, and
                    // scrollOffset stays within 0..scrollMax - 1.
                    if (MainCanvas.isKeyHeld(16388)) {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                            return;
                        }
                    } else if (MainCanvas.isKeyHeld(33024)) {
                        if (scrollOffset < scrollMax - 1) {
                            scrollOffset++;
                            return;
                        }
                    } else if (MainCanvas.consumeKey(458784)) {
                        state = 1;
                        return;
                    }
                    break;
                case 8:
                    if (MainCanvas.consumeKey(262144)) {
                        state = 1;
                        return;
                    }
                    if (MainCanvas.consumeKey(196640)) {
                        MainCanvas.startTransitionOut(13);
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * waitingResult is set first so the page then waits for a key to leave. Slots 0 and 1 write
     * different record names, and the text is 37 on success, 38 otherwise. Any other slot keeps
     * the previous text.
     */
    private static void saveToSlot(byte slot) {
        waitingResult = true;
        MainCanvas.prepareRecordAccess();
        switch (slot) {
            case 0:
                if (MainCanvas.saveRecord("jzsy_l1")) {
                    messageTextId = 37;
                } else {
                    messageTextId = 38;
                }
                return;
            case 1:
                if (MainCanvas.saveRecord("jzsy_l2")) {
                    messageTextId = 37;
                } else {
                    messageTextId = 38;
                }
                break;
        }
    }

    private static void initScrollList() {
        MainCanvas.scrollLines = FontHolder.helpLines;
        scrollOffset = 0;
        // This is the number of scroll positions for a six-row window: 10 lines give 5 offsets
        // (0..4). With five or fewer lines it is zero or below. The whole list is then shown at a
        // single position.
        MainCanvas.scrollPositions = MainCanvas.scrollLines.length - 6 + 1;
        if (MainCanvas.scrollPositions > 0) {
            scrollMax = (short)MainCanvas.scrollPositions;
            visibleRows = 6;
        } else {
            scrollMax = 1;
            visibleRows = (short)MainCanvas.scrollLines.length;
        }
    }

    private static void drawScrollList(Graphics g) {
        HudPainter.drawScrollBar(g, 189, 81, 154, scrollMax, scrollOffset);
        HudPainter.resetClip(g);
        for (int i = 0; i < visibleRows; i++)
            HudPainter.drawText(g, MainCanvas.scrollLines[i + scrollOffset], 112, 88 + i * 24, 17, 14732264);
    }

    /**
     * Bar i is (1 + i) * 2 pixels tall with its top at 161 + (7 - i) * 2, so every bar ends at y
     * 177 and the heights step up from 2 to 16. Bars below volumeLevel are filled with 16776960,
     * so level 3 lights bars 0 to 2.
     */
    public static void drawVolumePanel(Graphics g) {
        HudPainter.drawStyledBox(g, 50, 130, 140, 60, 6);
        HudPainter.drawPixelText(g, LevelScene.labelTexts[6], 120, 158, 3085102, 33);
        for (int i = 0; i < 8; i++)
            HudPainter.fillRect(g, 80 + i * 10, 161 + (7 - i) * 2, 9, (1 + i) * 2, (i < LevelScene.volumeLevel) ? 16776960 : 0);
        HudPainter.drawArrowPair(g, 70, 160, 100, animTick >> 3, false);
    }

    /**
     * type selects the title and what confirm does: 0 removes items, 1 charges and adds, 2 credits
     * and removes. max bounds the quantity. itemId goes to addItem together with the quantity.
     * unitPrice is the per-unit amount shown and charged.
     */
    private static void startDialog(byte type, int max, int itemId, int unitPrice, boolean startStage) {
        submenuOpen = false;
        dialogOpen = true;
        dialogType = type;
        dialogValue = 1;
        dialogMax = max;
        dialogItemId = itemId;
        dialogUnitPrice = unitPrice;
        pendingResult = -1;
        startStageAfterBuy = startStage;
        MainCanvas.clearKeys();
    }

    /**
     * Draws the quantity dialog and then runs updateDialog, so dialog keys are read during paint.
     * Arrows appear only when more than one unit is allowed, and types 1 and 2 show the total unit
     * price times quantity.
     */
    private static void drawDialog(Graphics g) {
        if (dialogOpen) {
            HudPainter.drawStyledBox(g, 42, 83, 156, 72, 6);
            HudPainter.drawPixelText(g, LevelScene.labelTexts[dialogTitles[dialogType]], 120, 90, 3085102, 24);
            HudPainter.drawPixelText(g, LevelScene.labelTexts[42], 120, 90, 3085102, 20);
            HudPainter.drawNumber(g, dialogValue, 120, 111, 2, 17);
            if (dialogMax > 1)
                HudPainter.drawArrowPair(g, 100, 108, 40, animTick >> 3, false);
            if (dialogType != 0) {
                drawMoneyBox(g, 126, dialogUnitPrice * dialogValue);
            }
            updateDialog();
        }
    }

    /**
     * Back closes the dialog with no action. Masks 4112 and 8256 step the quantity with wrap:
     * below 1 goes to dialogMax, above dialogMax back to 1. Confirm closes the dialog and acts on
     * dialogType: 1 buys, while 0 and 2 continue to the removal after the switch.
     */
    private static void updateDialog() {
        if (HudPainter.messageActive)
            return;
        if (MainCanvas.consumeKey(262144)) {
            dialogOpen = false;
            return;
        }
        if (MainCanvas.consumeKey(4112)) {
            dialogValue--;
            if (dialogValue < 1)
                dialogValue = dialogMax;
        } else if (MainCanvas.consumeKey(8256)) {
            dialogValue++;
            if (dialogValue > dialogMax)
                dialogValue = 1;
        } else if (MainCanvas.consumeKey(196640)) {
            dialogOpen = false;
            switch (dialogType) {
                case 0:
                    break;
                case 1:
                    // The total dialogUnitPrice * dialogValue is checked against the balance before the
                    // negated total is passed to addMoney. Type 2 below passes the total
                    // positive. Example: unit price 30, quantity 4 charges 120.
                    if (dialogUnitPrice * dialogValue <= BattleManager.getMoney()) {
                        BattleManager.addMoney(-(dialogUnitPrice * dialogValue));
                        pendingResult = BattleManager.addItem(dialogItemId, dialogValue);
                        BattleManager.compactBag();
                        HudPainter.showMessage("acmeplay\u5c0f\u7231\u6fc0\u6d3b", 3085102);
                        if (startStageAfterBuy)
                            MainCanvas.startStage();
                        return;
                    }
                    HudPainter.showMessage("\u91d1\u94b1\u4e0d\u8db3", 16711680);
                    return;
                case 2:
                    // Selling credits the whole total, for example 3 units at 50 each add 150,
                    // before the units are removed below.
                    BattleManager.addMoney(dialogUnitPrice * dialogValue);
                    BattleManager.compactBag();
                    break;
                default:
                    return;
            }
            // Reached for types 0 and 2: discard and sell both remove dialogValue units of the row
            // at listIndex, then the list restarts at row 0 on the same tab.
            BattleManager.consumeItem(listIndex, dialogValue);
            listIndex = 0;
            BattleManager.compactBag();
            loadItemTab(tabIndex);
        }
    }

    /**
     * Opens the plain option pop-up with detail and identify off and confirmMode as given;
     * forcedMember is cleared so the cursor moves freely.
     */
    private static void startSubmenu(int[] items, boolean confirm) {
        submenuOpen = true;
        detailMode = false;
        identifyMode = false;
        confirmMode = confirm;
        submenuIndex = 0;
        submenuItems = items;
        submenuCount = items.length;
        forcedMember = -1;
        MainCanvas.clearKeys();
    }

    /**
     * Opens the member picker for the row at listIndex when its owner in field 2 is -1 or in the
     * party, and otherwise shows a message. For non-potions it fills baseStats from the first
     * listed member's piece in the item's group and itemStats from the item, so drawItemStats can
     * compare them.
     */
    private static void tryEquipSelected() {
        if (isInParty(itemSlots[listIndex][2])) {
            detailMode = true;
            submenuOpen = true;
            submenuIndex = 0;
            forcedMember = itemSlots[listIndex][2];
            // An unowned item offers every party member. An owned item offers only its owner, and
            // the set forcedMember then keeps the cursor from moving.
            if (forcedMember == -1) {
                submenuItems = new int[partyCount];
                for (int i = 0; i < partyCount; i++)
                    submenuItems[i] = partyIds[i];
            } else {
                submenuItems = new int[] {forcedMember};
            }
            submenuCount = submenuItems.length;
            if (itemSlots[listIndex][0] / 100 != 4) {
                baseStats = computeStats(BattleManager.equipSlots[submenuItems[submenuIndex]][itemSlots[listIndex][0] / 100]);
                itemStats = computeStats(itemSlots[listIndex]);
            }
            MainCanvas.clearKeys();
            return;
        }
        HudPainter.showMessage("\u65e0\u53ef\u88c5\u5907\u5bf9\u8c61", 16711680);
    }

    /**
     * Detail mode lists party members by hero name and shows the preview panel; other modes list
     * option labels. The frame grows 24 pixels per entry, so two options give a frame 64 pixels
     * tall starting at y 128 - 34 = 94. Keys are handled right after drawing.
     */
    private static void drawSubmenu(Graphics g) {
        if (submenuOpen) {
            if (detailMode) {
                HudPainter.drawStyledBox(g, 80, 123 - (submenuCount * 12 + 10), 80, submenuCount * 24 + 16, 12);
                for (int i = 0; i < submenuCount; i++)
                    drawButton(g, 90, 120 - submenuCount * 12 + i * 24, 60, BattleManager.heroNameIds[submenuItems[i]], (submenuIndex == i));
                drawEquipDetail(g, listIndex, 47, 160);
            } else {
                HudPainter.drawStyledBox(g, 90, 128 - (submenuCount * 12 + 10), 60, submenuCount * 24 + 16, 12);
                for (int i = 0; i < submenuCount; i++)
                    drawButton(g, 100, 125 - submenuCount * 12 + i * 24, 40, submenuItems[i], (submenuIndex == i));
            }
            updateSubmenu();
        }
    }

    /**
     * Identify charges field 3 times 20 and adds 10 to field 6 of the row at listIndex, and
     * confirm mode does the same for equipIndex. Example: field 3 of 4 costs 80 and turns field 6
     * from 2 into 12. Detail mode equips or uses the item on the chosen member, and plain mode
     * maps the chosen option to its action.
     */
    private static void updateSubmenu() {
        if (HudPainter.messageActive)
            return;
        if (identifyMode) {
            if (MainCanvas.consumeKey(262144)) {
                submenuOpen = false;
                identifyMode = false;
            } else if (MainCanvas.consumeKey(196640)) {
                submenuOpen = false;
                identifyMode = false;
                if (BattleManager.getMoney() >= itemSlots[listIndex][3] * 20) {
                    BattleManager.addMoney(-(itemSlots[listIndex][3] * 20));
                    itemSlots[listIndex][6] += 10;
                    HudPainter.showMessage("\u9274\u5b9a\u6210\u529f", 3085102);
                    return;
                }
                HudPainter.showMessage("\u91d1\u94b1\u4e0d\u8db3", 16711680);
                return;
            }
        } else if (confirmMode) {
            if (MainCanvas.consumeKey(262144)) {
                submenuOpen = false;
                confirmMode = false;
                return;
            }
            if (MainCanvas.consumeKey(196640)) {
                submenuOpen = false;
                confirmMode = false;
                if (BattleManager.getMoney() >= itemSlots[equipIndex][3] * 20) {
                    BattleManager.addMoney(-(itemSlots[equipIndex][3] * 20));
                    itemSlots[equipIndex][6] += 10;
                    HudPainter.showMessage("\u9274\u5b9a\u6210\u529f", 3085102);
                    return;
                }
                HudPainter.showMessage("\u91d1\u94b1\u4e0d\u8db3", 16711680);
                return;
            }
        } else if (detailMode) {
            if (MainCanvas.consumeKey(262144)) {
                submenuOpen = false;
                detailMode = false;
                return;
            }
            if (MainCanvas.consumeKey(196640)) {
                submenuOpen = false;
                detailMode = false;
                // Non-potions are equipped on the chosen member after a level check. Bag tab 1 is
                // then reloaded, and the comparison is recomputed using the group saved before the
                // reload.
                if (itemSlots[listIndex][0] / 100 != 4) {
                    if (itemSlots[listIndex][3] > BattleManager.getLevel(submenuItems[submenuIndex])) {
                        HudPainter.showMessage("\u7b49\u7ea7\u4e0d\u8db3", 16711680);
                    } else {
                        int group = itemSlots[listIndex][0] / 100;
                        BattleManager.equipItem(submenuItems[submenuIndex], findItemIndex(listIndex));
                        loadItemTab(1);
                        HudPainter.showMessage("\u88c5\u5907\u6210\u529f", 3085102);
                        baseStats = computeStats(BattleManager.equipSlots[submenuItems[submenuIndex]][group]);
                        itemStats = computeStats(itemSlots[listIndex]);
                    }
                    return;
                }
                // Only in battle (menu type 2) is a member whose curStats field 2 is 0 or below
                // refused the potion.
                if (BattleManager.curStats[submenuItems[submenuIndex]][2] <= 0 && menuType == 2) {
                    HudPainter.showMessage("\u9635\u4ea1\u4eba\u7269\u65e0\u6cd5\u4f7f\u7528", 3085102);
                    return;
                }
                BattleManager.useItemOnUnit(submenuItems[submenuIndex], listIndex);
                HudPainter.showMessage("\u4f7f\u7528\u6210\u529f", 3085102);
                if (listIndex > itemCount - 1)
                    listIndex = 0;
                // After use in battle, the picker index is handed to BattleScreen.itemTarget and
                // the menu closes.
                if (menuType == 2) {
                    BattleScreen.itemTarget = submenuIndex;
                    closeScreen();
                    return;
                }
                return;
            }
            if (MainCanvas.consumeKey(16388)) {
                if (forcedMember != -1)
                    return;
                submenuIndex--;
                if (submenuIndex < 0)
                    submenuIndex = submenuCount - 1;
                // Moving to another member refreshes only the current-piece side. The candidate's
                // stats stay the same, and potions compare nothing.
                if (itemSlots[listIndex][0] / 100 != 4)
                    baseStats = computeStats(BattleManager.equipSlots[partyIds[submenuIndex]][itemSlots[listIndex][0] / 100]);
            } else if (MainCanvas.consumeKey(33024)) {
                if (forcedMember != -1)
                    return;
                submenuIndex++;
                if (submenuIndex > submenuCount - 1)
                    submenuIndex = 0;
                if (itemSlots[listIndex][0] / 100 != 4)
                    baseStats = computeStats(BattleManager.equipSlots[partyIds[submenuIndex]][itemSlots[listIndex][0] / 100]);
            }
        } else {
            if (MainCanvas.consumeKey(262144)) {
                submenuOpen = false;
                return;
            }
            if (MainCanvas.consumeKey(16388)) {
                if (forcedMember != -1)
                    return;
                submenuIndex--;
                if (submenuIndex < 0) {
                    submenuIndex = submenuCount - 1;
                    return;
                }
            } else if (MainCanvas.consumeKey(33024)) {
                if (forcedMember != -1)
                    return;
                submenuIndex++;
                if (submenuIndex > submenuCount - 1) {
                    submenuIndex = 0;
                    return;
                }
            } else if (MainCanvas.consumeKey(196640)) {
                // Option values double as labelTexts indices for drawButton.
                switch (submenuItems[submenuIndex]) {
                    case 13:
                    case 14:
                        tryEquipSelected();
                        return;
                    case 16:
                        // Discard opens dialog type 0 with price 0: potions allow up to the held
                        // count, and other items allow one.
                        startDialog((byte)0, (itemSlots[listIndex][0] / 100 == 4) ? itemSlots[listIndex][1] : 1, itemSlots[listIndex][0], 0, false);
                        return;
                    case 15:
                        // identifyMode keeps the pop-up open, and the next updateSubmenu call
                        // takes the identify branch.
                        identifyMode = true;
                        return;
                }
                submenuOpen = false;
                return;
            }
        }
    }

    /**
     * For potions it previews the chosen member's values before and after use; for other items it
     * shows the stat comparison. Row field 4 selects the first effect: 8 adds itemData[3] to
     * curStats column 2, capped at maxStats column 2, 9 does the same for column 3, and 10 sets
     * column 2 to its maximum. Example: 40 of 100 plus 80 gives 120, which is capped to 100.
     */
    private static void drawEquipDetail(Graphics g, int index, int x, int y) {
        short id;
        if ((id = itemSlots[index][0]) > -1)
            if (id / 100 == 4) {
                HudPainter.drawPixelText(g, BattleManager.itemNames[id / 100][id % 100], x, y, 3085102, 0);
                int hp = BattleManager.curStats[partyIds[submenuIndex]][2];
                HudPainter.drawBox(g, 42, 155, 156, 80, 6);
                int mp = BattleManager.curStats[partyIds[submenuIndex]][3];
                short maxHp = BattleManager.maxStats[partyIds[submenuIndex]][2];
                short maxMp = BattleManager.maxStats[partyIds[submenuIndex]][3];
                HudPainter.drawPixelText(g, LevelScene.labelTexts[56], x, y + 14, 3085102, 0);
                HudPainter.drawValueIcon(g, x + 48, y + 14, partyIds[submenuIndex], hp, 70, 0);
                HudPainter.drawValueIcon(g, x + 48, y + 26, partyIds[submenuIndex], mp, 70, 1);
                int sum;
                switch (itemSlots[index][4]) {
                    case 8:
                        hp = ((sum = hp + BattleManager.itemData[id / 100][id % 100][3]) >= maxHp) ? maxHp : sum;
                        break;
                    case 9:
                        mp = ((sum = mp + BattleManager.itemData[id / 100][id % 100][3]) >= maxMp) ? maxMp : sum;
                        break;
                    case 10:
                        hp = maxHp;
                        break;
                }
                // A second effect in itemData[4] and itemData[5] applies only when the itemData
                // row has at least six entries, and it is capped the same way.
                if (BattleManager.itemData[id / 100][id % 100].length >= 6 && id / 100 == 4)
                    switch (BattleManager.itemData[id / 100][id % 100][4]) {
                    case 8:
                        hp = ((sum = hp + BattleManager.itemData[id / 100][id % 100][5]) >= maxHp) ? maxHp : sum;
                        break;
                    case 9:
                        mp = ((sum = mp + BattleManager.itemData[id / 100][id % 100][5]) >= maxMp) ? maxMp : sum;
                        break;
                    }
                HudPainter.drawPixelText(g, LevelScene.labelTexts[57], x, y + 42, 3085102, 0);
                HudPainter.drawValueIcon(g, x + 48, y + 42, partyIds[submenuIndex], hp, 70, 0);
                HudPainter.drawValueIcon(g, x + 48, y + 54, partyIds[submenuIndex], mp, 70, 1);
            } else {
                drawItemStats(g, id, x, y + 28, itemSlots[index][3]);
            }
    }

    /**
     * Compares itemStats with baseStats for each code in COMPARED_STATS[id / 100], two per row.
     * The glyph clipped from imageC at 14, 25 or 36 marks higher, lower or equal, and the number
     * shown is the absolute difference, so 12 against 9 shows the first glyph and 3.
     */
    private static void drawItemStats(Graphics g, int id, int x, int y, int requiredLevel) {
        int offsetY = 0;
        for (int m = 0; m < BattleManager.COMPARED_STAT_COUNT; m++) {
            HudPainter.drawPixelText(g, LevelScene.labelTexts[BattleManager.statLabelIds[BattleManager.COMPARED_STATS[id / 100][m]]], x + (120 - x) * (m % 2), y + offsetY, 3085102, 0);
            byte statCode = BattleManager.COMPARED_STATS[id / 100][m];
            if (itemStats[statCode] > baseStats[statCode]) {
                HudPainter.drawImageClipped(g, LevelScene.imageC, 14, 0, 11, 11, 0, x + (120 - x) * (m % 2) + 36, y + offsetY);
                drawStatChange(g, itemStats[statCode] - baseStats[statCode], x + (120 - x) * (m % 2) + 48, y + offsetY, getStatNumberStyle(statCode));
            } else if (itemStats[statCode] < baseStats[statCode]) {
                HudPainter.drawImageClipped(g, LevelScene.imageC, 25, 0, 11, 11, 0, x + (120 - x) * (m % 2) + 36, y + offsetY);
                drawStatChange(g, baseStats[statCode] - itemStats[statCode], x + (120 - x) * (m % 2) + 48, y + offsetY, getStatNumberStyle(statCode));
            } else {
                HudPainter.drawImageClipped(g, LevelScene.imageC, 36, 0, 11, 11, 0, x + (120 - x) * (m % 2) + 36, y + offsetY);
                drawStatChange(g, 0, x + (120 - x) * (m % 2) + 48, y + offsetY, getStatNumberStyle(statCode));
            }
            if (m % 2 != 0)
                offsetY += 14;
            // The level requirement follows the last compared stat, and only when it is at least
            // 1.
            if (requiredLevel >= 1 && m == BattleManager.COMPARED_STAT_COUNT - 1) {
                HudPainter.drawPixelText(g, LevelScene.labelTexts[18], x + (120 - x), y + offsetY, 3085102, 0);
                drawStatChange(g, requiredLevel, x + ((120 - x) + 60) - 4, y + offsetY, 0);
            }
        }
    }

    private static void drawLevelBox(Graphics g, int x, int y, int member) {
        HudPainter.drawStyledBox(g, x - 4, y, 70, 20, 3);
        HudPainter.drawPixelText(g, LevelScene.labelTexts[19], x + 8, y + 5, 3085102, 0);
        drawStatChange(g, BattleManager.getLevel(member), x + 5 + 36, y + 5, 0);
    }

    /**
     * Label 44 gets a frame exactly w wide, and other labels get one 3 pixels wider on each side.
     * selected switches the frame style between 3 and 2 and sets the text color.
     */
    private static void drawButton(Graphics g, int x, int y, int w, int label, boolean selected) {
        if (label == 44) {
            HudPainter.drawStyledBox(g, x, y, w, 20, selected ? 3 : 2);
            HudPainter.drawPixelText(g, LevelScene.labelTexts[label], x + (w >> 1), y + 11, selected ? 9265 : 14212532, 3);
            return;
        }
        HudPainter.drawStyledBox(g, x - 3, y, w + 6, 20, selected ? 3 : 2);
        HudPainter.drawPixelText(g, LevelScene.labelTexts[label], x + (w >> 1), y + 11, selected ? 9265 : 14212532, 3);
    }

    /**
     * Always uses frame style 3; only the text color follows selected.
     */
    private static void drawPlainButton(Graphics g, int x, int y, int w, int label, boolean selected) {
        HudPainter.drawStyledBox(g, x, y, w, 20, 3);
        HudPainter.drawPixelText(g, LevelScene.labelTexts[label], x + (w >> 1), y + 11, selected ? 9265 : 14212532, 3);
    }

    /**
     * Draws the row's main stat from fields 4 and 5, in style 2 on tab 0 and style 1 on tab 1. For
     * potions it adds a second effect line when itemData[4] is 8 or 9.
     */
    private static void drawItemRowA(Graphics g, int index, int x, int y) {
        short id = itemSlots[index][0];
        HudPainter.drawPixelText(g, LevelScene.labelTexts[BattleManager.statLabelIds[itemSlots[index][4]]], x + 5, y, 3085102, 0);
        if (tabIndex == 0) {
            drawStatChange(g, itemSlots[index][5], x + 48 + 7, y, 2);
        } else if (tabIndex == 1) {
            drawStatChange(g, itemSlots[index][5], x + 36 + 5, y, 1);
        }

        if (BattleManager.itemData[id / 100][id % 100].length >= 6 && id / 100 == 4 && (BattleManager.itemData[id / 100][id % 100][4] == 8 || BattleManager.itemData[id / 100][id % 100][4] == 9)) {
            HudPainter.drawPixelText(g, LevelScene.labelTexts[BattleManager.statLabelIds[BattleManager.itemData[id / 100][id % 100][4]]], x + 5, y + 14, 3085102, 0);
            drawStatChange(g, BattleManager.itemData[id / 100][id % 100][5], x + 48 + 7, y + 14, 2);
        }
    }

    /**
     * Reads the effect from itemData rather than from the row: code itemData[2] with value
     * itemData[3], plus a second line h pixels lower for codes 8 or 9 in itemData[4]. The value
     * sits 12 pixels further right for potions.
     */
    private static void drawItemRowB(Graphics g, int index, int x, int y, int h) {
        short id = itemSlots[index][0];
        HudPainter.drawPixelText(g, LevelScene.labelTexts[BattleManager.statLabelIds[BattleManager.itemData[id / 100][id % 100][2]]], x + 5, y, 3085102, 0);
        drawStatChange(g, BattleManager.itemData[id / 100][id % 100][3], x + ((id / 100 == 4) ? 36 + 12 : 36) + 5, y, 2);
        if (BattleManager.itemData[id / 100][id % 100].length >= 6 && (BattleManager.itemData[id / 100][id % 100][4] == 8 || BattleManager.itemData[id / 100][id % 100][4] == 9)) {
            HudPainter.drawPixelText(g, LevelScene.labelTexts[BattleManager.statLabelIds[BattleManager.itemData[id / 100][id % 100][4]]], x + 5, y + h, 3085102, 0);
            drawStatChange(g, BattleManager.itemData[id / 100][id % 100][5], x + 36 + 12 + 5, y + h, 2);
        }
    }

    private static void drawMoneyBar(Graphics g) {
        HudPainter.drawStyledBox(g, 80, 238, 80, 20, 6);
        HudPainter.drawImageFlagged(g, LevelScene.imageMon, 0, 90, 242, 0);
        HudPainter.drawNumber(g, BattleManager.getMoney(), 130, 252, 2, 33);
    }

    /**
     * Same layout as drawMoneyBar, but at a given y, with frame style 1 and an arbitrary value
     * such as a dialog total.
     */
    public static void drawMoneyBox(Graphics g, int y, int value) {
        HudPainter.drawStyledBox(g, 80, y, 80, 20, 1);
        HudPainter.drawImageFlagged(g, LevelScene.imageMon, 0, 90, y + 4, 0);
        HudPainter.drawNumber(g, value, 130, y + 14, 2, 33);
    }

    /**
     * Mode 0 places the level box under the name for the equipment page, and mode 1 places it
     * beside the portrait for the status page. Arrows appear only when the party has more than one
     * member.
     */
    private static void drawPartyMenu(Graphics g, int mode) {
        HudPainter.drawStyledBox(g, 52, 90, 40, 50, 1);
        // partySprites is filled only for menu type 0, so this needs that screen type.
        partySprites[listIndex].paint(g);
        if (partyCount > 1)
            HudPainter.drawArrowPair(g, 52, 108, 41, animTick >> 3, false);
        drawPlainButton(g, 43, 143, 60, BattleManager.heroNameIds[partyIds[listIndex]], true);
        switch (mode) {
            case 0:
                drawLevelBox(g, 43, 166, partyIds[listIndex]);
                return;
            case 1:
                drawLevelBox(g, 36 + 84, 93, partyIds[listIndex]);
                break;
        }
    }

    /**
     * y is moved down 3 to line the digits up with the labels. Style 1 draws a leading glyph,
     * style 3 also draws a trailing glyph 5 pixels per digit past x + 7, using the count that
     * drawNumber returns, and any other style draws the number alone.
     */
    private static void drawStatChange(Graphics g, int value, int x, int y, int style) {
        y += 3;
        switch (style) {
            case 1:
                HudPainter.drawImageClipped(g, LevelScene.uiImages[2], 65, 0, 5, 7, 0, x, y);
                HudPainter.drawNumber(g, value, x + 6, y, 2, 0);
                return;
            case 3:
                HudPainter.drawImageClipped(g, LevelScene.uiImages[2], 65, 0, 5, 7, 0, x, y);
                int n = HudPainter.drawNumber(g, value, x + 6, y, 2, 0);
                HudPainter.drawImageClipped(g, LevelScene.uiImages[2], 70, 0, 5, 7, 0, x + 7 + n * 5, y);
                return;
            default:
                HudPainter.drawNumber(g, value, x, y, 2, 0);
                return;
        }
    }

    private static void drawLabel(Graphics g, int index) {
        HudPainter.drawStyledBox(g, 70, 61, 100, 21, 1);
        HudPainter.drawPixelText(g, LevelScene.labelTexts[index], 121, 71, 14212532, 3);
    }

    /**
     * Codes 4 and 6 take style 3, which adds the trailing glyph in drawStatChange; every other
     * code takes style 1, with only the leading glyph.
     */
    private static int getStatGlyphStyle(int code) {
        switch (code) {
            case 4:
            case 6:
                return 3;
        }
        return 1;
    }

    /**
     * Same code split as getStatGlyphStyle: codes 4 and 6 draw in number style 2, all others in 0.
     */
    private static int getStatNumberStyle(int code) {
        switch (code) {
            case 4:
            case 6:
                return 2;
        }
        return 0;
    }

    /**
     * Also clears waitingResult so the save page accepts a confirm again.
     */
    private static void prepareMessage() {
        // The text depends on whether field 4 of the selected save slot is set (not -1).
        if (MainCanvas.saveData[MainCanvas.selectedSlot][4] != -1) {
            messageTextId = 36;
        } else {
            messageTextId = 35;
        }
        waitingResult = false;
    }

    /**
     * Copies lineup entries into partyIds in lineup order.
     */
    private static void loadParty(boolean withSprites) {
        partyCount = 0;
        // The bound includes lineupLast itself. Only lineup entries 0 to 2 count as party members.
        for (int i = 0; i <= BattleManager.lineupLast; i++) {
            if (BattleManager.lineup[i] >= 0 && BattleManager.lineup[i] <= 2) {
                partyIds[partyCount] = BattleManager.lineup[i];
                partyCount++;
            }
        }
        if (withSprites)
            for (int i = 0; i < partyCount; i++) {
                partySprites[i] = Sprite.copyOf(LevelScene.sprites[partyIds[i]]);
                // Sprites sit 40 pixels apart and are centred on x 120 past the background offset:
                // three members sit at 80, 120 and 160, and a single member at 120. The first gets
                // mode 5 and the rest get 1.
                partySprites[i].setPosition(BackgroundRenderer.getOffsetX() + 120 - partyCount * 20 + i * 40 + 20, BackgroundRenderer.getOffsetY() + 83 - 9 + 50, (i == 0) ? (byte)5 : (byte)1);
            }
    }

    /**
     * Moves every party sprite to the same point, 72 and 136 past the background offset, with mode
     * 5; the status and equipment pages paint only the sprite at listIndex.
     */
    private static void refreshPartyPanels() {
        for (int i = 0; i < partyCount; i++)
            partySprites[i].setPosition(BackgroundRenderer.getOffsetX() + 120 - 48, BackgroundRenderer.getOffsetY() + 83 - 9 + 50 + 12, (byte)5);
    }

    /**
     * -1 counts as in the party, so unowned items pass.
     */
    private static boolean isInParty(int id) {
        if (id == -1)
            return true;
        for (int i = 0; i < partyCount; i++) {
            if (partyIds[i] == id)
                return true;
        }
        return false;
    }

    /**
     * Sums a row's main stat and its field 6 % 10 extra pairs into a 13-entry array indexed by
     * stat code, so every code must be below 13. Example: main code 1 value 12, field 6 = 11, pair
     * code 4 value 3 gives result[1] = 12 and result[4] = 3. A row whose field 0 is below 0 gives
     * all zeros.
     */
    private static int[] computeStats(short[] stats) {
        int[] result = new int[13];
        if (stats[0] > -1) {
            result[stats[4]] = result[stats[4]] + stats[5];
            for (int i = 0; i < stats[6] % 10; i++)
                result[stats[7 + (i << 1)]] = result[stats[7 + (i << 1)]] + stats[8 + (i << 1)];
        }
        return result;
    }

    /**
     * Outside buy mode, draws the count of every bag row with the same id at one fixed point
     * beside the name.
     */
    private static void drawHeldCount(Graphics g, int index, int x, int y) {
        if (buyMode)
            return;
        for (int i = 0; i < BattleManager.bag.length; i++) {
            if (itemSlots[index][0] != -1 && itemSlots[index][0] == BattleManager.bag[i][0])
                HudPainter.drawNumber(g, BattleManager.bag[i][1], x + 20 + 20, y + 20 - 16, 2, 40);
        }
    }

    /**
     * Draws a three-row window over itemSlots, plus a scroll bar. The lit row is 0 for the first item,
     * 2 for the last when there are more than two items, and 1 otherwise. Example: with 5 items,
     * index 3 shows items 2..4 with item 3 in the middle row; index 4 shows 2..4 with the bottom
     * row lit.
     */
    private static void drawListWindow(Graphics g, int index) {
        // The window starts at row 0 while index is below 2, at index - 1 otherwise, and at
        // itemCount - 3 on the last item. With fewer than three items, the empty rows show label
        // 54 in color 14732264.
        int selected = 0;
        if (itemCount == 0) {
            selected = 0;
        } else if (index == 0) {
            selected = 0;
        } else if (index >= itemCount - 1 && itemCount > 2) {
            selected = 2;
        } else {
            selected = 1;
        }
        for (int i = 0; i < 3; i++)
            HudPainter.drawStyledBox(g, 70, 58 + 24 * i + 44 + 10, 100, 20, (i == selected) ? 3 : 2);
        if (itemCount < 3) {
            int n;
            for (n = 0; n < itemCount; n++) {
                int y = 58 + 24 * n + 44 + 20;
                short id = itemSlots[n][0];
                HudPainter.drawPixelText(g, BattleManager.itemNames[id / 100][id % 100], 120, y, (n == index) ? 9265 : 14212532, 3);
                drawHeldCount(g, n, 120, y);
            }
            for (n = itemCount; n < 3; n++)
                HudPainter.drawPixelText(g, LevelScene.labelTexts[54], 120, 58 + 24 * n + 44 + 20, 14732264, 3);
        } else {
            int n;
            if (index >= itemCount - 1)
                index = itemCount - 1;
            if (index == itemCount - 1) {
                for (n = index - 2; n < 1 + index; n++) {
                    int y = 58 + 24 * (n - index + 2) + 44 + 20;
                    short id = itemSlots[n][0];
                    HudPainter.drawPixelText(g, BattleManager.itemNames[id / 100][id % 100], 120, y, (n == index) ? 9265 : 14212532, 3);
                    drawHeldCount(g, n, 120, y);
                }
            } else {
                for (n = (index < 2) ? 0 : (index - 1); n < 3 + ((index < 2) ? 0 : (index - 1)); n++) {
                    int y = 58 + 24 * (n - ((index < 2) ? 0 : (index - 1))) + 44 + 20;
                    short id = itemSlots[n][0];
                    HudPainter.drawPixelText(g, BattleManager.itemNames[id / 100][id % 100], 120, y, (n == index) ? 9265 : 14212532, 3);
                    drawHeldCount(g, n, 120, y);
                }
            }
        }
        // With three or more items the scroll bar receives the clamped index.
        HudPainter.drawScrollBar(g, 188, 113, 62, itemCount, index);
    }
}
