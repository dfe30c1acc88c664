/*
 * Holds the static party and character state of an RPG: the lineup of sprite indices, levels,
 * experience, stats, bag, equipment, money, skill progress and shop tables read from resources.
 * initStats must run before initGameData, which loads item rows and then either seeds a new game
 * (bag, lineup, levels, money) or recomputes stats for a loaded one. Stats flow from level
 * formulas in BattleScreen tables into baseStats, then equipment bonuses into maxStats, then
 * clamping into curStats. While MainCanvas.flying is set, members are placed at OFFSETS around
 * LevelScene.baseSprite; when walking, updateFollowers makes each follower replay its
 * predecessor's recorded positions. Bag and equipment rows share one layout: column 0 is the item
 * id (category*100 + index), column 1 the count, item attributes from column 2 on.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 战斗管理器
 * <p>
 * 战斗管理器负责管理与RPG战斗相关的数据，包括队伍管理、镜头跟随、移动控制等功能。
 * </p>
 */
public final class BattleManager {
    // 角色名称文字编号
    public static final byte[] heroNameIds = {0x09, 0x0A, 0x0B, 0x0C};
    // 角色名称
    public static final String[] heroNames = new String[]{"慕容妍", "刘彦", "蓝玉", "蓝玉"};
    // 角色等级数据
    public static byte[] levels = new byte[3];
    // 角色经验数据
    public static int[] exps = new int[3];

    // 当前金钱
    private static int money = 0;
	
	// 基础属性数据
    public static short[][] baseStats;
	// 当前属性值
    public static short[][] curStats;
	// 最大属性值
    public static short[][] maxStats;
	// 属性数量
    public static int statCount;

    // 物品背包
    public static short[][] bag = new short[50][15];
	// 装备槽数据
    public static short[][][] equipSlots = new short[3][4][15];
    
    // 战斗商店物品表
    public static short[][] battleShopItems;
    
    // 商店库存表
    public static short[][][] shopStocks;

    public static int shopItemCount;
    public static short skillTableColumns;

    // 光标X坐标(世界像素坐标)
    public static int cursorX = -1;
    // 光标Y坐标(世界像素坐标)
    public static int cursorY = -1;

    // 默认移动参数
    public static byte moveSpeed = 1;

    // 当前队伍成员索引(LevelScene.sprites中的索引)
    public static byte[] lineup = new byte[3];
    // 队伍最后一名成员的下标(0-2, 对应1人/2人/3人队)
    public static byte lineupLast = 0;

    // 队伍成员相对于光标精灵的偏移量[队伍最后成员下标][成员][X偏移, Y偏移]
    private static final byte[][][] OFFSETS = {
        {
            { 0, -28}
        },
        {
            {-13, -28},
            { 13, -28}
        },
        {
            {  0, -30},
            {-17, -26},
            { 17, -26}
        },
        {
            {  6, -34},
            {-20, -27},
            { 20, -27},
            { -6, -24}
        }
    };

	// 跟随逻辑核心变量(独立于精灵对象，存储领队历史记录)
	// 支持最多2个跟随者的历史记录，每个记录包含3层历史数据
	private static short[][] lastX = new short[3][2];     // [层级][跟随者索引]
	/**
	 * Has the same [layer][follower] shape as lastX. Layer 0 is the newest record and layer 2 the
	 * oldest, and the oldest is where the following member is placed.
	 */
	private static short[][] lastY = new short[3][2];
	/**
	 * Holds facings recorded alongside lastX/lastY; shiftFollowerHistory applies one only when it
	 * differs from the follower's current facing.
	 */
	private static byte[][] lastFacing = new byte[3][2];

    // 物品数据
    public static short[][][] itemData = null;
    // 物品名称
    public static short[][][] itemNames = null;

    public static final int[] statLabelIds = {23, 24, 20, 21, 26, 27, 25, 22, 28, 29};

    // 各类装备比较的属性
    public static final byte[][] COMPARED_STATS = {
        {0, 4, 6, 2, 3},
        {1, 4, 5, 2, 3},
        {1, 4, 5, 2, 3},
        {1, 4, 5, 2, 3}
    };
    // 比较属性数量
    public static final int COMPARED_STAT_COUNT = COMPARED_STATS[0].length;
    
    // 反击几率
    public static final byte[] counterChances = {20, 22, 24, 26, 28, 30, 32, 33, 34, 35, 35};
    /**
     * Indexed like counterChances by skill 0's level in skillProgress[0][0]; at level 0,
     * showSkillInfo shows a 20% chance and 10% reflected damage.
     */
    public static final byte[] counterDamages = {10, 15, 19, 22, 25, 28, 31, 34, 37, 40, 40};

    public static boolean counterArmed = false;
    
    // 技能配置数据
    public static final byte[][] knockbackTable = {
        { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50},
        { 8,  8,  9,  9, 10, 10, 11, 11, 12, 12},
        {12, 13, 14, 15, 16, 17, 18, 19, 20, 21},
        {14, 18, 22, 26, 30, 34, 38, 42, 46, 50},
        {12, 16, 18, 22, 26, 30, 34, 38, 42, 46},
        {20, 20, 20, 20, 20, 20, 20, 20, 20, 20},
        {20, 21, 22, 23, 24, 25, 26, 27, 28, 29},
        { 0,  1,  2,  3,  4,  5,  6,  7,  8,  9}
    };
    
    // 各角色的技能表
    public static final byte[][] heroSkills = {
        { 0, 1, 2, 3},
        { 4, 5, 6, 7},
        { 8, 9, 10},
    };
    
    // 技能信息数组
    public static final String[] infoLines = new String[3];
    // 技能名称数组
    public static final String[] skillNames = {
        "斗转星移", "八仙过海", "引气归元", "凤舞九天", "仙人指路", "聚气凝血", "罗汉降龙", "太极神功", "排山倒海", "扫叶刀法", "黑龙破戒"
    };
    // 技能ID数组
    public static final int[] skillIds = {   62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 80 };
    // 技能数量
    public static final byte skillCount = (byte) skillNames.length;
    // 技能数据表
    public static short[][] skillTable;
    // 上一个技能ID
    public static short lastSkillId;
    
