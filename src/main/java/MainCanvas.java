/*
 * Runs the game. A thread repaints about every 60 ms, and each paint calls tick. Tick either
 * advances a screen transition, runs the purchase prompt or updates the current state, then paints
 * that state with any prompt and closing bands on top. Platform key events become bit masks in two
 * sets: presses, which are consumed when read, and held keys, which stay until release. The title
 * picks one of two record-store slots, and a new or loaded game goes through startStage and the
 * intro to the field. There, walking can open random battles, shops and the menu, and saveRecord
 * and loadRecord share one byte layout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import sms.SmsBilling;

/**
 * The game canvas and its loop. Each frame runs tick: the current state's update, then its paint.
 * States: 1 title, 2 level intro, 4 field, 8 battle, 11 menu. Keys are bit masks: bit n for
 * keypad digit n, 12 LEFT, 13 RIGHT, 14 UP, 15 DOWN, 16 FIRE, 17 left soft key, 18 right soft key.
 */
public final class MainCanvas extends Canvas implements Runnable {
    /**
     * Screen number that update and paintState switch on; a state without a case does nothing in
     * that half of the tick, e.g. 2 is painted as the intro but has no update here.
     */
    public static int currentState = 1;
    /**
     * True from the scripted opening battle until the next battle-ending transition, which turns
     * it into storyFlag.
     */
    public static boolean showOpening = false;
    /**
     * Set once the opening battle has ended through the field transition; saved and loaded with
     * the record.
     */
    public static boolean storyFlag = false;
    /**
     * When true, key 0 in a battle not yet won offers the defeat-all purchase.
     */
    public static boolean smsEnabled = true;
    public static boolean newGameFlag = false;
    public static boolean loadGameFlag = false;
    /**
     * True while the party is moved as a cursor instead of walking; updateField then hands each
     * frame to updateFlight, and startStage resets it.
     */
    public static boolean flying = false;
    public static boolean levelsReset = false;
    public static int chapterId = 0;
    public static int selectedSlot = 0;
    // Per save slot: leader level, money, chapter, party size, level number (-1: empty slot).
    public static int[][] saveData = new int[2][5];
    public static String[] scrollLines;
    public static int scrollPositions;

    /**
     * One record store per save slot, indexed by selectedSlot.
     */
    private static final String[] RECORD_NAMES = {"jzsy_l1", "jzsy_l2"};
    // Enemy kinds and their base level for each level number.
    private static final byte[][] AREA_ENEMIES = {{}, {0, 1, 2, 3}};
    private static final byte[] AREA_LEVELS = {1, 2};
    /**
     * Indexed by chapter in showHintMessage.
     */
    private static final String[] HINTS = {"去东边的商店看看"};
    // Walking keys in facing order (down, up, left, right) and the step of each facing.
    private static final int[] DIRECTION_KEYS = {33024, 16388, 4112, 8256};
    private static final int[] STEP_X = {0, 0, -6, 6};
    private static final int[] STEP_Y = {6, -6, 0, 0};

    /**
     * Keys pressed since they were last consumed; keyPressed adds bits, and consumeKey,
     * consumeAnyKey and clearKeys remove them.
     */
    private static int pressedKeys = 0;
    /**
     * Keys currently down; only keyReleased clears bits here.
     */
    private static int heldKeys = 0;
    /**
     * Where finishTransition leads: 14 back to the field, any other value to the title.
     */
    private static int transitionTarget = 0;
    /**
     * Frames left in the closing-band transition; while above zero, neither the state update nor
     * the purchase prompt runs.
     */
    private static int transitionTicks = 0;
    /**
     * Pending purchase code, or 0 for none; a non-zero value blocks the state update and is
     * painted over the screen.
     */
    private static int purchaseId = 0;
    /**
     * Set by a new game so the first free field update starts the scripted opening battle.
     */
    private static boolean openingPending = false;
    /**
     * Leader position at the last field update; a change means the party moved, which drives
     * followers, the camera and encounter rolls.
     */
    private static int leaderX;
    private static int leaderY;
    private static String rewardTitle = "";
    private static String rewardText = "";
    private static short[] rewardName;
    /**
     * Growth frames of the reward box; 4 means fully open, so starting at 4 means no reward is
     * opening.
     */
    private static int rewardFrames = 4;

