/*
 * Runs one turn-based battle on a gauge system: reset calls updateStatsLoad, which gathers the
 * party from BattleManager.lineup, builds up to three enemies from the static tables that
 * loadMonsterData and loadBossData fill, and places sprites in formation around the screen centre.
 * Each update call advances party and enemy gauges in mode -1 until one reaches 1000. It then
 * moves through the command, skill and target modes into mode 7, where startAttack and
 * computeDamage apply hits on animation hit frames and endTurn returns to the gauge phase. paint
 * draws from the same mode, cursor and popup fields, mode 11 walks the exp, level-up, gold and
 * item rows held in rewards, and mode 12 handles defeat. HP, MP, money and skill progress live in
 * BattleManager, so changes made here outlast the battle.
 */
import java.io.DataInputStream;
import java.io.IOException;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields hold the data tables and flags that outlive a single battle, shared by every
 * instance; instance fields hold the current battle's state, much of it rebuilt by reset through
 * setupActors.
 */
public final class BattleScreen {
   /**
    * Multiplies each member's exp share in createEnemy and setupBossRewards; at the default of 1
    * the computed exp is used as is.
    */
   public static short expMultiplier=1;
   /**
    * Damage the gamble deals to each enemy. gambleCost is its money price, and both appear in its
    * menu text.
    */
   private static short gambleDamage=1000;
   private static short gambleCost=1000;
   /**
    * Current battle state, read by both update and paint: -1 gauges filling, 0 choosing a party
    * member, 1 command menu, 2 choosing an enemy, 3 skill list, 5 bag, 6 shop, 7 action playing,
    * 10 flee attempt, 11 victory, 12 defeat. setMode also sets statusText and per-mode state,
    * while endTurn writes -1 directly.
    */
   private int mode;
   /**
    * Kind of the action being set up or played: -100 before a command is chosen, 0 normal attack,
    * -2 and -1 party heals, 1 single-enemy skill, 2 all-enemy skill, 10 enemy attack, 11 and 12
    * enemy skills. Skills take it from skillTable column 0, and updateAction and computeDamage
    * switch on it.
    */
   public static int pendingAction;
   /**
    * Party slot under the cursor, or 100 meaning the whole party; setMode and updatePartyMenu
    * treat any value above partyCount as the group case. On an enemy turn it holds the member
    * being attacked.
    */
   private int playerCursor=-1;
   /**
    * Party slot taking the current turn; advanceEnemyGauges sets it to the attacked member, and
    * endTurn spends this slot's gauge for party actions.
    */
   private int actorIndex=-1;
   /**
    * Enemy slot under the cursor, or 100 meaning each living enemy. On an enemy turn it is the
    * enemy acting, so updateAction reads actors[partyCount+enemyCursor] for the attacker.
    */
   private int enemyCursor=-1;
   /**
    * Copy of enemyCursor taken when a menu opens and restored when the menu is cancelled. On an
    * enemy turn it is the acting enemy, which endTurn(lastTarget,false) uses to spend that enemy's
    * gauge.
    */
   private int lastTarget=-1;
   /**
    * Runs 0 to 15 and wraps; frameTick>>3 is 0 for eight frames and 1 for the next eight, which
    * paint uses as a one-pixel bob, and shifted left by 2 as a four-pixel bob for target arrows.
    */
   private int frameTick=0;
   /**
    * Title-bar text; setMode and updateMenuText replace it, and paint scrolls it when it is wider
    * than 215 pixels.
    */
   private String statusText="";
   /**
    * Skill slot count of the member whose list is open; countUsableSkills and unlockSkillForLevel
    * overwrite it with that member's heroSkills length.
    */
   private byte slotCount=(byte)(BattleManager.heroSkills[0].length);
   /**
    * Rows from this index down are drawn as locked and cannot be confirmed; countUsableSkills sets
    * it when the skill list opens.
    */
   private byte usableSlots;
   private byte scrollTop;//卷动起始格
   /**
    * Highlighted skill row, wrapped between 0 and slotCount-1 by updateSkillMenu.
    */
   private byte slotCursor;
   public static int itemTarget=-1;
   /**
    * skillTable row of the chosen skill, -1 when none. The value 100 is tested in party targeting:
    * it lets downed members be picked and makes updateSkill reload their rewards.
    */
   public int selectedSkill=-1;
   /**
    * Pixel offset of the scrolling title text; each text change in updateMenuText resets it so the
    * new text starts at its left edge.
    */
   private int textScroll=0;
   /**
    * Maps party slot to a HUD column 80 pixels wide: slot 0 to the middle (x 80), slot 1 to the
    * left (x 0), slot 2 to the right (x 160).
    */
   private static final int[]POS_MODE={1,0,2};
   /**
    * True while member 0 takes the extra turn granted by a counter; the next endTurn clears it
    * together with BattleManager.counterArmed.
    */
   public static boolean counterTurn;
   /**
    * Hit frames seen in the current action; 0 means the next hit is the first, and only that hit
    * passes firstHit as true. setMode(7) resets it.
    */
   private int hitCounter=0;
   /**
    * Set when the battle enters mode 11; reset clears it for the next battle.
    */
   public boolean won=false;
   /**
    * Skill id to announce on the next confirm in the victory sequence, or -1 when none is pending.
    */
   private byte learnedSkill=-1;
   /**
    * Level-ups still to announce for the current reward row; setMode(11) sets it to -1 so the
    * first confirm moves straight to row 0.
    */
   private byte levelUpsLeft=-1;
   private byte spellSlot=-1;
   /**
    * Limits updateEnd to one revive dialog per defeat; setMode(12) and reviveParty clear it.
    */
   public static boolean reviveOffered=false;
   /**
    * Scratch buffer that sortSkills writes the reordered skill ids into before copying them back.
    */
   public static byte[]menuOrder=new byte[BattleManager.heroSkills[0].length];
   /**
    * Write position in menuOrder; sortSkills returns it to 0 so the next sort starts at the front.
    */
   public static byte sortCount=0;
   /**
    * Reused by countUsableSkills as its running count, and zeroed by sortSkills.
    */
   private byte menuPage=0;
   /**
    * MP the chosen skill costs, a percent of the caster's max MP; applyAction takes at least 1
    * even when this is 0.
    */
   private int skillCost=0;
   public boolean allDead=false;
   /**
    * It is also the damage the counter itself deals: computeDamage uses it for skill kinds 1 and 2
    * while a counter is armed.
    */
   private static int counterShare=0;//反击分担的伤害
   /**
    * Enemy slot whose attack armed the counter; updateMainMenu and updateTargetSelect aim the
    * counter back at it.
    */
   private static int counterTarget=0;
   /**
    * Slot of menuActions that stores the highlighted command; setMenuPage sets it to 1 when
    * MainCanvas.storyFlag is set and to 0 otherwise.
    */
   private int menuIndex=0;
   private int savedMenuIndex=0;//暂存目标选择前的菜单索引，取消时可恢复。
   /**
    * Filled by initMenuActions. The entry at menuIndex holds the highlighted command, as
    * updateMenuText's texts show: 0 attack, 1 skill, 2 bag, 3 shop, 4 flee, 5 gamble.
    */
   public static byte[]menuActions;
   /**
    * Level createEnemy starts from; each normal enemy is this level or one lower.
    */
   public static byte baseEnemyLevel;
   /**
    * Screen centre (120,160) in world coordinates, since the background offset is added; formation
    * offsets are measured from it.
    */
   private int originX;
   private int originY;
   /**
    * Two areaEnemies indices rolled once per normal battle; createEnemy picks one of the two for
    * each enemy, so a normal battle mixes at most two table entries.
    */
   private byte roll1;
   private byte roll2;
   /**
    * Between 1 and 3; the formation tables are indexed with enemyCount-1.
    */
   private int enemyCount;
   private int partyCount;
   private Image backgroundImage;
   private Image[]portraits=new Image[3];
   /**
    * Indices 0 to 2 are party gauge icons picked by hero id; index 3 is shared by every enemy.
    */
   private Image[]gaugeIcons=new Image[4];
   /**
    * Table row of each enemy; shareEnemySprite compares it to reuse sprites, and createEnemy
    * clamps it to 17.
    */
   private byte[]enemyKinds=new byte[3];
   private byte[]enemyLevels=new byte[3];
   /**
    * Per-update gauge increment of each enemy, from enemyStats column 5.
    */
   private int[]enemyGaugeStep=new int[3];
   /**
    * Turn gauge of each enemy; reaching 1000 gives a turn, and paintGauges draws it as gauge/10
    * pixels along the track, capped at 100.
    */
   private int[]enemyGauge=new int[3];
   /**
    * Per-update gauge increment of each party slot, from the member's maxStats column 5.
    */
   private int[]partyGaugeStep=new int[3];
   /**
    * Turn gauge of each party slot, on the same scale as enemyGauge.
    */
   private int[]partyGauge=new int[3];
   /**
    * Extra lift in pixels for each enemy's HP bar above its sprite, from enemyStats column 7.
    */
   private byte[]enemyBarLift=new byte[3];
   /**
    * Party sprites sit in slots 0 to partyCount-1 and enemy i at partyCount+i; every actor index
    * in this class follows that layout.
    */
   private Sprite[]actors;
   /**
    * Permutation of actor indices, sorted by y in sortDrawOrder so sprites lower on screen paint
    * after, and over, the ones behind them.
    */
   private byte[]drawOrder;
   /**
    * Next of the ten popup slots to fill; startAttack advances it and wraps after 9, so a burst of
    * more than ten hits reuses the oldest slot.
    */
   private byte popupCursor=0;
   private boolean[]popupCrit=new boolean[10];
   private Sprite[]popups=new Sprite[10];
   /**
    * Per popup slot: [0] frames left to show the number, [1] the signed amount, [2] and [3] the
    * screen anchor. The number is drawn [0] pixels lower, so as [0] counts down from 12 to 1 it
    * rises 11 pixels.
    */
   private int[][]popupData=new int[10][4];
   /**
    * Entries 0 to 2 flag a skill effect in play for the hero id given by BattleManager.lineup;
    * entry 3 marks the gamble command, which updateSkill and computeDamage turn into a fixed hit
    * on each living enemy.
    */
   public boolean[]skillCharged={false,false,false,false};
   /**
    * Sprite ids loaded into effectSprites by setupActors; entry 3 is the gamble effect.
    */
   private short[]effectSpriteIds={104,105,106,600};
   private Sprite[]effectSprites=new Sprite[4];
   /**
    * Command-menu sprite; its animation index is set to the highlighted command code.
    */
   private Sprite cursorSprite=null;
   private String[]enemyNames=new String[3];
   /**
    * Per enemy: 0 attack, 1 defense, 2 current HP, 4 percent chance a normal party attack misses,
    * 5 gauge step, 6 crit percent, 7 bar lift, 8 sprite id minus 108. Opening enemies also use 10
    * as level, 11 and 12 as skill chance and kind, 13 over 9 as skill scaling, and 14 to 19 as
    * rewards.
    */
   private int[][]enemyStats=new int[3][];
   /**
    * HP at creation; the HP bar width and isScriptedBattle read it.
    */
   private int[]enemyMaxHp=new int[3];
   /**
    * Added to each enemy's animation indices; both enemy creators set it to 0.
    */
   private int[]enemyFacing=new int[3];
   /**
    * The first partyCount entries are each member's exp, entry partyCount is gold, and any later
    * entries are item ids from drops; createEnemy and setupActors build it up.
    */
   private int[]rewards;
   /**
    * Pending level-ups per member, from BattleManager.previewLevelGain; a member who falls gets 0.
    */
   private byte[]levelUps;
   /**
    * Length of rewards, which is the number of reward rows.
    */
   private byte rewardRowCount;
   /**
    * -1 shows the victory banner; 0 to partyCount-1 are exp rows, partyCount is the gold row, and
    * higher rows are items.
    */
   private byte rewardRow;
   /**
    * Each member's scaled exp before downed members are zeroed, so loadPartyMember and reviveParty
    * can restore it.
    */
   private int[]rewardsBackup=new int[3];
   /**
    * Levels counted up as the victory sequence announces level-ups; the sequence reads and
    * increments these copies, not BattleManager.
    */
   private byte[]partyLevels;
   /**
    * Percent chance of an item drop: 20 in normal battles and enemyStats column 16 in opening
    * battles.
    */
   private byte dropChance=0;
   /**
    * Rows of per-kind enemy data read by loadMonsterData; statColumns is the row width and the
    * length of each normal enemy's enemyStats.
    */
   private static short[][]monsterTable;
   private static short statColumns;
   /**
    * Holds 18 names, which is why createEnemy clamps kinds above 17.
    */
   private static final String[]enemyNameTable={"元兵","元兵","元兵","海沙派","海沙派","海沙派","元兵","元兵","元兵","元兵","元兵","元兵","元兵","元兵","元兵","元兵","元兵","元兵"}//敌人名称表
   ;
   /**
    * Item ids grouped in rows by level band, picked by createEnemy with a random column below
    * dropColumns.
    */
   private static short[][]dropTable;
   private static short dropColumns;
   /**
    * Names, stats and rewards of opening-battle enemies, read by loadBossData; enemyChoice picks a
    * row per slot.
    */
   private static String[]bossNames;
   private static short[][]enemyTable;
   private static int enemyColumns;
   private static int enemyTableCount;
   /**
    * isScriptedBattle only reports true when this is 1.
    */
   public static byte difficulty=0;
   /**
    * enemyTable row for each enemy slot in an opening battle.
    */
   public static byte[]enemyChoice=new byte[3];
   /**
    * Enemy count for opening battles; setupBossRewards also multiplies exp by it.
    */
   public static byte openingEnemyCount=-1;
   /**
    * Indexed [count-1][slot], so counts must be 1..3. partyFormation holds party formation offsets
    * added to originX; enemyFormation holds enemy offsets subtracted from originX.
    */
   private final byte[][][]partyFormation={new byte[][]{{60,55}},new byte[][]{{50,75},{70,40}},new byte[][]{{60,55},{80,20},{40,90}}};
   private final byte[][][]enemyFormation={new byte[][]{{70,55}},new byte[][]{{80,75},{60,40}},new byte[][]{{70,55},{50,20},{90,90}}};
   /**
    * Effect placement offsets indexed by skill id, so applyAction can only place skills whose ids
    * are below 11; entry 0 of the X table also places the gamble effect.
    */
   private final byte[]effectOffsetX={35,-9,18,53,10,17,2,53,30,-10,22};
   private final byte[]effectOffsetY={0,0,10,-104,0,10,0,0,0,0,0};
   /**
    * X offset per party slot from the target enemy when a normal attack walks up to it.
    */
   private final byte[]meleeOffsetX={32,34,33};
   /**
    * Skill whose upgrade dialog is open, -1 when closed; while it is set, update and paint hand
    * over to the upgrade dialog.
    */
   private int skillIndex=-1;
   /**
    * Highlighted upgrade option, an index into skillUpgradeOptions.
    */
   private int skillOption=-1;
   private static final String[]skillUpgradeOptions={"升至下一级","升至满级","暂不升级"};
   /**
    * Hero id per party slot, filled by collectParty; BattleManager.curStats and maxStats rows,
    * portraits and gauge icons are picked by these ids.
    */
   private int[]partyIds=new int[3];
   /**
    * Columns of the growth tables: a value at level L is (a*(L-1)^2 + b*(L-1) + c)/d, with a, b, c
    * and d read from these columns.
    */
   public static byte squareColumn=0;
   public static byte linearColumn=1;
   public static byte constantColumn=2;
   public static byte divisorColumn=3;
   /**
    * Growth tables loaded by loadMonsterData; enemy attack, HP and defense use row monsterTable
    * column 10 plus 3, and enemy exp uses row 1 of expTable.
    */
   public static short[][]mpTable;
   public static short[][]hpTable;
   public static short[][]atkTable;
   public static short[][]defTable;
   public static short[][]expTable;
   /**
    * Prepares a battle; paint and update rely on the sprites and arrays it builds through
    * updateStatsLoad and setupActors.
    */
   public final void reset(){
      // Clears any message left from before, because update does nothing while one is active.
      HudPainter.messageActive=false;
      won=false;
      skillIndex=-1;
      updateStatsLoad();
      setMode(-1);
      playerCursor=enemyCursor=0;
   }
   /**
    * Draws back to front: background, title bar, actors and popups, the gauge track, then the
    * overlay for the current mode and finally the upgrade dialog.
    */
   public final void paint(Graphics g){
      HudPainter.fillScreen(g,4469075);
      g.drawImage(backgroundImage,0,275,36);
      HudPainter.drawBox(g,0,0,240,30,6);
      g.setClip(12,2,216,26);
      //文本长度大于标题栏宽度时滚动显示。
      if(statusText.length()*FontHolder.charWidth>215){
         // textScroll advances one pixel per paint and wraps to 0 once it passes the text width.
         // Example: 20 characters at a width of 12 make 240 pixels, over 215, so the offset runs 0
         // to 240 and restarts.
         textScroll=(textScroll++>=statusText.length()*FontHolder.charWidth)?0:textScroll;
         HudPainter.drawText(g,statusText,15-textScroll,16-FontHolder.fontAscent,0,14732264);
      }else{
         HudPainter.drawText(g,statusText,12,16-FontHolder.fontAscent,0,14732264);
      }
      paintActors(g);
      paintGauges(g,50);
      switch(mode){
      case 0:
         paintTargetCursor(g,true,false);
         break;
      case 1:
         // During a counter the menus are passed through without input, so nothing is drawn for
         // them; the early return also skips the upgrade dialog for that frame.
         if(BattleManager.counterArmed)return;
         cursorSprite.paint(g);
         break;
      case 2:
         paintTargetCursor(g,false,true);
         break;
      case 3:
         if(BattleManager.counterArmed)return;
         paintMenu(g,playerCursor);
         break;
      case 11:
         paintResult(g);
         break;
      default:
         break;
      }
      // Drawn last so the upgrade dialog covers the battle.
      if(skillIndex!=-1){
         paintSkillUpgrade(g);
      }
   }
   /**
    * Runs one step of the current mode; an open message or upgrade dialog holds the battle still
    * until it closes.
    */
   public final void update(){
      if(HudPainter.messageActive)return;
      if(skillIndex!=-1){
         updateSkillUpgrade();
         return;
      }
      // frameTick only advances here, so the bob animations pause while a message or the upgrade
      // dialog is open.
      frameTick++;
      if(frameTick>15){
         frameTick=0;
      }
      switch(mode){
      case -1:
         updateGauges();
         return;
      case 0:
         updatePartyMenu();
         return;
      case 1:
         updateMainMenu();
         return;
      case 2:
         updateTargetSelect();
         return;
      case 3:
         updateSkillMenu();
         return;
      // An itemTarget other than -1 is a party index the bag acted on. The turn is spent and that
      // member's reward state is reloaded.
      case 5:
         if(itemTarget!=-1){
            setMenuPage(false);
            endTurn(actorIndex,true);
            loadPartyMember(itemTarget,true);
            itemTarget=-1;
            return;
         }
         setMenuPage(false);
         setMode(1);
         return;
      // Leaving the shop reopens the command menu on the saved slot without spending the turn.
      case 6:
         setMenuPage(false);
         setMode(1);
         return;
      case 7:
         updateAction();
         return;
      case 10:
         // Opening battles refuse to flee and return to the party prompt. Otherwise a roll above
         // 50 ends the battle, and a failed roll spends the turn.
         if(MainCanvas.showOpening){
            HudPainter.showMessage("无法逃跑",3085102);
            setMode(0);
            return;
         }else{
            if(Decoder.randomInRange(0,100)>50){
               HudPainter.showMessage("成功逃跑",3085102);
               MainCanvas.startTransitionOut(14);
            }else{
               HudPainter.showMessage("逃跑失败",3085102);
               endTurn(actorIndex,true);
            }
            
            return;
         }
      case 11:
         updateVictory();
         return;
      case 12:
         updateEnd();
         return;
      default:
      return;}
   }
   /**
    * A value of -1 draws nothing and 0 draws the miss graphic. A value below 0 adds a heal mark,
    * and a value above 0 adds a crit mark when popupCrit is set.
    */
   private void paintPopup(Graphics g,int slot){
      if(popupData[slot][1]==-1){
         return;
      }
      if(popupData[slot][1]==0){
         if(!BattleManager.counterArmed){
            // The miss graphic is not drawn while a counter is armed.
            HudPainter.drawImageClipped(g,LevelScene.uiImages[0],0,0,40,22,0,popupData[slot][2]-20,popupData[slot][3]-40-12+popupData[slot][0]);
         }
         return;
      }
      if(popupData[slot][1]<0){
         // Heals get an extra mark to the left of the number.
         HudPainter.drawImageClipped(g,LevelScene.uiImages[1],130,0,13,18,0,popupData[slot][2]-35,popupData[slot][3]-20-12+popupData[slot][0]);
      }else if(popupCrit[slot]){
         HudPainter.drawImageClipped(g,LevelScene.uiImages[0],0,22,40,22,0,popupData[slot][2]-20,popupData[slot][3]-40-12+popupData[slot][0]);
      }
      // Shows the absolute value, so heals stored as negatives read as positive numbers.
      HudPainter.drawNumber(g,Math.abs(popupData[slot][1]),popupData[slot][2],popupData[slot][3]-20-12+popupData[slot][0],1,17);
   }
   /**
    * Paints in layers: effect sprites, actors in drawOrder, the effect sprites a second time,
    * enemy HP bars, hit popups, then the three HUD boxes at the bottom.
    */
   private void paintActors(Graphics g){
      for(int idx=0;idx<skillCharged.length;idx++){
         effectSprites[idx].paint(g);
      }
      for(int idx=0;idx<partyCount+enemyCount;idx++){
         actors[drawOrder[idx]].paint(g);
      }
      for(int idx=0;idx<skillCharged.length;idx++){
         effectSprites[idx].paint(g);
      }
      paintEnemyGauges(g);
      for(int idx=0;idx<10;idx++){
         popups[idx].paint(g);
         // Popup sprites hide once their animation has played through.
         if(popups[idx].isAnimFinished(1)){
            popups[idx].setVisible(false);
         }
         // Decrementing after painting gives each hit 12 frames of visible number.
         if(popupData[idx][0]>0){
            paintPopup(g,idx);
            popupData[idx][0]--;
         }
      }
      // Three boxes are drawn whatever the party size; slots past partyCount get an empty box.
      for(int idx=0;idx<3;idx++){
         if(idx<partyCount){
            HudPainter.drawStyledBox(g,80*POS_MODE[idx],275,80,45,6);
            g.drawImage(portraits[idx],40+80*POS_MODE[idx],296,33);
            HudPainter.drawTwoStatRows(g,3+80*POS_MODE[idx],298,partyIds[idx],51);
         }else{
            HudPainter.drawStyledBox(g,80*POS_MODE[idx],275,80,45,6);
         }
      }
   }
   // 按纵坐标排序绘制顺序，focus 指定的角色换到最后比较到的位置
   private void sortDrawOrder(int focus){
      int swapIdx=0;
      byte swapVal=0;
      // Exchange sort by ascending y over every actor. Example: y values 200, 150 and 180 end in
      // the order 150, 180, 200.
      for(int outer=0;outer<partyCount+enemyCount-1;outer++){
         for(int inner=outer+1;inner<partyCount+enemyCount;inner++){
            if(actors[drawOrder[inner]].y<actors[drawOrder[outer]].y){
               swapIdx=outer;
               swapVal=drawOrder[outer];
               drawOrder[outer]=drawOrder[inner];
               drawOrder[inner]=swapVal;
            }else{
               swapIdx=inner;
               swapVal=drawOrder[inner];
            }
         }
      }
      if(focus!=-1){
         for(int outer=0;outer<partyCount+enemyCount;outer++){
            if(focus==drawOrder[outer]&&focus!=swapVal){
               drawOrder[outer]=swapVal;
               drawOrder[swapIdx]=(byte)focus;
            }
         }
      }
   }
   /**
    * Queues one popup and applies the hit through computeDamage. With enemy and skipText both set,
    * index is never read, so defeatAllEnemies can pass -1. computeDamage must run before popupCursor
    * advances, because it marks the crit in the current slot.
    */
   private void startAttack(int index,int target,boolean enemy,boolean skipText,boolean showPopup,boolean firstHit){
      int px;int py;
      // When the target is a party member (enemy false) the popup anchors on actors[index], which
      // plays animation 2.
      if(!enemy){
         actors[index].setAnim((byte)2);
         px=actors[index].x+10;
         py=actors[index].y-15;
      }else{
         px=actors[partyCount+target].x;
         py=actors[partyCount+target].y-20;
         Decoder.randomInRange(0,3);
      }
      byte popupType;
      // skipText leaves the slot with 0 frames, so no number is drawn, and uses popup sprite
      // variant 5; otherwise the variant is random.
      if(skipText){
         popupData[popupCursor][0]=0;
         popupType=5;
      }else{
         // Stores the anchor in screen coordinates by removing the background offset, since
         // paintPopup draws without it.
         popupData[popupCursor][0]=12;
         popupData[popupCursor][1]=computeDamage(index,target,firstHit);
         popupData[popupCursor][2]=px-BackgroundRenderer.getOffsetX();
         popupData[popupCursor][3]=py-BackgroundRenderer.getOffsetY();
         popupType=(byte)Decoder.randomInRange(0,3);
      }
      if(showPopup){
         if(!enemy){
            popups[popupCursor].setPosition(px+5,py-10,popupType);
            popups[popupCursor].setVisible(true);
         }else{
            popups[popupCursor].setPosition(px+3,py-5,popupType);
            popups[popupCursor].setVisible(true);
         }
      }
      popupCursor++;
      if(popupCursor>=10){
         popupCursor=0;
      }
   }
   /**
    * Bars are 30 pixels wide, scaled by current over creation HP: 45 of 90 HP fills 15 pixels.
    * Fallen enemies get no bar.
    */
   private void paintEnemyGauges(Graphics g){
      for(int idx=0;idx<enemyCount;idx++){
         if(enemyStats[idx][2]>0){
            HudPainter.drawBar(g,actors[partyCount+idx].x-BackgroundRenderer.getOffsetX()-18,actors[partyCount+idx].y-BackgroundRenderer.getOffsetY()-enemyBarLift[idx]-10,FontHolder.barColors[0],FontHolder.barColors[1],30*enemyStats[idx][2]/enemyMaxHp[idx],30);
         }
      }
   }
   /**
    * The track spans x 73 to 172; an icon sits at 70 plus gauge/10, capped at 100. Example: a
    * gauge of 650 puts the icon at x 135, and any gauge of 1000 or more puts it at 170.
    */
   private void paintGauges(Graphics g,int y){
      HudPainter.resetClip(g);
      HudPainter.fillRect(g,72,y-1,102,4,13534249);
      HudPainter.fillRect(g,73,y,100,2,16711680);
      for(int idx=0;idx<partyCount;idx++){
         if(BattleManager.curStats[partyIds[idx]][2]>0){
            int gauge=partyGauge[idx]/10;
            HudPainter.drawImageFlagged(g,gaugeIcons[partyIds[idx]],0,70+(gauge>100?100:gauge),y,33);
         }
      }
      for(int idx=0;idx<enemyCount;idx++){
         if(enemyStats[idx][2]>0){
            int gauge=enemyGauge[idx]/10;
            HudPainter.drawImageFlagged(g,gaugeIcons[3],0,70+(gauge>100?100:gauge),y,17);
         }
      }
   // Mode 0 also draws the acting member's icon bobbing at the full mark and bobs the targeted
   // members' icons; mode 2 bobs the targeted enemies' icons the other way.
   switch(mode){
   case 0:
      if(!BattleManager.counterArmed){
         HudPainter.drawImageFlagged(g,gaugeIcons[partyIds[actorIndex]],0,170,y-(frameTick>>3),33);
      }
      // -100 means the actor is still at its turn prompt, so no party target is marked.
      if(pendingAction!=-100){
         for(int idx=0;idx<partyCount;idx++){
            if(playerCursor==idx||playerCursor==100){
               int gauge=partyGauge[idx]/10;
               HudPainter.drawImageFlagged(g,gaugeIcons[partyIds[idx]],0,70+(gauge>100?100:gauge),y-(frameTick>>3),33);
            }
         }
      }
      return;
   case 2:
      if(!BattleManager.counterArmed){
         HudPainter.drawImageFlagged(g,gaugeIcons[partyIds[actorIndex]],0,170,y-(frameTick>>3),33);
      }
      for(int idx=0;idx<enemyCount;idx++){
         if(enemyStats[idx][2]>0&&(enemyCursor==idx||enemyCursor==100)){
            int gauge=enemyGauge[idx]/10;
            HudPainter.drawImageFlagged(g,gaugeIcons[3],0,70+(gauge>100?100:gauge),y+(frameTick>>3),17);
         }
      }
      return;
   default:
   return;}
   }
   /**
    * Arrows are placed from the formation tables around the screen centre, not from the sprites. A
    * cursor at or past the count (100) marks each living enemy or member instead of one. Party
    * arrows are flipped and bob right; enemy arrows bob left.
    */
   private void paintTargetCursor(Graphics g,boolean showParty,boolean showEnemies){
      HudPainter.resetClip(g);
      if(showEnemies){
         if(enemyCursor<enemyCount){
            HudPainter.drawImageClipped(g,LevelScene.imageC,0,0,14,11,0,120-enemyFormation[enemyCount-1][enemyCursor][0]+20-(frameTick>>3<<2),160+enemyFormation[enemyCount-1][enemyCursor][1]-30);
         }else{
            for(int idx=0;idx<enemyCount;idx++){
               if(enemyStats[idx][2]>0){
                  HudPainter.drawImageClipped(g,LevelScene.imageC,0,0,14,11,0,120-enemyFormation[enemyCount-1][idx][0]+20-(frameTick>>3<<2),160+enemyFormation[enemyCount-1][idx][1]-30);
               }
            }
         }
      }
      if(showParty){
         if(playerCursor<partyCount){
            HudPainter.drawImageClipped(g,LevelScene.imageC,0,0,14,11,DirectGraphics.FLIP_HORIZONTAL,120+partyFormation[partyCount-1][playerCursor][0]-19+(frameTick>>3<<2),160+partyFormation[partyCount-1][playerCursor][1]-35);
            return;
         }
         for(int idx=0;idx<partyCount;idx++){
            if(BattleManager.curStats[partyIds[idx]][2]>0){
               HudPainter.drawImageClipped(g,LevelScene.imageC,0,0,14,11,DirectGraphics.FLIP_HORIZONTAL,120+partyFormation[partyCount-1][idx][0]-19+(frameTick>>3<<2),160+partyFormation[partyCount-1][idx][1]-35);
            }
         }
      }
   }
   /**
    * The victory check runs before any gauge moves, and party gauges are tried first, so enemy
    * gauges do not advance on an update where a member's turn comes up.
    */
   private void updateGauges(){
      for(int idx=0;idx<enemyCount;idx++){
         // Enemies with HP below 0 are hidden here; damageEnemy hides the ones it brings to 0.
         if(enemyStats[idx][2]<0){
            actors[idx+partyCount].setVisible(false);
         }
      }
      if(allEnemiesDown()){
         setMode(11);
         return;
      }
      if(advancePartyGauges()){
         setMode(0);
         // -100 marks the prompt stage of the member's turn.
         pendingAction=-100;
         return;
      }
      if(advanceEnemyGauges()){
         // In opening battles the enemy uses a skill when a roll falls under column 11: kind 11
         // walks up to the member, and kind 12 moves to the front enemy spot with playerCursor 100
         // to hit the whole party. A failed roll, and every normal battle, uses a plain attack
         // (kind 10).
         if(MainCanvas.showOpening){
            if(Decoder.randomInRange(0,100)<enemyStats[enemyCursor][11]){
               pendingAction=enemyStats[enemyCursor][12];
               switch(pendingAction){
               case 11:
                  actors[enemyCursor+partyCount].setPosition(actors[playerCursor].x,actors[playerCursor].y+1,(byte)(enemyFacing[enemyCursor]+4));
                  sortDrawOrder(enemyCursor+partyCount);
                  break;
               case 12:
                  playerCursor=100;
                  actors[enemyCursor+partyCount].setPosition(originX+enemyFormation[2][0][0],originY+enemyFormation[2][0][1],(byte)(enemyFacing[enemyCursor]+4));
                  sortDrawOrder(-1);
                  break;
               default:
                  break;
               }
            }else{
               // Standing one pixel below the target sorts the attacker in front of it; plain
               // attacks use animation facing+1 and skills facing+4.
               actors[enemyCursor+partyCount].setPosition(actors[playerCursor].x,actors[playerCursor].y+1,(byte)(enemyFacing[enemyCursor]+1));
               pendingAction=10;
               sortDrawOrder(-1);
            }
         }else{
            actors[enemyCursor+partyCount].setPosition(actors[playerCursor].x,actors[playerCursor].y+1,(byte)(enemyFacing[enemyCursor]+1));
            pendingAction=10;
            sortDrawOrder(-1);
         }
         setMode(7);
      }
   }
   /**
    * Only skills whose column 11 is 6 push the enemy gauge back, by the effect value times 10,
    * floored at 0. Example: an effect of 15 moves it back 150 units, which is 15 px on the bar.
    * Enemy skills pass no party skill (selectedSkill -1), so they push nothing back.
    */
   private void slowEnemy(int level,int target){
      if(selectedSkill>=0&&BattleManager.skillTable[selectedSkill][11]==6){
         enemyGauge[target]-=BattleManager.knockbackTable[6][level]*10;
         if(enemyGauge[target]<0){
            enemyGauge[target]=0;
         }
      }
   }
   /**
    * Ends the current actor's turn. When a counter is armed, the first call keeps it, sets
    * counterTurn and reopens mode 0 so member 0 acts at once. The next call clears both and
    * returns to the gauge phase. Spending 1000 keeps the overflow, so a gauge of 1035 leaves 35. A
    * gauge under 1000 is left as is, so the counter turn does not spend member 0's gauge unless
    * that gauge is already full.
    */
   private void endTurn(int index,boolean party){
      if(counterTurn){
         BattleManager.counterArmed=false;
         counterTurn=false;
      }
      if(BattleManager.counterArmed){
         counterTurn=true;
         setMode(0);
         pendingAction=-100;
      }else{
         // Writes mode directly rather than through setMode, so statusText and selectedSkill keep
         // their values until the next setMode.
         mode=-1;
      }
      if(party){
         if(partyGauge[index]>=1000){
            partyGauge[index]-=1000;
            return;
         }
      }else if(enemyGauge[index]>=1000){
         enemyGauge[index]-=1000;
      }
   }
   /**
    * Mode 7 plays the chosen action. Damage lands on the frame HitTest reports a hit, and the turn
    * ends when the animation finishes. Only the first hit passes firstHit as true, which alone may
    * trigger the slow effect. Kinds: -2/-1 heals, 1/2 attack skills, 10 enemy attack, 11/12 enemy
    * skill, and anything else is the party's normal attack.
    */
   private void updateAction(){
      switch(pendingAction){
      case -2:
      case -1:
         updateSkill(false);
         return;
      case 1:
      case 2:
         updateSkill(true);
         return;
      case 10:
         if(HitTest.isHit(actors[partyCount+enemyCursor])){
            startAttack(playerCursor,enemyCursor,false,false,true,hitCounter==0);
            hitCounter++;
         }
         if(actors[partyCount+enemyCursor].isAnimFinished(1)){
            // The enemy returns to its formation spot and the draw order is rebuilt.
            actors[partyCount+enemyCursor].setPosition(originX-enemyFormation[enemyCount-1][enemyCursor][0],originY+enemyFormation[enemyCount-1][enemyCursor][1],(byte)(enemyFacing[enemyCursor]+0));
            sortDrawOrder(-1);
            if(allPartyDown()){
               setMode(12);
               return;
            }
            // A counter is dropped if member 0 fell to the hit, since the counter turn is taken by
            // member 0.
            if(BattleManager.curStats[0][2]<=0){
               BattleManager.counterArmed=false;
            }
            // lastTarget is the acting enemy here, so its gauge is spent.
            endTurn(lastTarget,false);
            return;
         }
         break;
      case 11:
      case 12:
         updateEnemySkill(true);
         return;
      default:
         if(HitTest.isHit(actors[playerCursor])){
            startAttack(playerCursor,enemyCursor,true,false,true,hitCounter==0);
            hitCounter++;
         }
         if(actors[playerCursor].isAnimFinished(1)){
            // Puts each member back in formation and makes them visible again, undoing the hiding
            // done when the attacker walked up; downed members use animation 3.
            for(byte idx=0;idx<partyCount;idx++){
               actors[idx].setPosition(partyFormation[partyCount-1][idx][0]+originX,partyFormation[partyCount-1][idx][1]+originY,BattleManager.curStats[partyIds[idx]][2]>0?(byte)0:(byte)3);
               actors[idx].setVisible(true);
            }
            sortDrawOrder(-1);
            if(allEnemiesDown()){
               setMode(11);
               return;
            }
            endTurn(actorIndex,true);
         }
         break;
      }
   }
   /**
    * HP is clamped at 0 and the sprite hidden; a surviving enemy replays its base animation.
    */
   private void damageEnemy(int index,int amount){
      enemyStats[index][2]-=amount;
      if(enemyStats[index][2]<=0){
         enemyStats[index][2]=0;
         actors[partyCount+index].setVisible(false);
         return;
      }
      actors[partyCount+index].setAnim((byte)(enemyFacing[index]+0));
   }
   /**
    * Caps HP at the member's max: 90 of 100 healed by 61 ends at 100.
    */
   private void healPartyMember(int index,int amount){
      BattleManager.curStats[partyIds[index]][2]+=amount;
      if(BattleManager.curStats[partyIds[index]][2]>BattleManager.maxStats[partyIds[index]][2]){
         BattleManager.curStats[partyIds[index]][2]=BattleManager.maxStats[partyIds[index]][2];
      }
   }
   private void damagePartyMember(int index,int amount){
      BattleManager.curStats[partyIds[index]][2]-=amount;
      if(isScriptedBattle()){
         enemyStats[index][2]=0;
      }
      // A fall zeroes that slot's exp reward and pending level-ups, so a downed member earns
      // nothing unless loadPartyMember restores them, and the sprite switches to animation 3.
      if(BattleManager.curStats[partyIds[index]][2]<=0){
         BattleManager.curStats[partyIds[index]][2]=0;
         rewards[index]=0;
         levelUps[index]=0;
         actors[index].setAnim((byte)3);
         return;
      }
      actors[index].setAnim((byte)0);
   }
   /**
    * showPopup is true for attack skills and false for heals, as updateAction chooses from
    * pendingAction. Attack hits land on hit frames; heals land once when the animation finishes.
    * Afterwards applyAction(false) restores the formation and counts a use of the skill.
    */
   private void updateSkill(boolean showPopup){
      if(showPopup){
         if(effectSprites[actorIndex]!=null){
            // The gamble effect hits each living enemy on each of its hit frames.
            if(skillCharged[3]){
               if(HitTest.isHit(effectSprites[3])){
                  for(byte idx=0;idx<enemyCount;idx++){
                     if(enemyStats[idx][2]>0){
                        startAttack(3,idx,true,false,showPopup,hitCounter==0);
                     }
                  }
               }
               if(effectSprites[3].isAnimFinished(1)){
                  // Money is taken only when the effect ends; updateMainMenu just checks the
                  // balance before allowing the command.
                  BattleManager.addMoney(-gambleCost);
                  applyAction(false);
                  if(allEnemiesDown()){
                     setMode(11);
                     return;
                  }
                  endTurn(actorIndex,true);
               }
               return;
            }
            if(HitTest.isHit(effectSprites[BattleManager.lineup[actorIndex]])){
               for(byte idx=0;idx<enemyCount;idx++){
                  // enemyCursor 100 hits each living enemy; otherwise only the chosen one is hit.
                  if((enemyCursor==100||enemyCursor==idx)&&enemyStats[idx][2]>0){
                     startAttack(BattleManager.lineup[actorIndex],idx,true,false,showPopup,hitCounter==0);
                  }
               }
               hitCounter++;
            }
            if(effectSprites[BattleManager.lineup[actorIndex]].isAnimFinished(1)){
               applyAction(false);
               if(allEnemiesDown()){
                  setMode(11);
                  return;
               }
               endTurn(actorIndex,true);
               return;
            }
         }else{
            if(HitTest.isHit(actors[BattleManager.lineup[actorIndex]])){
               for(byte idx=0;idx<enemyCount;idx++){
                  if((enemyCursor==100||enemyCursor==idx)&&enemyStats[idx][2]>0){
                     startAttack(BattleManager.lineup[actorIndex],idx,true,false,showPopup,hitCounter==0);
                  }
               }
               hitCounter++;
            }
            if(actors[BattleManager.lineup[actorIndex]].isAnimFinished(1)){
               applyAction(false);
               if(allEnemiesDown()){
                  setMode(11);
                  return;
               }
               endTurn(actorIndex,true);
               return;
            }
         }
      }else if(effectSprites[BattleManager.lineup[actorIndex]]!=null){
         if(effectSprites[BattleManager.lineup[actorIndex]].isAnimFinished(1)){
            // One heal popup per targeted member; a downed member is healed only when
            // selectedSkill is 100, and then loadPartyMember also restores its rewards.
            for(byte idx=0;idx<partyCount;idx++){
               if(playerCursor==100||playerCursor==idx){
                  if(BattleManager.curStats[partyIds[idx]][2]>0||selectedSkill==100){
                     startAttack(idx,-1,false,false,showPopup,hitCounter==0);
                  }
                  if(selectedSkill==100){
                     loadPartyMember(idx,true);
                  }
               }
            }
            applyAction(false);
            endTurn(actorIndex,true);
            hitCounter++;
            return;
         }
      }else if(actors[BattleManager.lineup[actorIndex]].isAnimFinished(1)){
         for(byte idx=0;idx<partyCount;idx++){
            if((playerCursor==100||playerCursor==idx)&&(BattleManager.curStats[partyIds[idx]][2]>0||selectedSkill==100)){
               startAttack(idx,-1,false,false,showPopup,hitCounter==0);
            }
         }
         applyAction(false);
         endTurn(actorIndex,true);
         hitCounter++;
      }
   }
   /**
    * lastTarget is the acting enemy. Each targeted living member takes a hit on the enemy's hit
    * frames, and when the animation ends the enemy returns to its spot with animation 0.
    */
   private void updateEnemySkill(boolean showPopup){
      if(HitTest.isHit(actors[partyCount+lastTarget])){
         for(byte idx=0;idx<partyCount;idx++){
            if((playerCursor==100||playerCursor==idx)&&BattleManager.curStats[partyIds[idx]][2]>0){
               startAttack(idx,lastTarget,false,false,showPopup,hitCounter==0);
            }
         }
         hitCounter++;
      }
      if(actors[partyCount+lastTarget].isAnimFinished(1)){
         actors[partyCount+lastTarget].setPosition(originX-enemyFormation[enemyCount-1][lastTarget][0],enemyFormation[enemyCount-1][lastTarget][1]+originY,(byte)0);
         if(allPartyDown()){
            setMode(12);
            return;
         }
         if(BattleManager.curStats[0][2]<=0){
            BattleManager.counterArmed=false;
         }
         endTurn(lastTarget,false);
      }
   }
   private void updatePartyMenu(){
      // During a counter, member 0 goes straight to the command menu without input.
      if(BattleManager.counterArmed){
         playerCursor=0;
         setMenuPage(true);
         setMode(1);
         return;
      }
      // -100 is the start of the member's turn: confirm opens the command menu with attack
      // highlighted. In the other branch a heal target is being chosen.
      if(pendingAction==-100){
         if(MainCanvas.consumeKey(196640)){
            setMenuPage(true);
            setMode(1);
            menuActions[menuIndex]=0;
            cursorSprite.setAnim((byte)0);
            updateMenuText();
            return;
         }
      }else{
         if(MainCanvas.consumeKey(41280)){
            // A cursor past partyCount is the group target, which does not move.
            if(playerCursor>partyCount){
               return;
            }
            playerCursor--;
            if(playerCursor<0){
               playerCursor=partyCount-1;
            }
            // Reviving (selectedSkill 100) moves to downed members; other skills skip them.
            if(selectedSkill==100){
               playerCursor=findDownedMember(playerCursor,-1);
            }else{
               movePartyCursor(playerCursor,-1);
            }
            // Re-entering the same mode refreshes the title text for the new cursor.
            setMode(mode);
            return;
         }
         if(MainCanvas.consumeKey(20500)){
            if(playerCursor>partyCount){
               return;
            }
            playerCursor++;
            if(playerCursor>partyCount-1){
               playerCursor=0;
            }
            if(selectedSkill==100){
               playerCursor=findDownedMember(playerCursor,1);
            }else{
               movePartyCursor(playerCursor,1);
            }
            setMode(mode);
            return;
         }
         if(MainCanvas.consumeKey(196640)){
            // Confirm places the effect, spends MP and starts playback.
            applyAction(true);
            setMode(7);
            return;
         }
         // This mask cancels back to the command menu, restoring the actor and the enemy cursor.
         if(MainCanvas.consumeKey(262144)){
            playerCursor=actorIndex;
            enemyCursor=lastTarget;
            setMenuPage(false);
            setMode(1);
         }
      }
   }
   private void updateTargetSelect(){
      // During a counter the counter target is taken without input and the skill starts at once.
      if(BattleManager.counterArmed){
         enemyCursor=counterTarget;
         applyAction(true);
         setMode(7);
         return;
      }
      if(MainCanvas.consumeKey(37136)){
         // 100 means each enemy, so the cursor does not move.
         if(enemyCursor>enemyCount){
            return;
         }
         enemyCursor--;
         if(enemyCursor<0){
            enemyCursor=enemyCount-1;
         }
         moveEnemyCursor(enemyCursor,-1);
         setMode(mode);
         return;
      }
      if(MainCanvas.consumeKey(24644)){
         if(enemyCursor>enemyCount){
            return;
         }
         enemyCursor++;
         if(enemyCursor>enemyCount-1){
            enemyCursor=0;
         }
         moveEnemyCursor(enemyCursor,1);
         setMode(mode);
         return;
      }
      if(MainCanvas.consumeKey(196640)){
         switch(pendingAction){
         // A normal attack walks the actor beside the target and hides the other members; the hit
         // itself comes from the actor's animation in updateAction.
         case 0:
            actors[actorIndex].setPosition(actors[partyCount+enemyCursor].x+meleeOffsetX[actorIndex],actors[partyCount+enemyCursor].y+1,(byte)1);
            for(int idx=0;idx<partyCount;idx++){
               if(idx!=actorIndex){
                  actors[idx].setVisible(false);
               }
            }
            sortDrawOrder(-1);
            break;
         case 1:
         case 2:
            // Skills place their effect and spend MP here.
            applyAction(true);
            break;
         default:
            break;
         }
         setMode(7);
         return;
      }
      if(MainCanvas.consumeKey(262144)){
         playerCursor=actorIndex;
         enemyCursor=lastTarget;
         // Cancelling also clears the gamble flag set by the command menu.
         skillCharged[3]=false;
         setMenuPage(false);
         setMode(1);
      }
   }
   private void paintResult(Graphics g){
      if(HudPainter.messageActive){
         return;
      }
      // -1 shows the banner; rows below rewardRowCount draw the dialog MainCanvas prepared, and
      // rows past that draw nothing.
      if(rewardRow<0){
         HudPainter.drawBox(g,40,160-FontHolder.fontHeight-6,160,FontHolder.fontHeight+6<<1,6);
         HudPainter.drawText(g,"战斗胜利",120,160,3,14732264);
         return;
      }
      if(rewardRow<rewardRowCount){
         MainCanvas.paintRewardDialog(g);
      }
   }
   /**
    * Victory sequence, one step per confirm press. For each member it shows the exp, then each
    * pending level-up followed by any skill that level unlocks. Then it shows the gold, then each
    * dropped item, then leaves. learnedSkill is checked before levelUpsLeft so a learned skill appears
    * right after the level-up that unlocked it.
    */
   private void updateVictory(){
      if(MainCanvas.consumeKey(196640)){
         // Confirm is ignored while isScriptedBattle reports true.
         if(isScriptedBattle()){
            return;
         }
         // Waits until MainCanvas reports the current reward dialog finished.
         if(MainCanvas.isRewardSettled()){
            if(learnedSkill>-1){
               MainCanvas.showSkillLearned(partyIds[rewardRow],learnedSkill);
               learnedSkill=-1;
               return;
            }
            if(levelUpsLeft>0){
               partyLevels[rewardRow]++;
               MainCanvas.showLevelUp(partyIds[rewardRow],partyLevels[rewardRow]);
               learnedSkill=unlockSkillForLevel(partyIds[rewardRow],partyLevels[rewardRow]);
               levelUpsLeft--;
               return;
            }
            // Example: two members and one drop give rewardRowCount 4, so presses show member 0's
            // exp and any level-ups, member 1's exp, the gold, the item, and then leave.
            rewardRow++;
            if(rewardRow<partyCount){
               MainCanvas.showExpGain(partyIds[rewardRow],rewards[rewardRow]);
               if(levelUps[rewardRow]>0){
                  levelUpsLeft=levelUps[rewardRow];
                  return;
               }
            }else{
               if(rewardRow==partyCount){
                  MainCanvas.showGold(rewards[rewardRow]);
                  return;
               }
               if(rewardRow<rewardRowCount){
                  // Rows after gold are item ids, each granted once, after which the bag is
                  // compacted.
                  MainCanvas.showItemGain(rewards[rewardRow],1,false);
                  BattleManager.compactBag();
                  return;
               }
               MainCanvas.startTransitionOut(14);
            }
         }
      }
   }
   /**
    * Scans from the last slot for the member's skill whose unlock level (column 7) equals the new
    * level, and clears its column 10 so sortSkills and countUsableSkills count it as learned;
    * returns -1 when none matches.
    */
   private byte unlockSkillForLevel(int member,byte level){
      slotCount=(byte)BattleManager.heroSkills[member].length;
      for(byte idx=(byte)(slotCount-1);idx>=0;idx--){
         if(level==BattleManager.skillTable[BattleManager.heroSkills[member][idx]][7]){
            BattleManager.skillTable[BattleManager.heroSkills[member][idx]][10]=0;
            return BattleManager.heroSkills[member][idx];
         }
      }
      return -1;
   }
   /**
    * In a scripted battle the party is healed to full and the battle closes with transition 14, as
    * after victory or a flee. With MainCanvas.storyFlag set, the first call opens a dialog and
    * marks reviveOffered; later calls, or no flag, leave with transition 13.
    */
   private void updateEnd(){
      if(isScriptedBattle()){
         for(int idx=0;idx<enemyStats.length;idx++){
            BattleManager.curStats[partyIds[idx]][2]=BattleManager.maxStats[partyIds[idx]][2];
         }
         allDead=false;
         MainCanvas.startTransitionOut(14);
         return;
      }
      if(MainCanvas.storyFlag&&!reviveOffered){
         reviveOffered=true;
         MainCanvas.openDialog(-2,true);
         return;
      }
      MainCanvas.startTransitionOut(13);
   }
   /**
    * endTurn spends the last enemy's gauge and picks the next mode. Each member under level 99
    * gains a level and has its rewards reloaded; a member at 99 instead gets its backed-up exp and
    * full HP and MP.
    */
   public final void reviveParty(){
      reviveOffered=false;
      endTurn(lastTarget,false);
      for(int idx=0;idx<partyCount;idx++){
         if(BattleManager.getLevel(partyIds[idx])<99){
            BattleManager.addLevel(partyIds[idx],1);
            loadPartyMember(idx,false);
         }else{
            rewards[idx]=rewardsBackup[idx];
            BattleManager.curStats[partyIds[idx]][2]=BattleManager.maxStats[partyIds[idx]][2];
            BattleManager.curStats[partyIds[idx]][3]=BattleManager.maxStats[partyIds[idx]][3];
         }
         actors[idx].setAnim((byte)0);
      }
   }
   /**
    * Sets each living enemy's HP to 0 without damage numbers, then opens the victory sequence.
    */
   public final void defeatAllEnemies(){
      for(int idx=0;idx<enemyCount;idx++){
         if(enemyStats[idx][2]>0){
            enemyStats[idx][2]=0;
            actors[partyCount+idx].setVisible(false);
            startAttack(-1,idx,true,true,true,false);
         }
      }
      setMode(11);
   }
   /**
    * Sets the slot's exp reward to expForLevel of its current level minus its exp minus 1, and
    * clears its pending level-ups. Example: 500 and 420 give 79.
    */
   public final void resetSlotProgress(){
      partyLevels[spellSlot]=BattleManager.getLevel(partyIds[spellSlot]);
      rewards[spellSlot]=BattleManager.expForLevel(partyLevels[spellSlot])-BattleManager.getExp(partyIds[spellSlot])-1;
      levelUps[spellSlot]=0;
   }
   /**
    * Restores the member's exp reward from rewardsBackup and recounts its pending level-ups, which
    * undoes the zeroing done when it fell.
    */
   public final void loadPartyMember(int index,boolean resetAnim){
      rewards[index]=rewardsBackup[index];
      levelUps[index]=(byte)BattleManager.previewLevelGain(partyIds[index],rewards[index]);
      partyLevels[index]=BattleManager.getLevel(partyIds[index]);
      if(resetAnim){
         actors[index].setAnim((byte)0);
      }
   }
   // 已习得的技能排在前面，其余排在后面
   private void sortSkills(int member){
      // Stable partition written back into heroSkills, so the member's skill order stays changed
      // after the battle. menuOrder is sized from group 0, so no group may be longer than that
      // one.
      byte count=(byte)BattleManager.heroSkills[member].length;
      for(byte idx=0;idx<count;idx++){
         if(BattleManager.skillTable[BattleManager.heroSkills[member][idx]][10]==0){
            menuOrder[sortCount]=BattleManager.heroSkills[member][idx];
            sortCount++;
         }
      }
      for(byte idx=0;idx<count;idx++){
         if(BattleManager.skillTable[BattleManager.heroSkills[member][idx]][10]!=0){
            menuOrder[sortCount]=BattleManager.heroSkills[member][idx];
            sortCount++;
         }
      }
      for(int idx=0;idx<count;idx++){
         BattleManager.heroSkills[member][idx]=menuOrder[idx];
      }
      // Resetting the position lets the next sort start at the front of menuOrder.
      sortCount=0;
      menuPage=0;
   }
   /**
    * Counts skills that are learned (column 10 is 0) or whose unlock level (column 7, not -1) the
    * member has reached; sortSkills runs first so learned skills fill the top rows. Example: two
    * learned skills plus one unlocking at level 8 give 3 for a level 10 member.
    */
   private byte countUsableSkills(int member){
      menuPage=0;
      slotCount=(byte)BattleManager.heroSkills[member].length;
      sortSkills(member);
      for(byte idx=0;idx<slotCount;idx++){
         if(BattleManager.skillTable[BattleManager.heroSkills[member][idx]][10]==0||BattleManager.getLevel(member)>=BattleManager.skillTable[BattleManager.heroSkills[member][idx]][7]&&BattleManager.skillTable[BattleManager.heroSkills[member][idx]][7]!=-1){
            menuPage++;
         }
      }
      return menuPage;
   }
   /**
    * Cost is max MP times column 1 over 100: 200 max MP at 15 costs 30. Rows are read through
    * lineup[playerCursor], the hero id.
    */
   private void selectSkill(){
      selectedSkill=BattleManager.heroSkills[BattleManager.lineup[playerCursor]][slotCursor];
      skillCost=BattleManager.maxStats[BattleManager.lineup[playerCursor]][3]*BattleManager.skillTable[selectedSkill][1]/100;
      BattleManager.showSkillInfo(selectedSkill,skillCost);
   }
   /**
    * Shows three rows from scrollTop, and rows at or past usableSlots draw the locked label.
    * Under a locked row it shows the unlock level, or the quest label when column 7 is -1.
    */
   private void paintMenu(Graphics g,int member){
      HudPainter.drawStyledBox(g,37,73,166,174,6);
      HudPainter.drawStyledBox(g,42,159,156,84,6);
      HudPainter.drawScrollBar(g,186,78,73,BattleManager.heroSkills[member].length,slotCursor);
      for(int row=scrollTop;row<scrollTop+3;row++){
         HudPainter.drawStyledBox(g,45,78+(row-scrollTop)*27,136,26,slotCursor==row?3:2);
         if(row>=usableSlots){
            HudPainter.drawPixelText(g,LevelScene.labelTexts[BattleManager.skillIds[BattleManager.skillCount]],113,92+(row-scrollTop)*27,14212532,3);
         }else{
            HudPainter.drawPixelText(g,LevelScene.labelTexts[BattleManager.skillIds[BattleManager.heroSkills[partyIds[member]][row]]],113,95+(row-scrollTop)*27,slotCursor==row?9265:14212532,33);
            paintSkillProficiency(g,BattleManager.heroSkills[partyIds[member]][row],55,96+(row-scrollTop)*27);
         }
      }
      if(slotCursor>=usableSlots){
         if(BattleManager.skillTable[BattleManager.heroSkills[partyIds[member]][slotCursor]][7]==-1){
            HudPainter.drawText(g,"任务技能",120,203,3,14732264);
            return;
         }
         HudPainter.drawText(g,new StringBuffer().append("习得等级:").append(BattleManager.skillTable[BattleManager.heroSkills[partyIds[member]][slotCursor]][7]).append("级").toString(),120,203,3,14732264);
         return;
      }
      // Info lines step 27 pixels down the lower box.
      for(int idx=0;idx<BattleManager.infoLines.length;idx++){
         HudPainter.drawText(g,BattleManager.infoLines[idx],120,176-FontHolder.fontAscent+idx*27,17,14732264);
      }
   }
   /**
    * The bar is 100 pixels wide, filled by progress over the cap for the current level: 3 of 12
    * fills 25. The level is shown from 1, so stored level 0 reads 1.
    */
   private static void paintSkillProficiency(Graphics g,int skill,int x,int y){
      HudPainter.drawBar(g,x,y,14130025,16776960,100*BattleManager.skillProgress[skill][1]/BattleManager.proficiencyCaps[skill][BattleManager.skillProgress[skill][0]],100);
      HudPainter.drawImageClipped(g,LevelScene.uiImages[2],75,0,8,7,0,x+102,y-1);
      HudPainter.drawNumber(g,BattleManager.skillProgress[skill][0]+1,x+110,y,2,0);
      HudPainter.resetClip(g);
   }
   private void updateSkillMenu(){
      // During a counter, member 0's slot 0 is picked and confirmed without input or an MP check.
      if(BattleManager.counterArmed){
         playerCursor=0;
         slotCursor=0;
         selectSkill();
         confirmSkill();
         return;
      }
      if(MainCanvas.consumeKey(16388)){
         slotCursor--;
         // Moving up scrolls once the cursor reaches the top visible row with rows above it.
         // Wrapping above row 0 jumps to the last row with the last three shown: 5 slots give
         // cursor 4 and scrollTop 2.
         if(scrollTop>0&&slotCursor-scrollTop<1){
            scrollTop--;
         }
         if(slotCursor<0){
            slotCursor=(byte)(slotCount-1);
            scrollTop=(byte)(slotCount-3);
            if(scrollTop<0){
               scrollTop=0;
            }
         }
         // Skill info refreshes only on usable rows, so a locked row keeps the previous skill's
         // selection and cost.
         if(slotCursor<usableSlots){
            selectSkill();
            return;
         }
      }else if(MainCanvas.consumeKey(33024)){
         slotCursor++;
         // Moving down scrolls once the cursor reaches the third visible row and more rows remain;
         // wrapping past the end returns to row 0 with no scroll.
         if(scrollTop+3<slotCount&&slotCursor-scrollTop>=2){
            scrollTop++;
         }
         if(slotCursor>slotCount-1){
            slotCursor=0;
            scrollTop=0;
         }
         if(slotCursor<usableSlots){
            selectSkill();
            return;
         }
      }else{
         if(MainCanvas.consumeKey(196640)){
            // Hero 0's first slot is refused with a passive-skill dialog.
            if(slotCursor==0&&partyIds[playerCursor]==0){
               HudPainter.showDialog("被动技能",16711680,"无法使用",16711680);
               return;
            }
            if(slotCursor<usableSlots){
               // MP must cover skillCost here; applyAction subtracts it when the skill starts.
               if(BattleManager.curStats[partyIds[playerCursor]][3]<skillCost){
                  HudPainter.showMessage("魔法不足",16711680);
                  return;
               }
               confirmSkill();
               return;
            }
            HudPainter.showMessage("技能尚未习得",16711680);
            return;
         }
         if(MainCanvas.consumeKey(262144)){
            playerCursor=actorIndex;
            enemyCursor=lastTarget;
            setMenuPage(false);
            setMode(1);
         }
      }
   }
   /**
    * -2 targets the whole party, -1 starts on the caster, 1 starts on the last enemy and 2 targets
    * each enemy; other kinds leave the mode unchanged.
    */
   private void confirmSkill(){
      pendingAction=BattleManager.skillTable[selectedSkill][0];
      actorIndex=playerCursor;
      lastTarget=enemyCursor;
      switch(pendingAction){
      case -2:
         playerCursor=100;
         setMode(0);
         break;
      case -1:
         playerCursor=actorIndex;
         setMode(0);
         return;
      case 1:
         enemyCursor=lastTarget;
         setMode(2);
         return;
      case 2:
         enemyCursor=100;
         setMode(2);
         return;
      default:
         break;
      }
   }
   /**
    * Returns the signed amount and also applies it, so the popup number and the HP change always
    * agree. Negative values are heals. The gamble path ignores the action kind and deals gambleDamage
    * to each target.
    */
   private int computeDamage(int index,int target,boolean firstHit){
      if(skillCharged[3]){
         damageEnemy(target,gambleDamage);
         return gambleDamage;
      }
      int damage=0;
      popupCrit[popupCursor]=false;
      switch(pendingAction){
      case -2:
      case -1:
         // A heal is stored as -1 minus max HP times the coefficient percent: 300 max HP at 20
         // gives -61, healing 61.
         damage=-1-BattleManager.maxStats[index][2]*BattleManager.damageCoefficients[selectedSkill][BattleManager.skillProgress[selectedSkill][0]]/100;
         healPartyMember(index,-damage);
         break;
      case 0:
         // Column 4 of the target is a miss chance; a miss yields 0, which paintPopup shows as the
         // miss graphic.
         if(Decoder.randomInRange(0,100)<enemyStats[target][4]){
            damage=0;
         }else{
            damage=partyAttackDamage(BattleManager.lineup[index],target);
         }
         // Scripted battles fix party hits at 1, and enemy hits below at 9999.
         if(isScriptedBattle()){
            damage=1;
         }
         damageEnemy(target,damage);
         break;
      case 1:
      case 2:
         if(BattleManager.counterArmed){
            damage=counterShare;
         }else{
            // Skill damage scales a normal hit by the coefficient percent for the skill's level:
            // 50 at 150 gives 75.
            damage=partyAttackDamage(index,target)*BattleManager.damageCoefficients[selectedSkill][BattleManager.skillProgress[selectedSkill][0]]/100;
         }
         if(firstHit){
            slowEnemy(BattleManager.skillProgress[selectedSkill][0],target);
         }
         if(isScriptedBattle()){
            damage=1;
         }
         damageEnemy(target,damage);
         break;
      case 10:
         if(isScriptedBattle()){
            damage=9999;
         }else{
            damage=enemyAttackDamage(index,target);
         }
         // A counter is armed inside enemyAttackDamage during this same call, and the reflected
         // share is cut from the hit. Example: damage 80 with a counter rate of 25 gives
         // counterShare 20, and the member takes 60. The floor of 1 is applied after the
         // subtraction, so a zero share still leaves the counter dealing 1.
         if(BattleManager.counterArmed){
            counterShare=damage*BattleManager.counterDamages[BattleManager.skillProgress[0][0]]/100;
            damage-=counterShare;
            if(counterShare<=1){
               counterShare=1;
            }
         }else{
            counterShare=0;
         }
         damagePartyMember(index,damage);
         break;
      case 11:
      case 12:
         if(isScriptedBattle()){
            damage=9999;
         }else{
            // Enemy skills scale a plain hit by column 13 over 100 times column 9: 40 with 150 and
            // 1 gives 60.
            damage=enemyAttackDamage(index,target)*enemyStats[target][13]/(100*enemyStats[target][9]);
         }
         if(firstHit){
            slowEnemy(enemyLevels[target]/10,target);
         }
         if(BattleManager.counterArmed){
            counterShare=damage*BattleManager.counterDamages[BattleManager.skillProgress[0][0]]/100;
            damage-=counterShare;
            if(counterShare<=1){
               counterShare=1;
            }
         }else{
            counterShare=0;
         }
         damagePartyMember(index,damage);
         break;
      default:
         break;
      }
      return damage;
   }
   /**
    * Latches allDead: once an enemy with nonzero max and current HP exists while difficulty is 1
    * in an opening battle, the flag is set and stays true until updateEnd clears it.
    */
   private boolean isScriptedBattle(){
      for(int idx=0;idx<enemyKinds.length;idx++){
         if(enemyMaxHp[idx]!=0&&enemyStats[idx][2]!=0&&difficulty==1&&enemyMaxHp[idx]!=0&&MainCanvas.showOpening){
            allDead=true;
            return allDead;
         }
      }
      return allDead;
   }
   /**
    * Attack (maxStats column 0) minus enemy defense, scaled by a roll from 80 to 120 percent and
    * floored at 1; a crit roll under curStats column 6 doubles it. Example: 60 against 20 with a
    * roll of 110 gives 44, or 88 on a crit. counterShare is cleared first.
    */
   private int partyAttackDamage(int member,int target){
      counterShare=0;
      int damage;
      if((damage=(BattleManager.maxStats[member][0]-enemyStats[target][1])*Decoder.randomInRange(80,120)/100)<1){
         damage=1;
      }
      if(Decoder.randomInRange(0,100)<BattleManager.curStats[partyIds[member]][6]){
         damage*=2;
         popupCrit[popupCursor]=true;
      }
      return damage;
   }
   /**
    * Same shape against the member's defense (maxStats column 1), with a crit under enemy column 6
    * adding a fifth: 50 against 30 at 90 gives 18, or 21 on a crit.
    */
   private int enemyAttackDamage(int member,int enemy){
      int damage;
      if((damage=(enemyStats[enemy][0]-BattleManager.maxStats[partyIds[member]][1])*Decoder.randomInRange(80,120)/100)<1){
         damage=1;
      }
      if(Decoder.randomInRange(0,100)<enemyStats[enemy][6]){
         damage=damage*12/10;
         popupCrit[popupCursor]=true;
      }
      // Arms a counter only when the target is member 0, the roll passes the chance for member 0's
      // skill-0 level, and member 0 has the MP skill 0 costs. counterTarget remembers the attacker so
      // the counter aims back at it.
      if(partyIds[member]==0&&BattleManager.counterChances[BattleManager.skillProgress[0][0]]>=Decoder.randomInRange(0,100)&&BattleManager.curStats[0][3]>=BattleManager.maxStats[0][3]*BattleManager.skillTable[0][1]/100){
         counterTarget=enemy;
         BattleManager.counterArmed=true;
      }
      return damage;
   }
   /**
    * True when no enemy has HP above 0.
    */
   private boolean allEnemiesDown(){
      for(int idx=0;idx<enemyCount;idx++){
         if(enemyStats[idx][2]>0){
            return false;
         }
      }
      return true;
   }
   private boolean allPartyDown(){
      for(int idx=0;idx<partyCount;idx++){
         if(BattleManager.curStats[partyIds[idx]][2]>0){
            return false;
         }
      }
      return true;
   }
   /**
    * Steps from target in the given direction, wrapping, until a living enemy is found; callers
    * need at least one alive, or the loop does not end. Example: three enemies with slot 2 down,
    * moving up from slot 0 wraps to 2 before the call, which then steps to 1.
    */
   private void moveEnemyCursor(int target,int step){
      while(enemyStats[target][2]<=0){
         if((target+=step)<0){
            target=enemyCount-1;
            continue;
         }
         if(target>enemyCount-1){
            target=0;
         }
      }
      this.enemyCursor=target;
   }
   /**
    * Same walk over party members, also needing one member alive.
    */
   private void movePartyCursor(int target,int step){
      while(BattleManager.curStats[partyIds[target]][2]<=0){
         if((target+=step)<0){
            target=partyCount-1;
            continue;
         }
         if(target>partyCount-1){
            target=0;
         }
      }
      this.playerCursor=target;
   }
   // 查找下一个倒下的队员，全员存活时返回 -1
   private int findDownedMember(int start,int step){
      int first=start;
      while(BattleManager.curStats[partyIds[start]][2]>0){
         if((start+=step)<0){
            start=partyCount-1;
         }else if(start>partyCount-1){
            start=0;
         }
         if(first==start){
            return -1;
         }
      }
      return start;
   }
   /**
    * Adds each living member's step; the first slot to reach 1000 takes the turn and later slots
    * are not advanced this update, so lower slots win ties. Example: 980 plus a step of 35 gives
    * 1015, and endTurn later leaves 15. The enemy cursor starts on the first living enemy.
    */
   private boolean advancePartyGauges(){
      for(byte idx=0;idx<partyCount;idx++){
         if(BattleManager.curStats[partyIds[idx]][2]>0){
            partyGauge[idx]+=partyGaugeStep[idx];
            if(partyGauge[idx]>=1000){
               playerCursor=idx;
               actorIndex=playerCursor;
               moveEnemyCursor(0,1);
               return true;
            }
         }
      }
      return false;
   }
   /**
    * The acting enemy picks a random party slot and walks forward to the next living member;
    * actorIndex ends as that member.
    */
   private boolean advanceEnemyGauges(){
      for(byte idx=0;idx<enemyCount;idx++){
         if(enemyStats[idx][2]>0){
            enemyGauge[idx]+=enemyGaugeStep[idx];
            if(enemyGauge[idx]>=1000){
               enemyCursor=idx;
               lastTarget=enemyCursor;
               actorIndex=-1;
               movePartyCursor(Decoder.randomInRange(0,partyCount-1),1);
               actorIndex=playerCursor;
               return true;
            }
         }
      }
      return false;
   }
   /**
    * Must run before the first command menu, which writes into menuActions; only entries 0 and 1
    * are used, since menuIndex comes from setMenuPage.
    */
   public static void initMenuActions(){
      menuActions=new byte[]{5,0,1,2,3,4};
   }
   /**
    * Each case resets textScroll so the new text starts unscrolled; the gamble text is built from
    * gambleDamage and gambleCost.
    */
   private void updateMenuText(){
      switch(menuActions[menuIndex]){
      case 0:
         textScroll=0;
         statusText="攻击";
         return;
      case 1:
         textScroll=0;
         statusText="技能";
         return;
      case 2:
         textScroll=0;
         statusText="战斗背包";
         return;
      case 3:
         textScroll=0;
         statusText="战斗商店";
         return;
      case 4:
         textScroll=0;
         statusText="逃跑";
         break;
      case 5:
         textScroll=0;
         statusText=new StringBuffer().append("乾坤一掷：全体").append(gambleDamage).append("伤害，消耗").append(gambleCost).append("金钱。").toString();
         return;
      default:
         break;
      }
   }
   /**
    * true starts a fresh turn on the base slot and refreshes the text; false restores the slot
    * saved when a command was confirmed.
    */
   private void setMenuPage(boolean reset){
      if(reset){
         if(MainCanvas.storyFlag){
            menuIndex=1;
            savedMenuIndex=1;
         }else{
            menuIndex=0;
            savedMenuIndex=0;
         }
         updateMenuText();
         return;
      }
      menuIndex=savedMenuIndex;
   }
   private void updateMainMenu(){
      // During a counter the menu jumps straight to the skill list for member 0, aimed at
      // counterTarget.
      if(BattleManager.counterArmed){
         actorIndex=0;
         lastTarget=counterTarget;
         pendingAction=-100;
         setMode(3);
         return;
      }
      // Each key mask moves the highlight along fixed transitions between command codes, and
      // cursorSprite mirrors the result. This mask goes to the bag (2), except from the shop (3),
      // which goes back to attack (0).
      if(MainCanvas.consumeKey(4112)){
         switch(menuActions[menuIndex]){
         case 3:
            menuActions[menuIndex]=0;
            cursorSprite.setAnim((byte)0);
            break;
         default:
            menuActions[menuIndex]=2;
            cursorSprite.setAnim((byte)2);
            break;
         }
         updateMenuText();
         return;
      }
      // This mask goes to the shop (3), except from the bag (2), which goes back to attack (0).
      if(MainCanvas.consumeKey(8256)){
         switch(menuActions[menuIndex]){
         case 2:
            menuActions[menuIndex]=0;
            cursorSprite.setAnim((byte)0);
            break;
         default:
            menuActions[menuIndex]=3;
            cursorSprite.setAnim((byte)3);
            break;
         }
         updateMenuText();
         return;
      }
      // This mask goes to skill (1), from skill or gamble to gamble (5), and from flee (4) back to
      // attack (0).
      if(MainCanvas.consumeKey(16388)){
         switch(menuActions[menuIndex]){
         case 1:
            menuActions[menuIndex]=5;
            cursorSprite.setAnim((byte)5);
            break;
         case 4:
            menuActions[menuIndex]=0;
            cursorSprite.setAnim((byte)0);
            break;
         case 5:
            menuActions[menuIndex]=5;
            cursorSprite.setAnim((byte)5);
            break;
         default:
            menuActions[menuIndex]=1;
            cursorSprite.setAnim((byte)1);
            break;
         }
         updateMenuText();
         return;
      }
      // This mask goes to flee (4), except skill goes to attack (0) and gamble goes to skill (1).
      if(MainCanvas.consumeKey(33024)){
         switch(menuActions[menuIndex]){
         case 1:
            menuActions[menuIndex]=0;
            cursorSprite.setAnim((byte)0);
            break;
         case 5:
            menuActions[menuIndex]=1;
            cursorSprite.setAnim((byte)1);
            break;
         default:
            menuActions[menuIndex]=4;
            cursorSprite.setAnim((byte)4);
            break;
         }
         updateMenuText();
         return;
      }
      // Confirm saves the actor, enemy cursor and menu slot so a cancel can restore them, then
      // opens the chosen command's mode.
      if(MainCanvas.consumeKey(196640)){
         actorIndex=playerCursor;
         lastTarget=enemyCursor;
         savedMenuIndex=menuIndex;
         switch(menuActions[menuIndex]){
         case 0:
            pendingAction=0;
            setMode(2);
            return;
         case 1:
            pendingAction=-100;
            setMode(3);
            return;
         case 2:
            pendingAction=-100;
            EquipMenu.openScreen(2);
            setMode(5);
            EquipMenu.tabIndex=0;
            EquipMenu.listIndex=0;
            EquipMenu.loadItemTab(EquipMenu.tabIndex);
            return;
         case 3:
            pendingAction=-100;
            EquipMenu.openScreen(4);
            setMode(6);
            EquipMenu.tabIndex=0;
            BattleManager.shopItemCount=BattleManager.battleShopItems.length;
            EquipMenu.buyMode=true;
            EquipMenu.listIndex=0;
            EquipMenu.loadAllItems();
            return;
         case 4:
            pendingAction=-100;
            setMode(10);
            break;
         case 5:
            pendingAction=-100;
            // Gamble needs money to cover gambleCost; it sets skillCharged[3] and plays as an
            // all-enemy skill, with payment taken when the effect ends.
            if(gambleCost<=BattleManager.getMoney()){
               skillCharged[3]=true;
               enemyCursor=100;
               pendingAction=2;
               setMode(2);
               return;
            }
            HudPainter.showMessage("金钱不足",16711680);
            return;
         default:
            break;
         }
         return;
      }
      // Cancelling returns to the party prompt of the same turn.
      if(MainCanvas.consumeKey(262144)){
         pendingAction=-100;
         setMode(0);
      }
   }
   private void setMode(int newMode){
      mode=newMode;
      switch(mode){
      case -1:
         selectedSkill=-1;
         statusText="等待应战";
         return;
      case 0:
         // 100 is the group target, which shows the group text instead of a name.
         if(playerCursor>partyCount){
            statusText="群体技能";
            return;
         }
         statusText=new StringBuffer().append(BattleManager.heroNames[partyIds[playerCursor]]).append("[等级: ").append(BattleManager.getLevel(partyIds[playerCursor])).append("]").toString();
         return;
      case 1:
         selectedSkill=-1;
         return;
      case 2:
         if(enemyCursor>enemyCount){
            statusText="群体技能";
            return;
         }
         statusText=new StringBuffer().append(enemyNames[enemyCursor]).append("[等级:").append(enemyLevels[enemyCursor]).append("]").toString();
         break;
      case 3:
         scrollTop=0;
         slotCursor=0;
         // Entering the skill list rebuilds the usable count for the current member and selects
         // row 0.
         usableSlots=countUsableSkills(partyIds[playerCursor]);
         selectSkill();
         statusText="技能攻击";
         return;
      case 5:
         statusText="背包";
         itemTarget=-1;
         return;
      case 6:
         statusText="战斗商店";
         return;
      case 7:
         hitCounter=0;
         statusText="战斗中";
         return;
      case 11:
         won=true;
         // Cleared so the first confirm in updateVictory moves straight to row 0.
         levelUpsLeft=-1;
         learnedSkill=-1;
         selectedSkill=-1;
         statusText="战斗胜利";
         return;
      case 12:
         reviveOffered=false;
         selectedSkill=-1;
         statusText="战斗失败";
         HudPainter.showMessage("全军阵亡",3085102);
         return;
      case 13:
         statusText="乾坤一掷";
         return;
      default:
         break;
      }
   }
   /**
    * collectParty must run first, because the enemy count, reward arrays and formation depend on
    * partyCount. rewards gets one extra slot for gold.
    */
   private void updateStatsLoad(){
      originX=120+BackgroundRenderer.getOffsetX();
      originY=160+BackgroundRenderer.getOffsetY();
      collectParty();
      if(MainCanvas.showOpening){
         // Opening battles take their enemy count from openingEnemyCount, which must be 1..3 to index the
         // position tables.
         enemyCount=openingEnemyCount;
      }else{
         setDefaultDropChance();
         // Normal battles roll the enemy count between bounds 1 and 2 for a solo party and 2 and 3
         // otherwise; roll1 and roll2 fix the two candidate kinds.
         enemyCount=Decoder.randomInRange(partyCount<2?1:2,partyCount<2?2:3);
         roll1=(byte)Decoder.randomInRange(0,BattleManager.areaEnemies.length-1);
         roll2=(byte)Decoder.randomInRange(0,BattleManager.areaEnemies.length-1);
      }
      rewards=new int[partyCount+1];
      levelUps=new byte[partyCount];
      partyLevels=new byte[partyCount];
      loadImages();
      setupActors();
   }
   /**
    * The background depends on the map name, and maps not listed keep whatever backgroundImage
    * held. Gauge icons bh0 to bh3 and portraits by hero id are loaded per battle.
    */
   private void loadImages(){
      if(BackgroundRenderer.mapName.equals("0m")){
         backgroundImage=LevelScene.loadImage("/f/1m");
      }else if(!BackgroundRenderer.mapName.equals("6m")&&!BackgroundRenderer.mapName.equals("13m")){
         if(BackgroundRenderer.mapName.equals("19m")){
            backgroundImage=LevelScene.loadImage("/f/3m");
         }else if(BackgroundRenderer.mapName.equals("3m")){
            backgroundImage=LevelScene.loadImage("/f/4m");
         }else if(BackgroundRenderer.mapName.equals("25m")){
            backgroundImage=LevelScene.loadImage("/f/5m");
         }
      }else{
         backgroundImage=LevelScene.loadImage("/f/2m");
      }
      for(int idx=0;idx<gaugeIcons.length;idx++){
         gaugeIcons[idx]=LevelScene.loadImage(new StringBuffer().append("/f/bh").append(idx).toString());
      }
      LevelScene.uiImages[0]=LevelScene.loadImage("/f/n0");
      LevelScene.uiImages[1]=LevelScene.loadImage("/f/n1");
      for(int idx=0;idx<partyCount;idx++){
         portraits[idx]=LevelScene.loadImage(new StringBuffer().append("/f/h").append(partyIds[idx]).toString());
      }
   }
   /**
    * The last LevelScene.uiImages entry is left in place.
    */
   public final void release(){
      for(int idx=0;idx<partyCount+enemyCount;idx++){
         actors[idx]=null;
      }
      for(byte idx=0;idx<10;idx++){
         popups[idx]=null;
      }
      cursorSprite=null;
      effectSprites=null;
      for(int idx=0;idx<LevelScene.uiImages.length-1;idx++){
         LevelScene.uiImages[idx]=null;
      }
      for(int idx=0;idx<gaugeIcons.length;idx++){
         gaugeIcons[idx]=null;
      }
      for(int idx=0;idx<partyCount;idx++){
         portraits[idx]=null;
      }
      backgroundImage=null;
      // Asks the VM to reclaim the released images and sprites.
      System.gc();
   }
   /**
    * Enemy creation adds each enemy's exp and gold into rewards. The gold bonus and the maxStats
    * scaling must therefore come after the enemy loop, and the backup must be taken before downed
    * members are zeroed.
    */
   private void setupActors(){
      cursorSprite=LevelScene.loadSprite(100);
      cursorSprite.setPosition(originX,originY+20,(byte)0);
      cursorSprite.setVisible(true);
      // Clears popup slots left from the previous battle.
      for(int idx=0;idx<10;idx++){
         for(int col=0;col<popupData[idx].length;col++){
            popupData[idx][col]=0;
         }
         popupCrit[idx]=false;
      }
      popupCursor=0;
      for(int idx=0;idx<effectSpriteIds.length;idx++){
         effectSprites[idx]=LevelScene.loadSprite(effectSpriteIds[idx]);
         effectSprites[idx].setVisible(false);
      }
      for(byte idx=0;idx<10;idx++){
         // One popup sprite is loaded and the other nine are copies of it.
         if(idx==0){
            popups[idx]=LevelScene.loadSprite(107);
         }else{
            popups[idx]=Sprite.copyOf(popups[0]);
         }
         popups[idx].setVisible(false);
      }
      actors=new Sprite[this.partyCount+enemyCount];
      drawOrder=new byte[this.partyCount+enemyCount];
      for(byte idx=0;idx<this.partyCount;idx++){
         // Gauges start at a random 0 to 500 so the opening turn order varies.
         partyGauge[idx]=Decoder.randomInRange(0,500);
         partyGaugeStep[idx]=BattleManager.maxStats[partyIds[idx]][5];
         actors[idx]=LevelScene.loadSprite(100+partyIds[idx]+1);
         actors[idx].setPosition(partyFormation[this.partyCount-1][idx][0]+originX,partyFormation[this.partyCount-1][idx][1]+originY,BattleManager.curStats[partyIds[idx]][2]>0?(byte)0:(byte)3);
         actors[idx].setVisible(true);
         drawOrder[idx]=idx;
      }
      for(int slot=this.partyCount;slot<this.partyCount+enemyCount;slot++){
         enemyGauge[slot-this.partyCount]=Decoder.randomInRange(0,500);
         if(MainCanvas.showOpening){
            createBossEnemy(slot-this.partyCount);
         }else{
            createEnemy(slot-this.partyCount);
         }
         enemyMaxHp[slot-this.partyCount]=enemyStats[slot-this.partyCount][2];
         enemyGaugeStep[slot-this.partyCount]=enemyStats[slot-this.partyCount][5];
         enemyBarLift[slot-this.partyCount]=(byte)enemyStats[slot-this.partyCount][7];
         // A sprite is loaded only for the first enemy of each kind; later ones copy it.
         if(!shareEnemySprite(slot)){
            int spriteId=enemyStats[slot-this.partyCount][8]+108;
            System.out.println(new StringBuffer().append("enemyPic = ").append(spriteId).toString());
            // Three computed ids are replaced by other sprite ids before loading.
            if(spriteId==127){
               spriteId=39;
            }else if(spriteId==125){
               spriteId=40;
            }else if(spriteId==130){
               spriteId=41;
            }
            actors[slot]=LevelScene.loadSprite(spriteId);
         }
         actors[slot].setPosition(originX-enemyFormation[enemyCount-1][slot-this.partyCount][0],originY+enemyFormation[enemyCount-1][slot-this.partyCount][1],(byte)(enemyFacing[slot-this.partyCount]+0));
         drawOrder[slot]=(byte)slot;
      }
      if(MainCanvas.showOpening){
         setupBossRewards();
      }else{
         // The gold bonus is the sum of a 10-to-25 roll per member over partyCount*100: two
         // members rolling 20 and 14 turn 300 gold into 51.
         int bonus=0;
         for(int idx=0;idx<this.partyCount;idx++){
            bonus+=Decoder.randomInRange(10,25);
         }
         rewards[this.partyCount]=rewards[this.partyCount]*bonus/(this.partyCount*100);
      }
      for(int idx=0;idx<this.partyCount;idx++){
         // Column 7 of maxStats scales each member's exp as a percent.
         rewards[idx]=BattleManager.maxStats[partyIds[idx]][7]*rewards[idx]/100;
         rewardsBackup[idx]=rewards[idx];
         loadPartyMember(idx,false);
         // Downed members keep their backup but earn nothing for now.
         if(BattleManager.curStats[partyIds[idx]][2]<=0){
            rewards[idx]=0;
            levelUps[idx]=0;
         }
      }
      // Counted after drops are appended, so it covers item rows too.
      rewardRowCount=(byte)rewards.length;
      rewardRow=-1;
      sortDrawOrder(-1);
   }
   // 同种敌人复用已创建的精灵
   private boolean shareEnemySprite(int slot){
      for(int other=slot-1;other>=partyCount;other--){
         if(enemyKinds[slot-partyCount]==enemyKinds[other-partyCount]){
            actors[slot]=Sprite.copyOf(actors[other]);
            return true;
         }
      }
      return false;
   }
   /**
    * Level is baseEnemyLevel or one below, at least 1. Kind is clamped to 17, the last enemyNameTable
    * entry.
    */
   private void createEnemy(int index){
      enemyLevels[index]=(byte)(baseEnemyLevel+Decoder.randomInRange(-1,0));
      if(enemyLevels[index]<1){
         enemyLevels[index]=1;
      }
      enemyKinds[index]=BattleManager.areaEnemies[Decoder.randomInRange(0,1)==0?roll1:roll2];
      if(enemyKinds[index]>17){
         enemyKinds[index]=17;
      }
      enemyNames[index]=enemyNameTable[enemyKinds[index]];
      enemyStats[index]=new int[statColumns];
      for(int col=0;col<statColumns;col++){
         // Attack, defense and HP come from the growth tables at this level; other columns are
         // copied from the kind's monsterTable row.
         if(col==0){
            enemyStats[index][col]=calcEnemyAttack(enemyKinds[index],enemyLevels[index]);
         }else if(col==2){
            enemyStats[index][col]=calcEnemyHp(enemyKinds[index],enemyLevels[index]);
         }else if(col==1){
            enemyStats[index][col]=calcEnemyDefense(enemyKinds[index],enemyLevels[index]);
         }else{
            enemyStats[index][col]=monsterTable[enemyKinds[index]][col];
         }
      }
      enemyFacing[index]=0;
      // Exp uses row 1 of expTable as a*(L-1)^2 + b*(L-1) + c. Example: a 2, b 5 and c 10 at
      // level 4 give 43.
      int exp=expTable[1][squareColumn]*(enemyLevels[index]-1)*(enemyLevels[index]-1)+expTable[1][linearColumn]*(enemyLevels[index]-1)+expTable[1][constantColumn];
      for(int idx=0;idx<partyCount;idx++){
         byte memberLevel=BattleManager.getLevel(partyIds[idx]);
         // Exp shifts by a fifth per level between enemy and member, floored at 1, then
         // multiplied. Example: 43 exp, enemy level 4 and member level 6 give 43 - 86/5 = 26.
         this.rewards[idx]+=(exp+(enemyLevels[index]-memberLevel)*exp/5>0?exp+(enemyLevels[index]-memberLevel)*exp/5:1)*expMultiplier;
      }
      this.rewards[partyCount]+=goldForLevel(enemyLevels[index]);
      // A hit on the drop roll appends an item from dropTable row (L-1)/10, capped at 4. Example:
      // level 25 uses row 2, and level 45 uses row 4.
      if(Decoder.randomInRange(0,100)<=dropChance){
         int[]oldRewards;
         // Grows rewards by one slot for the dropped item.
         int length=(oldRewards=this.rewards).length;
         this.rewards=new int[this.rewards.length+1];
         System.arraycopy(oldRewards,0,this.rewards,0,length);
         this.rewards[length]=dropTable[(enemyLevels[index]-1)/10>3?4:(enemyLevels[index]-1)/10][Decoder.randomInRange(0,dropColumns-1)];
      }
   }
   /**
    * Gold by level band: under 9 gives 50, 9 to 16 gives 100, and so on up to 500 from level 41.
    */
   private static short goldForLevel(int level){
      if(level<9){
         return 50;
      }
      if(level<17){
         return 100;
      }
      if(level<24){
         return 160;
      }
      if(level<29){
         return 230;
      }
      if(level<37){
         return 310;
      }
      if(level<41){
         return 400;
      }
      return 500;
   }
   /**
    * Copies the enemyTable row; HP (column 2) is multiplied by 10 and the level comes from column
    * 10.
    */
   private void createBossEnemy(int index){
      enemyKinds[index]=enemyChoice[index];
      enemyNames[index]=bossNames[enemyChoice[index]];
      enemyStats[index]=new int[enemyColumns];
      for(int col=0;col<enemyColumns;col++){
         enemyStats[index][col]=enemyTable[enemyChoice[index]][col];
         if(col==2){
            enemyStats[index][col]*=10;
         }
      }
      enemyFacing[index]=0;
      enemyLevels[index]=(byte)enemyStats[index][10];
   }
   /**
    * Every member gets the same exp, column 14 times openingEnemyCount. Gold is column 15 times 10, and
    * column 16 is the drop chance; a hit adds three items from columns 17 to 19.
    */
   private void setupBossRewards(){
      for(int idx=0;idx<partyCount;idx++){
         this.rewards[idx]=enemyStats[0][14]*openingEnemyCount*expMultiplier;
      }
      this.rewards[partyCount]=enemyStats[0][15]*10;
      dropChance=(byte)enemyStats[0][16];
      if(Decoder.randomInRange(0,100)<=dropChance){
         int[]oldRewards;
         int length=(oldRewards=this.rewards).length;
         this.rewards=new int[this.rewards.length+3];
         System.arraycopy(oldRewards,0,this.rewards,0,length);
         this.rewards[length]=enemyStats[0][17];
         this.rewards[length+1]=enemyStats[0][18];
         this.rewards[length+2]=enemyStats[0][19];
      }
   }
   private void setDefaultDropChance(){
      dropChance=20;
   }
   /**
    * The row is column 10 of monsterTable for enemyKinds[min(kind,2)], plus 3. The result is
    * (a*(L-1)^2 + b*(L-1) + c)/d from atkTable. Example: a 3, b 10, c 40 and d 2 at level 5 give
    * 64.
    */
   private int calcEnemyAttack(int kind,int level){
      int clamped=kind>2?2:kind;
      int row=monsterTable[enemyKinds[clamped]][10]+3;
      return (atkTable[row][squareColumn]*(level-1)*(level-1)+atkTable[row][linearColumn]*(level-1)+atkTable[row][constantColumn])/atkTable[row][divisorColumn];
   }
   /**
    * Same formula, read from hpTable.
    */
   private int calcEnemyHp(int kind,int level){
      int clamped=kind>2?2:kind;
      int row=monsterTable[enemyKinds[clamped]][10]+3;
      return (hpTable[row][squareColumn]*(level-1)*(level-1)+hpTable[row][linearColumn]*(level-1)+hpTable[row][constantColumn])/hpTable[row][divisorColumn];
   }
   private int calcEnemyDefense(int kind,int level){
      int clamped=kind>2?2:kind;
      int row=monsterTable[enemyKinds[clamped]][10]+3;
      return (defTable[row][squareColumn]*(level-1)*(level-1)+defTable[row][linearColumn]*(level-1)+defTable[row][constantColumn])/defTable[row][divisorColumn];
   }
   /**
    * Reads big-endian shorts. Each table has a row count and a column count, then its values row
    * by row, in the order monster, drop, skill, mp, hp, atk, def, exp. An IOException leaves the
    * remaining tables as they were.
    */
   public static void loadMonsterData(String name){
      try{
         DataInputStream stream;
         // Opens /d/<name>.hy as a class resource and reads the monster table's row and column
         // counts first.
         short rows=(stream=new DataInputStream(name.getClass().getResourceAsStream(new StringBuffer().append("/d/").append(name).append(".hy").toString()))).readShort();
         statColumns=stream.readShort();
         monsterTable=new short[rows][statColumns];
         for(int row=0;row<rows;row++){
            for(int col=0;col<statColumns;col++){
               monsterTable[row][col]=stream.readShort();
            }
         }
         short dropRows=stream.readShort();
         dropColumns=stream.readShort();
         dropTable=new short[dropRows][dropColumns];
         for(int row=0;row<dropRows;row++){
            for(int col=0;col<dropColumns;col++){
               dropTable[row][col]=stream.readShort();
            }
         }
         short skillRows=stream.readShort();
         BattleManager.skillTableColumns=stream.readShort();
         BattleManager.skillTable=new short[skillRows][BattleManager.skillTableColumns];
         for(int row=0;row<skillRows;row++){
            for(int col=0;col<BattleManager.skillTableColumns;col++){
               BattleManager.skillTable[row][col]=stream.readShort();
            }
         }
         short mpRows=stream.readShort();
         short mpCols=stream.readShort();
         mpTable=new short[mpRows][mpCols];
         for(int row=0;row<mpRows;row++){
            for(int col=0;col<mpCols;col++){
               mpTable[row][col]=stream.readShort();
            }
         }
         short hpRows=stream.readShort();
         short hpCols=stream.readShort();
         hpTable=new short[hpRows][hpCols];
         for(int row=0;row<hpRows;row++){
            for(int col=0;col<hpCols;col++){
               hpTable[row][col]=stream.readShort();
            }
         }
         short atkRows=stream.readShort();
         short atkCols=stream.readShort();
         atkTable=new short[atkRows][atkCols];
         for(int row=0;row<atkRows;row++){
            for(int col=0;col<atkCols;col++){
               atkTable[row][col]=stream.readShort();
            }
         }
         defTable=new short[stream.readShort()][stream.readShort()];
         for(int row=0;row<atkRows;row++){
            for(int col=0;col<atkCols;col++){
               defTable[row][col]=stream.readShort();
            }
         }
         short expRows=stream.readShort();
         short expCols=stream.readShort();
         expTable=new short[expRows][expCols];
         for(int row=0;row<expRows;row++){
            for(int col=0;col<expCols;col++){
               expTable[row][col]=stream.readShort();
            }
         }
         stream.close();
         System.gc();
         return;
      }catch(IOException e){
         return;
      }
   }
   /**
    * Reads a byte count, that many UTF names, a byte column count, then big-endian shorts row by
    * row. An IOException leaves the remaining tables as they were.
    */
   public static void loadBossData(String name){
      try{
         DataInputStream stream;
         enemyTableCount=(stream=new DataInputStream(name.getClass().getResourceAsStream(new StringBuffer().append("/d/").append(name).append(".hy").toString()))).readByte();
         bossNames=new String[enemyTableCount];
         for(int row=0;row<enemyTableCount;row++){
            bossNames[row]=stream.readUTF();
         }
         enemyColumns=stream.readByte();
         enemyTable=new short[enemyTableCount][enemyColumns];
         for(int row=0;row<enemyTableCount;row++){
            for(int col=0;col<enemyColumns;col++){
               enemyTable[row][col]=stream.readShort();
            }
         }
         stream.close();
         System.gc();
         return;
      }catch(IOException e){
         return;
      }
   }
   /**
    * With start true it stages the action: the gamble effect at the front party spot, or a skill
    * effect placed by pendingAction, then the caster's position and the MP cost. With start false
    * it undoes the staging and counts one use toward skill proficiency.
    */
   private void applyAction(boolean start){
      if(start){
         if(skillCharged[3]){
            effectSprites[3].setPosition(originX-partyFormation[2][0][0]+effectOffsetX[0],originY+partyFormation[2][0][1]-10,(byte)0);
            effectSprites[3].setVisible(true);
            for(byte idx=0;idx<partyCount;idx++){
               actors[idx].setVisible(false);
            }
            // For the gamble the actor stands at the front spot with animation 5 for hero 0 and 6
            // for others.
            actors[actorIndex].setPosition(originX+partyFormation[2][0][0],originY+partyFormation[2][0][1]+1,(byte)(BattleManager.lineup[actorIndex]==0?5:6));
            actors[actorIndex].setVisible(true);
            return;
         }
         skillCharged[BattleManager.lineup[actorIndex]]=true;
         switch(pendingAction){
         case -1:
            // -1 places the effect on the party cursor's member, 1 on the target enemy, and 2 at
            // the front party spot.
            effectSprites[BattleManager.lineup[actorIndex]].setPosition(actors[playerCursor].x+effectOffsetX[selectedSkill],actors[playerCursor].y+effectOffsetY[selectedSkill],(byte)BattleManager.skillTable[selectedSkill][4]);
            break;
         case 1:
            effectSprites[BattleManager.lineup[actorIndex]].setPosition(actors[partyCount+enemyCursor].x+effectOffsetX[selectedSkill],actors[partyCount+enemyCursor].y+effectOffsetY[selectedSkill],(byte)BattleManager.skillTable[selectedSkill][4]);
            break;
         case 2:
            effectSprites[BattleManager.lineup[actorIndex]].setPosition(originX-partyFormation[2][0][0]+effectOffsetX[selectedSkill],originY+partyFormation[2][0][1]+effectOffsetY[selectedSkill],(byte)BattleManager.skillTable[selectedSkill][4]);
            break;
         default:
            break;
         }
         effectSprites[BattleManager.lineup[actorIndex]].setVisible(true);
         // A nonzero column 5 hides the party; column 5 then decides the caster: -1 stays hidden,
         // 0 animates in place, 1 stands beside the target, and 2 stands at the front spot drawn
         // last.
         if(BattleManager.skillTable[selectedSkill][5]!=0){
            for(byte idx=0;idx<partyCount;idx++){
               actors[idx].setVisible(false);
            }
         }
         switch(BattleManager.skillTable[selectedSkill][5]){
         case -1:
            sortDrawOrder(-1);
            break;
         case 0:
            actors[actorIndex].setAnim((byte)BattleManager.skillTable[selectedSkill][6]);
            actors[actorIndex].setVisible(true);
            sortDrawOrder(-1);
            break;
         case 1:
            actors[actorIndex].setPosition(actors[enemyCursor+partyCount].x+partyFormation[0][0][0]+enemyFormation[0][0][0],actors[partyCount+enemyCursor].y+1,(byte)BattleManager.skillTable[selectedSkill][6]);
            actors[actorIndex].setVisible(true);
            sortDrawOrder(-1);
            break;
         case 2:
            actors[actorIndex].setPosition(originX+partyFormation[2][0][0],originY+partyFormation[2][0][1]+1,(byte)BattleManager.skillTable[selectedSkill][6]);
            actors[actorIndex].setVisible(true);
            sortDrawOrder(actorIndex);
            break;
         default:
            break;
         }
         // At least 1 MP is taken, even for a skill that costs 0.
         BattleManager.curStats[partyIds[actorIndex]][3]-=skillCost>0?skillCost:1;
         return;
      }
      if(skillCharged[3]){
         effectSprites[3].setVisible(false);
         for(byte idx=0;idx<partyCount;idx++){
            actors[idx].setPosition(partyFormation[partyCount-1][idx][0]+originX,partyFormation[partyCount-1][idx][1]+originY,BattleManager.curStats[partyIds[idx]][2]>0?(byte)0:(byte)3);
            actors[idx].setVisible(true);
         }
         skillCharged[3]=false;
         sortDrawOrder(-1);
         return;
      }
      effectSprites[BattleManager.lineup[actorIndex]].setVisible(false);
      skillCharged[BattleManager.lineup[actorIndex]]=false;
      for(byte idx=0;idx<partyCount;idx++){
         actors[idx].setPosition(partyFormation[partyCount-1][idx][0]+originX,partyFormation[partyCount-1][idx][1]+originY,BattleManager.curStats[partyIds[idx]][2]>0?(byte)0:(byte)3);
         actors[idx].setVisible(true);
      }
      // 技能熟练度累积，满后弹出升级选项
      if(BattleManager.skillProgress[selectedSkill][0]<9){
         BattleManager.skillProgress[selectedSkill][1]++;
         // Level 9 is the top, so progress stops there. Example: with a cap of 10, the tenth use
         // sets skillIndex and update opens the dialog.
         if(BattleManager.skillProgress[selectedSkill][1]>=BattleManager.proficiencyCaps[selectedSkill][BattleManager.skillProgress[selectedSkill][0]]){
            skillIndex=selectedSkill;
            skillOption=0;
         }
      }
      sortDrawOrder(-1);
   }
   /**
    * Shows the next-level price from upgradeCosts at the current level, or 5000 for the top level,
    * beside the current balance.
    */
   private void paintSkillUpgrade(Graphics g){
      HudPainter.drawStyledBox(g,27,60,186,200,6);
      HudPainter.drawSoftKeyIconsAt(g,true,true,37,60,166,200);
      HudPainter.drawText(g,new StringBuffer().append("技能[").append(BattleManager.skillNames[skillIndex]).append("]").toString(),120,77,3,16776960);
      HudPainter.drawText(g,"熟练度已满！",120,102,3,14732264);
      for(int idx=0;idx<skillUpgradeOptions.length;idx++){
         HudPainter.drawStyledBox(g,47,120+idx*30,146,28,skillOption==idx?3:2);
         HudPainter.drawText(g,skillUpgradeOptions[idx],120,120+idx*30+14,3,skillOption==idx?9265:14212532);
      }
      if(skillOption==0){
         HudPainter.drawText(g,new StringBuffer().append("需金钱：").append(BattleManager.upgradeCosts[BattleManager.skillProgress[skillIndex][0]]).toString(),120,210,17,16776960);
      }else if(skillOption==1){
         HudPainter.drawText(g,"需金钱：5000",120,210,17,16776960);
      }
      EquipMenu.drawMoneyBox(g,235,BattleManager.getMoney());
   }
   /**
    * Confirm buys the next level, resetting progress to 0, or buys the top level for 5000.
    * Declining or cancelling pins progress at the cap, so the next use of the skill offers the
    * upgrade again. Money is taken by addMoney with a negative amount.
    */
   private void updateSkillUpgrade(){
      if(MainCanvas.consumeKey(196640)){
         switch(skillOption){
         case 0:
            if(BattleManager.getMoney()>=BattleManager.upgradeCosts[BattleManager.skillProgress[skillIndex][0]]){
               BattleManager.addMoney(-BattleManager.upgradeCosts[BattleManager.skillProgress[skillIndex][0]]);
               BattleManager.skillProgress[skillIndex][0]++;
               BattleManager.skillProgress[skillIndex][1]=0;
               HudPainter.showMessage("技能升级成功",3085102);
               skillIndex=-1;
               return;
            }
            HudPainter.showMessage("金钱不足",16711680);
            return;
         case 1:
            if(BattleManager.getMoney()>=5000){
               BattleManager.addMoney(-5000);
               BattleManager.skillProgress[skillIndex][0]=9;
               BattleManager.skillProgress[skillIndex][1]=1;
               HudPainter.showMessage("技能升至满级",3085102);
               skillIndex=-1;
               return;
            }
            HudPainter.showMessage("金钱不足",16711680);
            return;
         case 2:
            BattleManager.skillProgress[skillIndex][1]=BattleManager.proficiencyCaps[skillIndex][BattleManager.skillProgress[skillIndex][0]];
            skillIndex=-1;
            break;
         default:
            break;
         }
         return;
      }
      if(MainCanvas.consumeKey(16388)){
         // Options wrap at either end.
         skillOption--;
         if(skillOption<0){
            skillOption=skillUpgradeOptions.length-1;
            return;
         }
      }else if(MainCanvas.consumeKey(33024)){
         skillOption++;
         if(skillOption>skillUpgradeOptions.length-1){
            skillOption=0;
            return;
         }
      }else if(MainCanvas.consumeKey(262144)){
         BattleManager.skillProgress[skillIndex][1]=BattleManager.proficiencyCaps[skillIndex][BattleManager.skillProgress[skillIndex][0]];
         skillIndex=-1;
      }
   }
   /**
    * Lineup entries 0 to 2 are hero ids and other values are skipped. If every collected member
    * has 0 HP or less, they are restored to full HP before the battle starts; with no members
    * nothing changes.
    */
   private void collectParty(){
      partyCount=0;
      for(int idx=0;idx<=BattleManager.lineupLast;idx++){
         if(BattleManager.lineup[idx]>=0&&BattleManager.lineup[idx]<=2){
            partyIds[partyCount]=BattleManager.lineup[idx];
            partyCount++;
         }
      }
      if(isPartyWiped()){
         for(int idx=0;idx<partyCount;idx++){
            BattleManager.curStats[partyIds[idx]][2]=BattleManager.maxStats[partyIds[idx]][2];
         }
      }
   }
   private boolean isPartyWiped(){
      for(int idx=0;idx<partyCount;idx++){
         if(BattleManager.curStats[partyIds[idx]][2]>0){
            return false;
         }
      }
      return true;
   }
}