    // 技能各等级数据表[技能][等级]
    public static final short[][] proficiencyCaps = {
        {3, 5, 7, 12, 18, 25, 33, 42, 50, 1},
        {9, 20, 35, 54, 77, 105, 139, 180, 229, 1},
        {3, 5, 8, 12, 17, 23, 30, 38, 47, 1},
        {8, 10, 13, 17, 22, 28, 35, 43, 52, 1},
        {9, 12, 16, 21, 27, 34, 42, 51, 61, 1},
        {3, 5, 8, 12, 17, 23, 30, 38, 47, 1},
        {10, 12, 15, 19, 24, 30, 37, 45, 54, 1},
        {3, 5, 8, 12, 17, 23, 30, 38, 47, 1},
        {15, 25, 36, 48, 61, 75, 90, 106, 123, 1},
        {10, 12, 15, 19, 24, 30, 37, 45, 54, 1},
        {3, 5, 8, 12, 17, 23, 30, 38, 47, 1},
    };

    // 技能伤害/回复百分比[技能][技能等级]
    public static final short[][] damageCoefficients = {
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {118, 122, 127, 133, 140, 148, 157, 167, 188, 200},
        {30, 31, 33, 36, 40, 45, 51, 58, 66, 75},
        {111, 115, 120, 126, 133, 141, 150, 160, 171, 183},
        {123, 126, 130, 135, 141, 148, 156, 165, 175, 186},
        {30, 31, 33, 36, 40, 45, 51, 58, 66, 75},
        {111, 115, 120, 126, 133, 141, 150, 160, 171, 183},
        {127, 133, 140, 148, 157, 167, 188, 200, 213, 227},
        {111, 115, 120, 126, 133, 141, 150, 160, 171, 183},
        {118, 122, 127, 133, 140, 148, 157, 167, 188, 200},
        {131, 135, 141, 148, 156, 165, 175, 186, 198, 211}
    };
    
    public static final short[] upgradeCosts = {75, 100, 150, 240, 345, 465, 600, 750, 920, 0};
    
    // 每个技能的数据，[0]为技能等级索引
    public static int[][] skillProgress = new int[skillCount][2];
	
	public static byte[] areaEnemies;

	public static byte battleState = 0;
	
	/**
	 * 初始化游戏数据
	 * 加载物品数据和队伍数据
	 */
    public static void initGameData() {
		// itemData must be loaded before initBag and initLevels, because both copy rows out of it.
		loadItemData("i");
		// A new game takes precedence: when newGameFlag is set, loadGameFlag is never checked.
		if (MainCanvas.newGameFlag) {
            initBag();
			resetLineup();

            setMoney(500); // 初始金钱500
            return;
		}
		// A loaded game recomputes maximums from the restored levels. It uses recalcStats rather
		// than recalcStatsAndRefill, so saved values of stats 2 and 3 are kept, only clamped.
		if (MainCanvas.loadGameFlag) {
			// recalcLevelStats must come before recalcStats, because recalcStats starts by copying
			// baseStats into maxStats.
			for (byte i = 0; i < 3; i++) {
				recalcLevelStats(i); // 获取基础属性
				recalcStats(i);    // 获取实际属性
			}
		}
	}
	
	// 初始化属性数据
	public static void initStats() {
		// This must run before initGameData, since the recalc methods write into these arrays.
		baseStats = new short[][]{
			{40, 20, 60, 100, 15, 30, 10, 100},
			{36, 24, 56, 100, 15, 27, 10, 100},
			{44, 16, 64, 100, 15, 24, 10, 100}
		};
		// Rows are character ids 0-2 and columns are stat indices; column 2 is later derived from
		// hpTable and column 3 from mpTable in computeStat.
		curStats = new short[][]{
			{40, 20, 60, 100, 15, 30, 10, 100},
			{36, 24, 56, 100, 15, 27, 10, 100},
			{44, 16, 64, 100, 15, 24, 10, 100}
		};
		// Starts equal to the base values; recalcStats later adds equipment bonuses on top of
		// baseStats.
		maxStats = new short[][]{
			{40, 20, 60, 100, 15, 30, 10, 100},
			{36, 24, 56, 100, 15, 27, 10, 100},
			{44, 16, 64, 100, 15, 24, 10, 100}
		};
		// 设置属性数量
		statCount = baseStats[0].length;
	}
	
	/**
	 * 重置队伍
	 */
	private static void resetLineup() {
		// 初始化队伍数据
		lineup[0] = 0; // 第一个角色ID为0(领队)
		lineup[1] = 1; // 第二个角色ID为1
		lineup[2] = 2; // 第三个角色ID为2
		// 设置默认队伍
		lineupLast = 2;

		// Resets levels, experience and starting equipment for all three characters, which reads
		// itemData, so loadItemData must already have run.
		initLevels(true);
		// 清空每个技能的数据
		for (int i = 0; i < skillCount; i++) {
			// Both columns are cleared; column 0 is the skill level index that getSkillPercent and
			// showSkillInfo read, so every skill starts at level 0.
			for (int j = 0; j < 2; j++) {
				skillProgress[i][j] = 0;
			}
		}
	}
	