    /**
     * Written by start and stop from other threads and read by the loop, hence volatile.
     */
    private volatile boolean running = false;
    private Thread thread;

    /**
     * Loads the shared tables, images and data sets, then reads the save summaries so the title
     * can list both slots on its first paint.
     */
    public MainCanvas() {
        setFullScreenMode(true);
        LevelScene.loadTables();
        LevelScene.loadUiImages();
        BattleManager.initStats();
        BattleScreen.loadMonsterData("m");
        BattleScreen.loadBossData("b");
        BattleManager.loadBattleShopData("s");
        BattleManager.loadShopData("k");
        BattleScreen.initMenuActions();
        prepareRecordAccess();
    }

    void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Joins the loop thread only when called from another thread, since a thread joining itself
     * would wait forever.
     */
    void stop() {
        running = false;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                ;
            }
        }
    }

    /**
     * serviceRepaints waits for the pending paint, so each tick finishes before the sleep and
     * ticks never overlap; a frame lasts about 60 ms plus the tick's own time.
     */
    public void run() {
        while (running) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                ;
            }
        }
    }

    protected void paint(Graphics graphics) {
        tick(graphics);
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        pressedKeys |= bit;
        heldKeys |= bit;
    }

    protected void keyReleased(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    /**
     * Digits map to bits 0 to 9, e.g. KEY_NUM5 gives 1 << 5. They are checked first, so keypad 2
     * gives bit 2 rather than UP's bit 14, which is why the walking masks carry both bits. Codes
     * -6 and -7 are taken as the soft keys, and any other unknown key gives 0, setting no bit.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << keyCode - KEY_NUM0;
        }
        if (keyCode == -6 || keyCode == -7) {
            return 1 << (keyCode == -6 ? 17 : 18);
        }
        switch (getGameAction(keyCode)) {
            case LEFT:
                return 1 << 12;
            case RIGHT:
                return 1 << 13;
            case UP:
                return 1 << 14;
            case DOWN:
                return 1 << 15;
            case FIRE:
                return 1 << 16;
            default:
                return 0;
        }
    }

    // Reading a press consumes it, so one press acts once.
    public static boolean consumeKey(int mask) {
        if ((pressedKeys & mask) == 0) {
            return false;
        }
        pressedKeys &= ~mask;
        return true;
    }

    public static boolean isKeyHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    /**
     * Clears every pending press and answers whether there was any, for screens that move on at
     * any key.
     */
    public static boolean consumeAnyKey() {
        boolean any = pressedKeys != 0;
        pressedKeys = 0;
        return any;
    }

    public static void clearKeys() {
        pressedKeys = 0;
    }

    // A new screen starts with no presses left over from the last one.
    public static void setState(int state) {
        currentState = state;
        clearKeys();
    }

    /**
     * A running transition suspends both the purchase prompt and the state update until it reaches
     * zero and finishTransition switches screens. A pending purchase likewise freezes the state
     * underneath, which is still painted.
     */
    public static void tick(Graphics graphics) {
        if (transitionTicks > 0) {
            if (--transitionTicks == 0) {
                finishTransition();
            }
        } else if (purchaseId != 0) {
            updatePurchase();
        } else {
            update();
        }
        paintState(graphics);
        if (purchaseId != 0) {
            paintPurchase(graphics);
        }
        // Bands grow 20 px per frame: with 7 ticks left each is 20 px, with 1 left 140 px. On the
        // frame the count reaches 0, finishTransition has already run and no band is drawn.
        if (transitionTicks > 0) {
            // Black bands close in from the top and the bottom.
            HudPainter.fillRect(graphics, 0, 0, 240, (8 - transitionTicks) * 20, 0);
            // The bottom band starts at 320 minus its height and is drawn 160 tall, so it always
            // reaches the screen bottom.
            HudPainter.fillRect(graphics, 0, 320 - (8 - transitionTicks) * 20, 240, 160, 0);
        }
    }

    private static void update() {
        switch (currentState) {
            case 1:
                updateTitle();
                break;
            case 4:
                updateField();
                break;
            case 8:
                // A battle waits while a dialog is open.
                if (!HudPainter.dialogActive) {
                    updateBattle();
                }
                break;
            case 11:
                EquipMenu.update();
                break;
        }
    }

    private static void paintState(Graphics graphics) {
        switch (currentState) {
            case 1:
                paintTitle(graphics);
                break;
            case 2:
                HudPainter.fillScreen(graphics, 0);
                LevelScene.paint(graphics);
                break;
            case 4:
                BackgroundRenderer.drawAt(graphics, BackgroundRenderer.getOffsetX(), BackgroundRenderer.getOffsetY());
                HudPainter.renderEntities(graphics);
                HudPainter.paintMessage(graphics);
                HudPainter.paintDialog(graphics);
                break;
            case 8:
                Midlet.instance.battle.paint(graphics);
                HudPainter.paintMessage(graphics);
                HudPainter.paintDialog(graphics);
                break;
            case 11:
                EquipMenu.paint(graphics);
                // The menu list itself does not paint messages, such as the hint page's.
                if (EquipMenu.state == 0) {
                    HudPainter.paintMessage(graphics);
                }
                break;
        }
    }

    private static void updateTitle() {
        // Up, down, 2 or 8 (bits 14 and 2, 15 and 8) swap between the two slots; confirm is 5,
        // FIRE or the left soft key (bits 5, 16, 17).
        if (consumeKey(16388 | 33024)) {
            selectedSlot = 1 - selectedSlot;
        } else if (consumeKey(196640)) {
            // Level number -1 marks an empty slot, which starts a new game; any other slot has its
            // record loaded.
            if (saveData[selectedSlot][4] == -1) {
                startNewGame();
            } else {
                continueGame();
            }
        }
    }

    private static void paintTitle(Graphics graphics) {
        HudPainter.fillScreen(graphics, 0x182848);
        HudPainter.drawText(graphics, "选择存档", 120, 90, 17, 0xffffff);
        for (int slot = 0; slot < 2; ++slot) {
            HudPainter.fillRect(graphics, 40, 130 + slot * 50, 160, 36, slot == selectedSlot ? 0x906820 : 0x303848);
            // Filled slots show the leader level and money from the saveData summary.
            String text = saveData[slot][4] == -1 ? "新游戏" : "等级" + saveData[slot][0] + " 金钱" + saveData[slot][1];
            HudPainter.drawText(graphics, "存档" + (slot + 1) + "：" + text, 120, 140 + slot * 50, 17, 0xffffff);
        }
    }

    private static void startNewGame() {
        BattleScreen.loadMonsterData("m");
        newGameFlag = true;
        loadGameFlag = false;
        // Difficulty 1 picks the second row of AREA_ENEMIES and AREA_LEVELS in startStage.
        BattleManager.initGameData();
        BattleScreen.difficulty = 1;
        chapterId = 0;
        storyFlag = false;
        startStage();
        // startStage does not read this flag; the opening battle begins at the first field update
        // with no message or dialog open.
        openingPending = true;
    }

    private static void continueGame() {
        // A record that can't be read leaves the title screen as it is.
        if (!loadRecord(RECORD_NAMES[selectedSlot])) {
            return;
        }
        newGameFlag = false;
        loadGameFlag = true;
        BattleManager.initGameData();
        startStage();
    }

    /**
     * Loads the level and plays its intro, which ends in the field. A new game starts the party at
     * the leader's entry; a continued one where it was saved (BattleManager.cursorX/Y).
     */
    public static void startStage() {
        LevelScene.loadLevel();
        LevelScene.initSprites();
        LevelScene.initBackground();
        LevelScene.loadAssets();
        // difficulty indexes both area tables, so it must be 0 or 1 here; e.g. 1 gives enemy kinds
        // 0 to 3 with base level 2.
        BattleManager.areaEnemies = AREA_ENEMIES[BattleScreen.difficulty];
        BattleScreen.baseEnemyLevel = AREA_LEVELS[BattleScreen.difficulty];
        prepareIntro();
        LevelScene.playMusic(BackgroundRenderer.levelMusic);
        flying = false;
        // A loaded game has already set cursorX and cursorY from the saved leader position.
        if (!loadGameFlag) {
            BattleManager.cursorX = LevelScene.sprites[BattleManager.lineup[0]].x;
            BattleManager.cursorY = LevelScene.sprites[BattleManager.lineup[0]].y;
        }
        // Every party member starts stacked on the same point.
        for (int member = 0; member <= BattleManager.lineupLast; ++member) {
            LevelScene.sprites[BattleManager.lineup[member]].setX(BattleManager.cursorX);
            LevelScene.sprites[BattleManager.lineup[member]].setY(BattleManager.cursorY);
        }
        BattleManager.showParty(true);
        // Recording the start point keeps the first field update from counting it as a move, which
        // would update followers, scroll and roll for a battle.
        leaderX = BattleManager.cursorX;
        leaderY = BattleManager.cursorY;
        setState(2);
    }

    // The level's title tiles (20 px cells, one column per tilesPerColumn tiles) and the panels.
    private static void prepareIntro() {
        LevelScene.tileImage = LevelScene.getImage("/f/t" + BattleScreen.difficulty);
        LevelScene.tilesPerColumn = LevelScene.tileImage.getHeight() / 20;
        // Integer division drops partial cells; e.g. a 100 by 60 image has 3 tiles per column and
        // 5 columns, 15 tiles.
        LevelScene.tileCount = LevelScene.tileImage.getWidth() / 20 * LevelScene.tilesPerColumn;
        LevelScene.panelImage = LevelScene.getImage("/f/panel");
        LevelScene.panelWidth = LevelScene.panelImage.getWidth();
        LevelScene.panelHeight = LevelScene.panelImage.getHeight();
        LevelScene.topImage = LevelScene.getImage("/f/top");
        LevelScene.bottomImage = LevelScene.getImage("/f/bottom");
        LevelScene.targetX = 120;
        LevelScene.targetY = 100;
        LevelScene.panelX = 80;
        LevelScene.panelY = 60;
        LevelScene.flashDone = false;
        LevelScene.firstEffectDone = false;
        LevelScene.fading = false;
        LevelScene.fadeFinished = false;
        LevelScene.fadedColumns = 0;
        LevelScene.fadeTicks = 0;
        LevelScene.revealCount = 0;
        LevelScene.flashTicks = 0;
        LevelScene.flashCount = 0;
        LevelScene.effects[0] = LevelScene.loadEffect("e0");
        LevelScene.effects[1] = LevelScene.loadEffect("e1");
    }

    private static void updateField() {
        // Nothing moves while a message or dialog is up, and the opening battle also waits for
        // them.
        if (HudPainter.messageActive || HudPainter.dialogActive) {
            return;
        }
        if (openingPending) {
            openingPending = false;
            showOpening = true;
            // The scripted opening fights enemy kinds 0, 1 and 2.
            BattleScreen.enemyChoice = new byte[] {0, 1, 2};
            BattleScreen.openingEnemyCount = 3;
            openBattle();
            return;
        }
        if (flying) {
            updateFlight();
            return;
        }
        Sprite leader = LevelScene.sprites[BattleManager.lineup[0]];
        // The order of checks sets priority when keys arrive together: menu, then key 0, then
        // shop, then walking; each acts and ends the update.
        if (consumeKey(1 << 17)) {
            EquipMenu.openScreen(0);
            return;
        }
        if (consumeKey(1)) {
            BattleManager.centerCursor();
            return;
        }
        if (consumeKey(1 << 5 | 1 << 16)) {
            openShopNear(leader);
            return;
        }
        // Only one facing moves per frame, the first held in DIRECTION_KEYS order, so down wins
        // over the others.
        int direction = heldDirection();
        // If no key is held or the leader can't take the facing, it is deselected instead of
        // stepping.
        if (direction != -1 && leader.tryAssign((byte) direction)) {
            step(leader, direction);
        } else {
            BattleManager.deselect(leader);
        }
        if (leader.x != leaderX || leader.y != leaderY) {
            leaderX = leader.x;
            leaderY = leader.y;
            BattleManager.updateFollowers();
            BackgroundRenderer.scrollTo(leader.x - 120, leader.y - 160);
            // Only a roll of 0 out of 0 to 99 passes, so each frame the leader moves carries a 1
            // in 100 chance of a random battle.
            if (Decoder.randomInRange(0, 99) < 1) {
                openBattle();
            }
        }
    }

    // One step in the facing's direction, kept 8 px inside the map.
    private static void step(Sprite sprite, int direction) {
        // e.g. on a map 30 tiles wide (480 px), x 476 plus 6 gives 482, which becomes 472.
        sprite.moveTo(clamp(sprite.x + STEP_X[direction], BackgroundRenderer.farTiles[0].length << 4), clamp(sprite.y + STEP_Y[direction], BackgroundRenderer.farTiles.length << 4), (byte) 0);
    }

    private static int clamp(int value, int size) {
        return value < 8 ? 8 : (value > size - 8 ? size - 8 : value);
    }

    private static int heldDirection() {
        for (int direction = 0; direction < 4; ++direction) {
            if (isKeyHeld(DIRECTION_KEYS[direction])) {
                return direction;
            }
        }
        return -1;
    }

    // Flying: the cursor moves with the party round it; confirm lands, back cancels.
    private static void updateFlight() {
        // Flight steps the level's base sprite as the cursor like a walker and scrolls to keep it
        // centred.
        Sprite cursor = LevelScene.baseSprite;
        // Confirm (5, FIRE, left soft key) tries to land; the right soft key (bit 18) cancels the
        // move.
        if (consumeKey(196640)) {
            BattleManager.tryLand();
            return;
        }
        if (consumeKey(262144)) {
            BattleManager.cancelMove();
            return;
        }
        int direction = heldDirection();
        if (direction != -1) {
            step(cursor, direction);
            BattleManager.moveUnits((byte) 1, true);
            BackgroundRenderer.scrollTo(cursor.x - 120, cursor.y - 160);
        }
    }

    /**
     * A shop is an entry with flag 32 in params[1] and its shop code in params[2]; the code picks
     * the stock in BattleManager.shopStocks through Assets.shopCodes.
     */
    private static void openShopNear(Sprite leader) {
        // Takes the first shop entry, in table order, within 24 px of the leader on both axes.
        for (int entry = 0; entry < LevelScene.entryCount; ++entry) {
            Sprite shop = LevelScene.sprites[LevelScene.spriteSlots[entry]];
            if ((LevelScene.entryParams[entry][1] & 32) != 0 && Math.abs(shop.x - leader.x) <= 24 && Math.abs(shop.y - leader.y) <= 24) {
                // Every stock is scanned, so the last matching code wins; if none matches,
                // Assets.slot keeps the stock it had.
                for (int stock = 0; stock < Assets.shopCodes.length; ++stock) {
                    if (Assets.shopCodes[stock] == LevelScene.entryParams[entry][2]) {
                        Assets.slot = stock;
                    }
                }
                // The shop screen gets the chosen stock's length as its item count.
                BattleManager.shopItemCount = BattleManager.shopStocks[Assets.slot].length;
                EquipMenu.openScreen(1);
                return;
            }
        }
    }

    private static void openBattle() {
        // Each battle gets a fresh BattleScreen held by the midlet, which paintState and
        // updateBattle read and finishTransition releases.
        BattleScreen battle = new BattleScreen();
        Midlet.instance.battle = battle;
        battle.reset();
        setState(8);
    }

    private static void updateBattle() {
        BattleScreen battle = Midlet.instance.battle;
        // Key 0 in an unwon battle with SMS enabled opens the defeat-all purchase instead of
        // updating the battle that frame.
        if (smsEnabled && !battle.won && consumeKey(1)) {
            openDialog(-3, true);
            return;
        }
        battle.update();
    }

    // 14 ends the battle and returns to the field; 13 releases the level and returns to the title.
    public static void startTransitionOut(int target) {
        transitionTarget = target;
        transitionTicks = 8;
    }

    private static void finishTransition() {
        // 14 releases the battle and, if it was the opening one, sets storyFlag before returning
        // to the field.
        if (transitionTarget == 14) {
            Midlet.instance.battle.release();
            Midlet.instance.battle = null;
            if (showOpening) {
                storyFlag = true;
            }
            showOpening = false;
            setState(4);
            return;
        }
        // Any other target stops the music, frees the level, rereads both save summaries so the
        // title shows the current slots, and returns to the title.
        LevelScene.stopMusic();
        LevelScene.releaseAll();
        showOpening = false;
        prepareRecordAccess();
        setState(1);
    }

    // Purchases: -2 revives the party, -3 defeats every enemy, -6 gives 5000 money.
    public static void openDialog(int purchase, boolean confirm) {
        // Only the purchase code is kept; clearing presses stops the key that opened the prompt
        // from answering it at once.
        purchaseId = purchase;
        clearKeys();
    }

    public static boolean isUnlocked(int purchase) {
        return SmsBilling.isPaid(purchase);
    }

    /**
     * purchaseId is cleared before billing, so the prompt closes whether or not the purchase goes
     * through; a failed one shows a red message.
     */
    private static void updatePurchase() {
        if (consumeKey(196640)) {
            int purchase = purchaseId;
            purchaseId = 0;
            if (!SmsBilling.purchase(purchase)) {
                HudPainter.showMessage("购买失败", 16711680);
            } else if (purchase == -2) {
                Midlet.instance.battle.reviveParty();
            } else if (purchase == -3) {
                Midlet.instance.battle.defeatAllEnemies();
            } else if (purchase == -6) {
                BattleManager.addMoney(5000);
            }
        } else if (consumeKey(262144)) {
            purchaseId = 0;
        }
    }

    private static void paintPurchase(Graphics graphics) {
        // Any code other than -2 and -3 is shown as the money item.
        String item = purchaseId == -2 ? "复活全体队员" : (purchaseId == -3 ? "消灭全部敌人" : "获得5000金钱");
        HudPainter.drawBox(graphics, 37, 120, 166, 80, 6);
        HudPainter.drawText(graphics, item, 120, 158, 33, 16776960);
        HudPainter.drawText(graphics, "是否购买？", 120, 162, 17, 14732264);
        HudPainter.drawSoftKeyIcons(graphics, true, true);
    }

    public static void showHintMessage(int chapter) {
        HudPainter.showMessage(HINTS[chapter], 3085102);
    }

    // Victory rewards: each shows a box that BattleScreen paints through paintRewardDialog.
    private static void showReward(String title, String text, short[] name) {
        rewardTitle = title;
        rewardText = text;
        rewardName = name;
        // Restarting at 0 makes the box grow open again over the next four paints.
        rewardFrames = 0;
    }

    public static void showExpGain(int member, int exp) {
        BattleManager.addExp(member, exp);
        showReward(BattleManager.heroNames[member] + "获得经验", String.valueOf(exp), null);
    }

    public static void showLevelUp(int member, int level) {
        showReward(BattleManager.heroNames[member] + "升级了", "等级：" + level, null);
    }

    public static void showSkillLearned(int member, int skill) {
        showReward(BattleManager.heroNames[member] + "习得技能", BattleManager.skillNames[skill], null);
    }

    public static void showGold(int amount) {
        BattleManager.addMoney(amount);
        showReward("获得金钱", String.valueOf(amount), null);
    }

    public static void showItemGain(int itemId, int amount, boolean quiet) {
        BattleManager.addItem(itemId, amount);
        // itemId packs a category and an index, e.g. 305 names item 5 of category 3.
        showReward("获得物品 ×" + amount, null, BattleManager.itemNames[itemId / 100][itemId % 100]);
    }

    // A reward box that has finished opening gives way to the next confirm press.
    public static boolean isRewardSettled() {
        return rewardFrames >= 4;
    }

    public static void paintRewardDialog(Graphics graphics) {
        // The box grows in paint, one step per frame: heights 20, 40, 60, 80 px with its top at
        // 150, 140, 130, 120, so it stays centred on y 160. Text appears only at full size.
        if (rewardFrames < 4) {
            ++rewardFrames;
        }
        HudPainter.drawBox(graphics, 37, 160 - rewardFrames * 10, 166, rewardFrames * 20, 6);
        if (rewardFrames < 4) {
            return;
        }
        HudPainter.drawText(graphics, rewardTitle, 120, 158, 33, 16776960);
        if (rewardName != null) {
            HudPainter.drawPixelText(graphics, rewardName, 120, 162, 14732264, 17);
        } else {
            HudPainter.drawText(graphics, rewardText, 120, 162, 17, 14732264);
        }
    }

    // Reads the summary of both save slots into saveData; a missing record is an empty slot.
    public static void prepareRecordAccess() {
        // A missing store or short record throws, and the whole slot becomes the empty summary
        // with level number -1.
        for (int slot = 0; slot < 2; ++slot) {
            try {
                DataInputStream stream = openRecord(RECORD_NAMES[slot]);
                for (int field = 0; field < 5; ++field) {
                    saveData[slot][field] = stream.readInt();
                }
            } catch (Exception e) {
                saveData[slot] = new int[] {0, 0, 0, 0, -1};
            }
        }
    }

    private static DataInputStream openRecord(String name) throws Exception {
        // Opening without creating makes a never-saved slot throw; the record bytes are copied out
        // before the store is closed.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    /** Writes the whole game state to the record store and answers whether it could. */
    public static boolean saveRecord(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The first five ints are the summary that prepareRecordAccess reads into saveData:
            // leader level, money, chapter, party size and difficulty as the level number. The
            // rest is the full state loadRecord reads back.
            out.writeInt(BattleManager.getLevel(BattleManager.lineup[0]));
            out.writeInt(BattleManager.getMoney());
            out.writeInt(chapterId);
            out.writeInt(BattleManager.lineupLast + 1);
            out.writeInt(BattleScreen.difficulty);
            out.writeBoolean(storyFlag);
            out.writeByte(LevelScene.volumeLevel);
            out.writeShort(LevelScene.sprites[BattleManager.lineup[0]].x);
            out.writeShort(LevelScene.sprites[BattleManager.lineup[0]].y);
            out.writeByte(BattleManager.lineupLast);
            // lineup goes out as raw bytes with no length, so loading needs a lineup array of the
            // same length.
            out.write(BattleManager.lineup);
            // Exactly three members are stored, whatever the party size.
            for (int member = 0; member < 3; ++member) {
                out.writeByte(BattleManager.levels[member]);
                out.writeInt(BattleManager.exps[member]);
                out.writeShort(BattleManager.curStats[member][2]);
                out.writeShort(BattleManager.curStats[member][3]);
                writeRows(out, BattleManager.equipSlots[member]);
            }
            writeRows(out, BattleManager.bag);
            // The number of skill entries is not stored; loading reads skillCount entries, so that
            // count must match the one at save time.
            for (int skill = 0; skill < BattleManager.skillCount; ++skill) {
                out.writeInt(BattleManager.skillProgress[skill][0]);
                out.writeInt(BattleManager.skillProgress[skill][1]);
                out.writeShort(BattleManager.skillTable[skill][10]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            // A new store gets its first record, which has ID 1; later saves overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * No sizes are written: the array shapes decide how many shorts go out, and readRows relies on
     * arrays of the same shape.
     */
    private static void writeRows(DataOutputStream out, short[][] rows) throws IOException {
        for (int row = 0; row < rows.length; ++row) {
            for (int column = 0; column < rows[row].length; ++column) {
                out.writeShort(rows[row][column]);
            }
        }
    }

    /**
     * Fills the existing arrays in place, row by row.
     */
    private static void readRows(DataInputStream in, short[][] rows) throws IOException {
        for (int row = 0; row < rows.length; ++row) {
            for (int column = 0; column < rows[row].length; ++column) {
                rows[row][column] = in.readShort();
            }
        }
    }

    // Reads back what saveRecord wrote, in the same order.
    private static boolean loadRecord(String name) {
        try {
            DataInputStream in = openRecord(name);
            // Leader level and party size belong to the summary; they are read here only to keep
            // the stream in step.
            in.readInt();
            BattleManager.setMoney(in.readInt());
            chapterId = in.readInt();
            in.readInt();
            BattleScreen.difficulty = (byte) in.readInt();
            storyFlag = in.readBoolean();
            LevelScene.volumeLevel = in.readByte();
            // The saved leader position becomes the cursor, where startStage places the whole
            // party.
            BattleManager.cursorX = in.readShort();
            BattleManager.cursorY = in.readShort();
            BattleManager.lineupLast = in.readByte();
            in.readFully(BattleManager.lineup);
            for (int member = 0; member < 3; ++member) {
                BattleManager.levels[member] = in.readByte();
                BattleManager.exps[member] = in.readInt();
                BattleManager.curStats[member][2] = in.readShort();
                BattleManager.curStats[member][3] = in.readShort();
                readRows(in, BattleManager.equipSlots[member]);
            }
            readRows(in, BattleManager.bag);
            for (int skill = 0; skill < BattleManager.skillCount; ++skill) {
                BattleManager.skillProgress[skill][0] = in.readInt();
                BattleManager.skillProgress[skill][1] = in.readInt();
                BattleManager.skillTable[skill][10] = in.readShort();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