	/**
	 * 初始化等级
	 * @param reset 是否重置等级和装备
	 */
	public static void initLevels(boolean reset) {
		// With reset false, nothing about the characters changes; only MainCanvas.levelsReset is
		// updated below.
		if (reset) {
			for (byte i = 0; i < 3; i++) {
				// Character 0 starts with category-0 row 63, character 1 with row 64, character 2
				// with row 65.
				byte eq0 = (byte) (63 + i);
				// Characters 0 and 1 get category-1 row 35; character 2 gets row 34.
				byte eq1 = (byte) (i == 2 ? 34 : 35);
				// Character 2 starts at level 22, the other two at level 1.
				levels[i] = (i == 2 ? (byte) 22 : (byte) 1);
				// Column 0 stores the full item id: slot 1 gets 135 (or 134 for character 2), and
				// slots 2 and 3 get ids 200 and 300, i.e. row 0 of categories 2 and 3. The slot
				// index equals the id's category.
				equipSlots[i][0][0] = eq0; equipSlots[i][1][0] = (short) (eq1 + 100); equipSlots[i][2][0] = 200; equipSlots[i][3][0] = 300;
				// itemData rows land from column 2 on, so itemData[k] becomes slot[k+2]. Rows longer
				// than 13 would not fit the 15 columns.
				System.arraycopy(itemData[0][eq0], 0, equipSlots[i][0], 2, itemData[0][eq0].length);
				System.arraycopy(itemData[1][eq1], 0, equipSlots[i][1], 2, itemData[1][eq1].length);
				System.arraycopy(itemData[2][0], 0, equipSlots[i][2], 2, itemData[2][0].length);
				System.arraycopy(itemData[3][0], 0, equipSlots[i][3], 2, itemData[3][0].length);
				// Experience is zeroed first; then base stats are derived from the new level and
				// current stats 2 and 3 are filled to their maximum.
				exps[i] = 0;
				recalcLevelStats(i);
				recalcStatsAndRefill(i);
			}
		}
		MainCanvas.levelsReset = reset;
	}

	/**
	 * 显示队伍
	 * @param moveToCursor 是否移动到光标位置
	 */
    public static void showParty(boolean moveToCursor) {
        // In flying mode the whole party is laid out around the cursor sprite; otherwise each
        // member walks to the cursor position itself.
        if (MainCanvas.flying) {
            if (moveToCursor) {
                LevelScene.baseSprite.moveTo(cursorX, cursorY, (byte) 0);
				// resetHistory fills every history layer with the leader's position and facing.
				// The scroll then puts the cursor 120 px right and 160 px down from the view
				// origin: cursor (400, 500) scrolls to (280, 340).
				resetHistory();
                // 更新背景位置使光标居中
                BackgroundRenderer.scrollTo(cursorX - 120, cursorY - 160);
            }
			LevelScene.baseSprite.setVisible(true);
			// Members glide to their OFFSETS positions around the cursor sprite with move argument
			// 9.
			moveUnits((byte) 1, true);
            // Sets the cursor sprite's target to -1, matching what the walking branch does for the
            // leader at the end.
            LevelScene.baseSprite.target = -1;
            return;
        }
        // Only lineup slots 0..lineupLast are touched; each member moves with the shared
        // moveSpeed.
        for (byte i = 0; i <= lineupLast; i++) {
			if (moveToCursor) LevelScene.sprites[lineup[i]].moveTo(cursorX, cursorY, moveSpeed);
			LevelScene.sprites[lineup[i]].setVisible(true);
        }
        if (moveToCursor) {
			resetHistory();
			// 更新背景位置使光标居中
			BackgroundRenderer.scrollTo(cursorX - 120, cursorY - 160);
		}
        // Sets the leader's target to -1 once the whole party has been shown.
        LevelScene.sprites[lineup[0]].target = -1;
    }
    
    /**
     * 添加单位
     * @param unitId 单位ID
     */
    public static void addUnit(byte unitId) {
		// isNotInLineup returns true when the unit is absent, so units already in the party are
		// ignored.
		if (isNotInLineup(unitId)) {
			// 添加到队伍空位
			for (byte i = 1; i < 3; i++) {
				// -1 marks an empty slot. Slot 0, the leader, is never searched, so only slots 1
				// and 2 can be filled; if neither is empty the unit is not added.
				if (lineup[i] == -1) {
					lineup[i] = unitId;
					LevelScene.sprites[unitId].setVisible(true);
					// lineupLast grows with each added member, which keeps the loops that run to
					// lineupLast in step with the filled slots.
					lineupLast++;
					// 根据精灵ID排序
					sortLineup();
					// Stops after the first empty slot, so one call adds the unit only once.
					return;
				}
			}
		}
	}
	
	/**
	 * 队伍排序
	 */
	private static void sortLineup() {
		// Indices 0..lineupLast are sorted ascending by sprite index, so the lowest id leads.
		for (int i = 0; i < lineupLast; i++) {
			for (int j = i + 1; j <= lineupLast; j++) {
				// Swaps whenever a later entry is smaller. Trace for {1, 2, 0}: i=0 swaps with j=2
				// giving {0, 2, 1}; i=1 swaps with j=2 giving {0, 1, 2}.
				if (lineup[j] < lineup[i]) {
					byte temp = lineup[j];
					lineup[j] = lineup[i];
					lineup[i] = temp;
				}
			}
		}
	}
	
	/**
	 * 检查单位是否可以加入队伍
	 * @param unitId 单位ID
	 * @return 单位不在队伍中时为true
	 */
	private static boolean isNotInLineup(byte unitId) {
		// 检查队伍中是否已有该单位
        for (byte i = 0; i <= lineupLast; i++) {
            // Only slots 0..lineupLast are compared, so -1 entries beyond the last member are not
            // checked.
            if (lineup[i] == unitId) {
                return false; // 已在队伍中，阻止加入
            }
        }
		return true;
	}
	
	/**
	 * 移除单位
	 * 从队伍中移除指定ID的单位
	 * @param unitId 单位ID
	 */
	public static void removeUnit(byte unitId, boolean isActive) {
		// 从后往前遍历，确保能处理所有匹配项
		for (byte i = lineupLast; i >= 0; i--) {
			// On a match the slot is cleared, the sprite's visibility is set from isActive, later
			// members shift left and lineupLast drops. For {0, 1, 2} removing 1 gives {0, 2, -1}
			// with lineupLast 1.
			if (lineup[i] == unitId) {
				lineup[i] = -1;
				LevelScene.sprites[unitId].setVisible(isActive);
				shiftLineup(i);
				lineupLast--;
			}
		}
	}
	
	/**
	 * 移动队伍
	 * @param startIndex 起始索引
	 */
	private static void shiftLineup(byte startIndex) {
		// Each step pulls the next entry left and writes -1 behind it. From {0, 1, 2} with
		// startIndex 0: {1, -1, 2} then {1, 2, -1}.
		for (byte i = startIndex; i < 2; i++) {
			lineup[i] = lineup[i + 1];
			lineup[i + 1] = -1;
		}
	}
	
	/**
	 * 移动单位到光标精灵周围
	 * @param speedStep 移动参数(取模4后加8)
	 * @param glide 为true时调用moveTo，否则直接设置坐标
	 */
	public static void moveUnits(byte speedStep, boolean glide) {
		if (glide) {
            for (byte i = 0; i <= lineupLast; i++) {
                // The row is chosen by lineupLast, so a 3-member party (lineupLast 2) uses
                // {0,-30}, {-17,-26}, {17,-26}. For the move argument, speedStep 1 gives 9.
                LevelScene.sprites[lineup[i]].moveTo(LevelScene.baseSprite.x + OFFSETS[lineupLast][i][0], LevelScene.baseSprite.y + OFFSETS[lineupLast][i][1], (byte) (speedStep % 4 + 8));
				// Each member copies the cursor sprite's moveFlag, so members share its movement
				// state.
				LevelScene.sprites[lineup[i]].moveFlag = LevelScene.baseSprite.moveFlag;
				LevelScene.sprites[lineup[i]].setVisible(true);
            }
		} else {
            for (byte i = 0; i <= lineupLast; i++) {
                // Sets positions at once with the same OFFSETS row, instead of gliding.
                LevelScene.sprites[lineup[i]].setX(LevelScene.baseSprite.x + OFFSETS[lineupLast][i][0]);
                LevelScene.sprites[lineup[i]].setY(LevelScene.baseSprite.y + OFFSETS[lineupLast][i][1]);
            }
		}
	}
	
	public static void centerCursor() {
        // Flags are cleared before entering flying mode; moveUnits then copies the cursor's flag,
        // which the loop below resets to 0.
        resetMoveFlags();
        MainCanvas.flying = true;
		// Shifting by 4 turns pixels into 16-pixel tiles.
		int startTileX = LevelScene.sprites[lineup[0]].x >> 4;
		int startTileY = LevelScene.sprites[lineup[0]].y >> 4;
		// The cursor goes to the leader's tile centre, 4 px lower in y: leader at (37, 37) is in
		// tile (2, 2), giving (40, 44).
		int tempX = (startTileX << 4) + 8;
		int tempY = (startTileY << 4) + 8 + 4;
        
        LevelScene.baseSprite.moveTo(tempX, tempY, (byte) 0);
        moveUnits((byte) 1, true);
        
        for (byte i = 0; i <= lineupLast; i++) {
            LevelScene.sprites[lineup[i]].moveFlag = 0;
        }
        // Sets the cursor sprite's target to -1 before it is shown.
        LevelScene.baseSprite.target = -1;
        LevelScene.baseSprite.setVisible(true);
    }
	
	public static void tryLand() {
        resetMoveFlags();
        
        // If the tile under the cursor is blocked, the party stays in flying mode and a message is
        // shown; nothing is moved.
        if (HitTest.isBlocked(LevelScene.baseSprite)) {
			MainCanvas.flying = true;
            HudPainter.showMessage("这里不能降落", 0x2F132E);
            return;
        }
		MainCanvas.flying = false;
        
        for (byte i = 0; i <= lineupLast; i++) {
            // Skips -1 slots, which no other loop here does.
            if (lineup[i] == -1) continue;
            // Every member moves to the centre of the cursor's tile plus 4 px in y, the same
            // snapping as centerCursor.
            LevelScene.sprites[lineup[i]].moveTo((LevelScene.baseSprite.x >> 4 << 4) + 8, (LevelScene.baseSprite.y >> 4 << 4) + 8 + 4, (byte) 1);
            LevelScene.sprites[lineup[i]].setVisible(true);
        }
		// History is reset from the leader's position after the moveTo calls have been issued.
		resetHistory();
        LevelScene.sprites[lineup[0]].target = -1;
        // The cursor is hidden only after a successful landing.
        LevelScene.baseSprite.setVisible(false);
    }
	
	public static void cancelMove() {
        // Leaves flying mode without a hit test; members go to the cursor sprite's exact position,
        // not snapped to a tile.
        MainCanvas.flying = false;
        LevelScene.baseSprite.setVisible(false);
        
        resetMoveFlags();
        
        for (byte i = 0; i <= lineupLast; i++) {
            LevelScene.sprites[lineup[i]].moveTo(LevelScene.baseSprite.x, LevelScene.baseSprite.y, (byte) 1);
            LevelScene.sprites[lineup[i]].setVisible(true);
        }
        resetHistory();
        
        LevelScene.sprites[lineup[0]].target = -1;
    }
	
	private static void resetMoveFlags() {
        // Clears moveFlag for each member in slots 0..lineupLast.
        for (byte i = 0; i <= lineupLast; i++) {
            LevelScene.sprites[lineup[i]].moveFlag = 0;
        }
    }
	
   /**
    * 更新跟随者位置
    * 每个跟随者沿用前一名成员的历史位置和朝向
    */
   public static void updateFollowers() {
       // The fall-through is deliberate. Followers are handled from the back, so member 1's
       // position is recorded before member 1 itself is moved onto member 0's old spot. With
       // lineupLast 2 this runs shiftFollowerHistory(1) and then (0); with lineupLast 1 it runs only
       // (0).
       switch (lineupLast) { // 按队伍最后下标从大到小处理
           case 3:
			   shiftFollowerHistory(2);
           case 2:
			   shiftFollowerHistory(1);
           case 1:
			   shiftFollowerHistory(0);
			   break;
           // A lone leader (lineupLast 0) has no followers, so nothing moves.
           default:
               break;
       }
   }
   
   private static void shiftFollowerHistory(int follower) {
	   // Ages the records: layer 1 moves to layer 2, then layer 0 to layer 1, so the oldest record
	   // is overwritten first.
	   for (byte j = 2; j > 0; j--) {
		   lastX[j][follower] = lastX[j - 1][follower];
		   lastY[j][follower] = lastY[j - 1][follower];
		   lastFacing[j][follower] = lastFacing[j - 1][follower];
	   }
	   // The newest record is the current position of member follower itself.
	   lastX[0][follower] = LevelScene.sprites[lineup[follower]].x;
	   lastY[0][follower] = LevelScene.sprites[lineup[follower]].y;
	   lastFacing[0][follower] = LevelScene.sprites[lineup[follower]].facing;
	   
	   // Member follower+1 is put where member follower stood two calls earlier: after call n the
	   // layers hold positions n, n-1 and n-2.
	   LevelScene.sprites[lineup[follower + 1]].setX(lastX[2][follower]);
	   LevelScene.sprites[lineup[follower + 1]].setY(lastY[2][follower]);
	   // setFacing is called only when the facing changed.
	   if (LevelScene.sprites[lineup[follower + 1]].facing != lastFacing[2][follower]) {
		   LevelScene.sprites[lineup[follower + 1]].setFacing(lastFacing[2][follower]);
	   }
   }
   
   public static void resetHistory() {
	   for (byte i = 0; i < 3; i++) {
		   for (byte j = 0; j < 2; j++) {
			   // Both followers' histories get the leader's position and facing in every layer.
			   // Followers stay on that spot for two calls: after the reset, call 1 leaves layer 2
			   // at it, call 2 still does, and call 3 moves them to the call-1 position.
			   lastX[i][j] = LevelScene.sprites[lineup[0]].x;
			   lastY[i][j] = LevelScene.sprites[lineup[0]].y;
			   lastFacing[i][j] = LevelScene.sprites[lineup[0]].facing;
		   }
	   }
   }
   
   public static void deselect(Sprite sprite) {
	    // 无法切换时清除目标
		if (!sprite.tryAssign((byte) -1)) {
			sprite.target = -1;
		}
   }
    
    private static void recalcStats(int charId) {
        // 第一步：重置最大属性为基础属性
        for (int i = 0; i < statCount; i++) {
            maxStats[charId][i] = baseStats[charId][i];
        }
        
        // 第二步：遍历装备槽，应用装备加成
        for (int slotIndex = 0; slotIndex < 4; slotIndex++) {
            // 检查该槽位是否有装备
            if (equipSlots[charId][slotIndex][0] > -1) {
                // 应用基础加成
                maxStats[charId][equipSlots[charId][slotIndex][4]] += equipSlots[charId][slotIndex][5];
                // 应用附加属性
                if (equipSlots[charId][slotIndex][6] > 0) {
                    // Slot layout: column 0 is the item id (-1 when empty), 4 the stat index of
                    // the main bonus, 5 its amount, 6 the extra-bonus count in its ones digit,
                    // then (stat, amount) pairs from column 7. A column-6 value of 12 reads two
                    // pairs, from columns 7-8 and 9-10.
                    for (int i = 0; i < equipSlots[charId][slotIndex][6] % 10; i++) {
                        maxStats[charId][equipSlots[charId][slotIndex][7 + (i << 1)]] += equipSlots[charId][slotIndex][8 + (i << 1)];
                    }
                }
            }
        }
        
        // 第三步：更新当前属性，第2、3项只在超过上限时截断
        for (int i = 0; i < statCount; i ++) {
            // The && binds tighter than ||, so every stat except 2 and 3 is always set to its
            // maximum. Stats 2 and 3 change only when above it: with max 60, current 45 stays 45
            // and current 70 becomes 60.
            if (i != 2 && i != 3 || curStats[charId][i] > maxStats[charId][i]) {
                curStats[charId][i] = maxStats[charId][i];
            }
        }
    }
    
    private static void recalcStatsAndRefill(int charId) {
        recalcStats(charId);
        // After the clamp, stats 2 and 3 are filled to their maximum; level-ups and resets use
        // this, while equipping only clamps.
        curStats[charId][2] = maxStats[charId][2];
        curStats[charId][3] = maxStats[charId][3];
    }
    
    private static void recalcLevelStats(int charId) {
        // Only stats 0-3 come from level formulas; columns 4-7 keep their initStats values.
        for (int i = 0; i < 4; i++) {
            baseStats[charId][i] = computeStat(levels[charId], charId, i);
        }
    }
    
    // 基础属性计算
    private static short computeStat(int level, int charId, int column) {
        short result = 0;
        
        // Each of columns 0-3 reads its own BattleScreen table: (square*(level-1)^2 +
        // linear*(level-1) + constant) / divisor, using integer division and then a cast to short.
        // At level 3 this is (4*square + 2*linear + constant) / divisor; any other column gives 0.
        if (column == 0) {
            result = (short) ((BattleScreen.atkTable[charId][BattleScreen.squareColumn] * (level - 1) * (level - 1) +
                     BattleScreen.atkTable[charId][BattleScreen.linearColumn] * (level - 1) +
                     BattleScreen.atkTable[charId][BattleScreen.constantColumn]) /
                    BattleScreen.atkTable[charId][BattleScreen.divisorColumn]);
        } else if (column == 1) {
            result = (short) ((BattleScreen.defTable[charId][BattleScreen.squareColumn] * (level - 1) * (level - 1) +
                     BattleScreen.defTable[charId][BattleScreen.linearColumn] * (level - 1) +
                     BattleScreen.defTable[charId][BattleScreen.constantColumn]) /
                    BattleScreen.defTable[charId][BattleScreen.divisorColumn]);
        } else if (column == 2) {
            result = (short) ((BattleScreen.hpTable[charId][BattleScreen.squareColumn] * (level - 1) * (level - 1) +
                     BattleScreen.hpTable[charId][BattleScreen.linearColumn] * (level - 1) +
                     BattleScreen.hpTable[charId][BattleScreen.constantColumn]) /
                    BattleScreen.hpTable[charId][BattleScreen.divisorColumn]);
        } else if (column == 3) {
            result = (short) ((BattleScreen.mpTable[charId][BattleScreen.squareColumn] * (level - 1) * (level - 1) +
                     BattleScreen.mpTable[charId][BattleScreen.linearColumn] * (level - 1) +
                     BattleScreen.mpTable[charId][BattleScreen.constantColumn]) /
                    BattleScreen.mpTable[charId][BattleScreen.divisorColumn]);
        }
        
        return result;
    }
    
    private static int levelUp(int charId) {
        // At or above level 99 the level is pinned to 99 and experience is set to expForLevel(99);
        // no levels are gained.
        if (levels[charId] >= 99) {
            levels[charId] = 99;
            exps[charId] = expForLevel(levels[charId]);
            return 0;
        } else {
            byte originalLevel = levels[charId];
            
            // The loop spends experience level by level, up to level 99. It leaves the remainder
            // in exps and returns how many levels were gained.
            while (levels[charId] < 99 && getExp(charId) >= expForLevel(levels[charId])) {
                exps[charId] -= expForLevel(levels[charId]);
                levels[charId]++;
            }
            
            // Stats are recalculated and stats 2 and 3 refilled only when at least one level was
            // gained.
            if (originalLevel < levels[charId]) {
                recalcLevelStats(charId);
                recalcStatsAndRefill(charId);
                return levels[charId] - originalLevel;
            }
            
            return 0;
        }
    }
    
    public static void addExp(int charId, int amount) {
        // The number of levels gained by levelUp is not used here.
        exps[charId] += amount;
        levelUp(charId);
    }
    
    public static int previewLevelGain(int charId, int amount) {
        if (levels[charId] >= 99) return 0;
        
        byte tempLevel = levels[charId];
        // Runs the same loop as levelUp on local copies, so levels and exps are not changed.
        // Suppose level 5, exps 10, amount 100, expForLevel(5)=50 and expForLevel(6)=70: 110
        // becomes 60 at level 6, and 60 < 70 stops, giving 1.
        int tempExp = exps[charId] + amount;
        
        while (tempLevel < 99 && tempExp >= expForLevel(tempLevel)) {
            tempExp -= expForLevel(tempLevel);
            tempLevel++;
        }
        
        if (tempLevel > levels[charId]) {
            return tempLevel - levels[charId];
        }
        
        return 0;
    }
    
    /**
     * Gives the experience spent to leave this level, since levelUp subtracts it before
     * incrementing. At level 1 only the constant term remains.
     */
    public static int expForLevel(int level) {
		// 二次式：平方项系数 * (等级-1)^2 + 一次项系数 * (等级-1) + 常数
        return (BattleScreen.expTable[0][BattleScreen.squareColumn] * (level - 1) * (level - 1) +
                BattleScreen.expTable[0][BattleScreen.linearColumn] * (level - 1) +
                BattleScreen.expTable[0][BattleScreen.constantColumn]);
    }
    
    // 获取经验值
    public static int getExp(int charId){
        return exps[charId];
    }
    
    public static byte getLevel(int charId){
        return levels[charId];
    }
    
    public static void addLevel(int charId, int amount) {
        // Experience is left unchanged; base stats are recalculated and stats 2 and 3 refilled.
        levels[charId] += amount;
        recalcLevelStats(charId);
        recalcStatsAndRefill(charId);
    }
    
    private static void initBag() {
        // Every cell of all 50 rows is set to -1, so an empty slot reads -1 in column 0.
        for (int i = 0; i < 50; i++) {
            for (int j = 0; j < 15; j++) {
                bag[i][j] = -1; // 空槽
            }
        }
        for (int i = 0; i < 2; i++) {
            // The two starting items are ids 400 and 401 (category 4, rows 0 and 1), each with
            // count 5. Columns 2-5 take the first four values of the item's row, and column 6 is
            // 0, so no extra pairs are read.
            bag[i][0] = (short) (400 + i);
            bag[i][1] = 5; // 初始5个
            bag[i][2] = itemData[4][i][0];
            bag[i][3] = itemData[4][i][1];
            bag[i][4] = itemData[4][i][2];
            bag[i][5] = itemData[4][i][3];
            bag[i][6] = 0;
        }
    }
    
    public static int addItem(int itemId, int amount) {
		// The id is split into category and row: 405 gives category 4, index 5.
		byte category = (byte)(itemId / 100), itemIndex = (byte)(itemId % 100);
        // Zero or negative amounts are rejected with -1, as are ids that split into negative
        // parts.
        if (itemIndex < 0 || category < 0 || amount <= 0) {
            return -1; // 无效参数
        }
        
        // 遍历背包槽位
        for (int i = 0; i < 50; i++) {
            // The scan stops at whichever comes first, a row with the same id or an empty row, so
            // it relies on compactBag keeping used rows ahead of empty ones.
            if (bag[i][0] == itemId) {
                // 找到相同物品ID,增加数量
                bag[i][1] += amount;
                return i;
            } else if (bag[i][0] == -1) {
                // 找到空槽位，放入新物品
                bag[i][0] = (short) itemId;
                bag[i][1] = (short) amount;
				bag[i][2] = itemData[category][itemIndex][0];
				bag[i][3] = itemData[category][itemIndex][1];
				bag[i][4] = itemData[category][itemIndex][2];
				bag[i][5] = itemData[category][itemIndex][3];
				// Category-4 rows stop after columns 2-5, leaving column 6 at -1 from the empty
				// slot.
				if (category == 4) return i;
				// Column 6 and the pairs come from the item row shifted by two: with column 6
				// equal to 2, item values 5-8 land in bag columns 7-10.
				bag[i][6] = itemData[category][itemIndex][4]; // 额外属性数量
				for (int j = 0; j < bag[i][6] % 10; j++) {
					bag[i][7 + (j << 1)] = itemData[category][itemIndex][5 + (j << 1)];
					bag[i][8 + (j << 1)] = itemData[category][itemIndex][6 + (j << 1)];
				}
                return i;
            }
        }
        
        // 背包已满
        return -1;
    }
    
	public static void equipItem(int charId, int index) {
		// The slot is the id's category: id 135 goes to slot 1.
		int position = bag[index][0] / 100;
		short[] oldEquip = new short[15];
		// The old equipment is copied out before the slot is overwritten, so it can be returned to
		// the bag.
		System.arraycopy(equipSlots[charId][position], 0, oldEquip, 0, oldEquip.length);
		// All 15 columns of the bag row, count included, are copied into the slot.
		System.arraycopy(bag[index], 0, equipSlots[charId][position], 0, equipSlots[charId][position].length);
		// 检查背包是否还有空位或相同的装备ID
		boolean placing = true;
        // The old piece goes back into the first row with the same id (count +1) or else into the
        // first empty row (count 1); placing stops the scan after one placement.
        for (int i = 0; i < 50; i++) {
            if (placing) {
                if (bag[i][0] == oldEquip[0]) {
                    // 找到相同物品ID,增加数量
                    bag[i][1] += 1;
                    placing = false;
                } else if (bag[i][0] == -1) {
                    // 找到空槽位，放入新物品
                    bag[i] = oldEquip;
                    bag[i][1] = 1;
                    placing = false;
                } else continue;
            } else break;
        }

		// Afterwards the equipped bag row loses one from its count, or is cleared when the count
		// was 1 or less.
		if (bag[index][1] <= 1) clearBagSlot(index);
		else bag[index][1] -= 1;
		compactBag(); // 压缩背包
		// recalcStats only clamps stats 2 and 3, so equipping never refills them.
		recalcStats(charId);
	}

	private static void clearBagSlot(int index) {
		for (int i = 0; i < bag[index].length; i++) {
			bag[index][i] = -1;
		}
	}

	// 按分类顺序压缩背包，去掉空槽
	public static void compactBag() {
		// The new bag starts with every cell -1, so rows not filled below stay empty.
		short[][] newBag = new short[50][15];
		int count = 0;
		for (int i = 0; i < newBag.length; i++) {
			for (int j = 0; j < newBag[0].length; j++) {
				newBag[i][j] = -1;
			}
		}
		int[] categories = new int[5];
		for (int i = 0; i < categories.length; i++) {
			categories[i] = i;
		}
		for (int i = 0; i < categories.length; i++) {
			for (int j = 0; j < 50; j++) {
				// Rows are grouped by category 0-4 and keep their original order within a
				// category; rows whose id divided by 100 falls outside 0-4 are not carried over.
				// Ids [300, -1, 101, 400] become [101, 300, 400, -1, ...].
				if (bag[j][0] != -1 && bag[j][0] / 100 == categories[i]) {
					newBag[count] = bag[j];
					count++;
				}
			}
		}
		// The row arrays themselves are carried over, not copied, and the field now points to the
		// new outer array.
		bag = newBag;
	}

	public static void useItemOnUnit(int targetIndex, int itemIndex) {
		// 物品功能
		short originalId = EquipMenu.itemSlots[itemIndex][0];
		// Items outside tab 0 return before any effect or removal.
		if (EquipMenu.tabIndex != 0) return; // 只使用物品分类
		// Column 4 of the menu row selects the effect: 8 adds column 5 to stat 2, 9 adds it to
		// stat 3, each capped at the maximum. With current 50, max 60 and +30, the result is 60.
		switch (EquipMenu.itemSlots[itemIndex][4]) {
			case 8:
				curStats[targetIndex][2] += EquipMenu.itemSlots[itemIndex][5];
				if (curStats[targetIndex][2] > maxStats[targetIndex][2]) {
					curStats[targetIndex][2] = maxStats[targetIndex][2];
				}
                break;
			case 9:
				curStats[targetIndex][3] += EquipMenu.itemSlots[itemIndex][5];
				if (curStats[targetIndex][3] > maxStats[targetIndex][3]) {
					curStats[targetIndex][3] = maxStats[targetIndex][3];
				}
				break;
            default:break;
		}
		
		// 检查物品数据中是否有额外属性
		if (itemData[originalId / 100][originalId % 100].length >= 6 && EquipMenu.itemSlots[itemIndex][0] / 100 == 4) {
			switch (itemData[originalId / 100][originalId % 100][4]) {
				case 8:
					curStats[targetIndex][2] += itemData[originalId / 100][originalId % 100][5];
					if (curStats[targetIndex][2] > maxStats[targetIndex][2]) {
						curStats[targetIndex][2] = maxStats[targetIndex][2];
					}
					break;
				case 9:
					curStats[targetIndex][3] += itemData[originalId / 100][originalId % 100][5];
					if (curStats[targetIndex][3] > maxStats[targetIndex][3]) {
						curStats[targetIndex][3] = maxStats[targetIndex][3];
					}
					break;
				default:break;
			}
		}

		// 去除背包中的物品
		if (bag[EquipMenu.findItemIndex(itemIndex)][1] <= 1) clearBagSlot(EquipMenu.findItemIndex(itemIndex));
		else bag[EquipMenu.findItemIndex(itemIndex)][1] -= 1;
		// The bag is compacted before the item tab is reloaded, so the menu reads the packed bag.
		compactBag(); // 压缩背包
		EquipMenu.loadItemTab(0); // 刷新物品分类
	}

	public static void consumeItem(int index, int amount) {
		for (int i = 0; i < bag.length; i ++) {
			// Every bag row with the matching id is reduced, not only the first one found.
			if (bag[i][0] != -1 && EquipMenu.itemSlots[index][0] == bag[i][0]) {
				bag[i][1] -= amount;

				// A negative column 6 is raised to 0.
				if (bag[i][6] <= 0) bag[i][6] = 0;
				
				// 如果数量为0，清空该槽位
				if (bag[i][1] <= 0) {
					// Rows at zero or below are cleared in place; compactBag is not called here.
					clearBagSlot(i);
				}
			}
		}
	}

	public static boolean addMoney(int amount) {
		// A negative amount spends money. If that would go below zero, the change is undone and
		// false is returned. For example, 30 with -50 gives -20, which is reverted to 30. Positive
		// amounts always succeed.
		money += amount;
		if (amount < 0 && money < 0) {
			money -= amount;
			return false;
		}
		return true;
	}

    public static int getMoney() {
        return money;
    }
	
	public static void setMoney(int amount) {
        money = amount;
    }
	
	private static void loadItemData(String name) {
        try {
            // The resource path is "/d/" + name + ".hy", so initGameData reads "/d/i.hy".
            DataInputStream fd = new DataInputStream(name.getClass().getResourceAsStream("/d/" + name + ".hy"));
			
            itemData = new short[5][][];
            itemNames = new short[5][][];
			
            // 逐个循环读取数据并分类
            for (int i = 0; i < 5; i++) {
                // Each of the 5 categories holds an unsigned-byte count, then that many
                // short-length name rows (itemNames), then that many rows with an
                // unsigned-byte length. All values are big-endian shorts.
                int count = fd.readUnsignedByte();
                // Names and attribute rows of a category share the same count, so itemNames[c][j]
                // and itemData[c][j] describe the same item.
                itemNames[i] = new short[count][];
                for (int j = 0; j < count; j++) {
                    short nameLength = fd.readShort();
                    itemNames[i][j] = new short[nameLength];
                    for (int k = 0; k < nameLength; k++) {
                        itemNames[i][j][k] = fd.readShort();
                    }
                }

				itemData[i] = new short[count][];
				for (int j = 0; j < count; j++) {
					int attrCount = fd.readUnsignedByte();
					itemData[i][j] = new short[attrCount];
					for (int k = 0; k < attrCount; k++) {
						itemData[i][j][k] = fd.readShort();
						// A negative value at index 6 is stored as 0.
						if (k == 6 && itemData[i][j][k] < 0) {
							itemData[i][j][k] = 0; // 第6项为负时归零
						}
					}
				}
            }
            
            fd.close();
            // After an IOException, itemData keeps whatever categories were read before the
            // failure.
            System.gc();
        }
        catch (IOException aioexception) {
            // 加载失败
        }
    }
	
	public static void unloadItemData() {
        // Clears both tables; initLevels, initBag, addItem and useItemOnUnit read itemData, so
        // loadItemData must run again before any of them.
        itemData = null;
        itemNames = null;
    }
	
    // 计算技能值
    private static int getSkillPercent(int skillIndex) {
        // A negative skillTable[skill][2] shows 0%. Otherwise the percentage is read at the
        // skill's level, stored in skillProgress[skill][0] (0-9).
        if (skillTable[skillIndex][2] < 0) { // 小于0时直接返回0
            return 0;
        }
        
        // 按技能等级查表
        return damageCoefficients[skillIndex][skillProgress[skillIndex][0]];
    }
    
    // 显示技能信息
    public static void showSkillInfo(int skillIndex, int mpCost) {
        // Each case fills infoLines 0 and 1; a skill index outside 0-10 leaves them as they were,
        // and infoLines 2 is always rewritten.
        switch (skillIndex) {
			case 2:
			case 5: // 回复技能
				infoLines[0] = "单体回复";
				infoLines[1] = getSkillPercent(skillIndex) + "%生命";
				break;
			case 0:
				// Skill 0 shows the counter tables at its level instead of a damage percentage.
				infoLines[0] = counterChances[skillProgress[skillIndex][0]] + "%机率";
				infoLines[1] = "反弹" + counterDamages[skillProgress[skillIndex][0]] + "%伤害：";
				break;
			case 1:
			case 4:
			case 7:
			case 9:
			case 10:
				infoLines[0] = "单体攻击";
				infoLines[1] = "伤害：" + getSkillPercent(skillIndex) + "%";
				break;
			case 3:
			case 6:
				infoLines[0] = "群攻技能";
				infoLines[1] = "伤害：" + getSkillPercent(skillIndex) + "%";
				break;
			case 8:
				infoLines[0] = "群攻" + getSkillPercent(skillIndex) + "%伤害";
				// The row comes from skillTable[8][11] and is scaled by 10. For example, row 0 at
				// level 0 gives 5*10 = 50.
				infoLines[1] = "击退" + (knockbackTable[skillTable[skillIndex][11]][skillProgress[skillIndex][0]] * 10) + "步";
				break;
            default:
                break;
        }

        // An mpCost of zero or less is shown as 1: mpCost 0 gives "耗魔：1".
        infoLines[2] = "耗魔：" + (mpCost > 0 ? mpCost : 1);
    }
		
    public static void loadBattleShopData(String name) {
        try {
            DataInputStream fh = new DataInputStream(name.getClass().getResourceAsStream("/d/" + name + ".hy"));
			
			// The file holds a short row count, then for each row a short length followed by that
			// many shorts.
			int count = fh.readShort();
			battleShopItems = new short[count][];
			
            for (int i = 0; i < count; i++) {
                int dataLength = fh.readShort();
                battleShopItems[i] = new short[dataLength];
                for (int j = 0; j < dataLength; j++) {
                    battleShopItems[i][j] = fh.readShort();
                }
            }
            
            fh.close();
            System.gc();
        }
        catch (IOException ioexception1) {
            // 加载失败
        }
    }
		
    public static void loadShopData(String name) {
        try {
            DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream("/d/" + name + ".hy"));
			
			int count = stream.readShort();
			// Assets.shopCodes is replaced as soon as the count is read, before the stock tables
			// are filled.
			Assets.shopCodes = new short[count];
			for (int i = 0; i < count; i++) {
				Assets.shopCodes[i] = stream.readShort();
			}
			
			// Shop codes (Assets.shopCodes) come first, then a three-level nested
			// table, each level prefixed by a short count.
			int shopCount = stream.readShort();
			shopStocks = new short[shopCount][][];
			for (int i = 0; i < shopCount; i ++) {
				int rowCount = stream.readShort();
				shopStocks[i] = new short[rowCount][];
				for (int j = 0; j < rowCount; j++) {
					int columnCount = stream.readShort();
					shopStocks[i][j] = new short[columnCount];
					for (int k = 0; k < columnCount; k ++) {
						shopStocks[i][j][k] = stream.readShort();
					}
				}
			}
            
            stream.close();
            System.gc();
        }
        catch (IOException ioexception1) {
            // 加载失败
        }
    }
    
}
