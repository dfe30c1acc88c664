import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class RulesTest {

    // Each private method is called fewer than 15 times in all: past that the JDK generates an
    // accessor class that the host's class loader cannot load.
    private static int call(String name, int first, int second) {
        try {
            Method method = BattleScreen.class.getDeclaredMethod(name, int.class, int.class);
            method.setAccessible(true);
            return ((Integer) method.invoke(Play.battle(), new Integer(first), new Integer(second))).intValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void addItemStacksCopiesAttributesAndRefusesBadRequests() {
        Play.field();
        assertEquals(0, BattleManager.addItem(400, 3));
        assertEquals(8, BattleManager.bag[0][1]);
        int row = BattleManager.addItem(4, 1);
        assertEquals(2, row);
        short[] weapon = BattleManager.itemData[0][4];
        for (int i = 0; i < weapon.length; ++i) {
            assertEquals(weapon[i], BattleManager.bag[row][2 + i]);
        }
        row = BattleManager.addItem(403, 1);
        assertEquals(-1, BattleManager.bag[row][6]);
        assertEquals(-1, BattleManager.addItem(-5, 1));
        assertEquals(-1, BattleManager.addItem(400, 0));
        for (int i = 0; i < 50; ++i) {
            BattleManager.addItem(i, 1);
        }
        assertEquals(-1, BattleManager.addItem(60, 1));
    }

    @Test
    public void equippingSwapsThePieceAndAppliesItsBonuses() {
        Play.field();
        int attack = BattleManager.maxStats[1][0];
        int crit = BattleManager.maxStats[1][6];
        int speed = BattleManager.maxStats[1][5];
        BattleManager.addItem(4, 1);
        BattleManager.addItem(64, 1);
        BattleManager.equipItem(1, 2);
        // row 4: attack 6 with two extra pairs (crit +5, speed +3), replacing row 64 (attack 26, crit +5, speed +3)
        assertEquals(attack - 20, BattleManager.maxStats[1][0]);
        assertEquals(crit, BattleManager.maxStats[1][6]);
        assertEquals(speed, BattleManager.maxStats[1][5]);
        assertEquals(4, BattleManager.equipSlots[1][0][0]);
        // the old piece stacks onto the one already in the bag; the bag is regrouped by category
        assertEquals(64, BattleManager.bag[0][0]);
        assertEquals(2, BattleManager.bag[0][1]);
        assertEquals(400, BattleManager.bag[1][0]);
        assertEquals(401, BattleManager.bag[2][0]);
        assertEquals(-1, BattleManager.bag[3][0]);
    }

    @Test
    public void potionsRestoreUpToTheMaximumAndAreConsumed() {
        Play.field();
        EquipMenu.tabIndex = 0;
        BattleManager.addItem(403, 1);
        EquipMenu.loadItemTab(0);
        BattleManager.curStats[1][2] = 1;
        BattleManager.curStats[1][3] = 1;
        BattleManager.useItemOnUnit(1, 2);
        assertEquals(121, BattleManager.curStats[1][2]);
        assertEquals(81, BattleManager.curStats[1][3]);
        assertEquals(-1, BattleManager.bag[2][0]);
        BattleManager.useItemOnUnit(1, 0);
        BattleManager.useItemOnUnit(1, 0);
        BattleManager.useItemOnUnit(1, 0);
        assertEquals(BattleManager.maxStats[1][2], BattleManager.curStats[1][2]);
        assertEquals(2, BattleManager.bag[0][1]);
        BattleManager.consumeItem(0, 2);
        assertEquals(-1, BattleManager.bag[0][0]);
    }

    @Test
    public void moneyIsNeverOverdrawn() {
        Play.field();
        assertFalse(BattleManager.addMoney(-501));
        assertEquals(500, BattleManager.getMoney());
        assertTrue(BattleManager.addMoney(-500));
        assertEquals(0, BattleManager.getMoney());
    }

    @Test
    public void levelUpsSpendExpLevelByLevelAndThePreviewChangesNothing() {
        Play.field();
        int needed = BattleManager.expForLevel(1) + BattleManager.expForLevel(2);
        assertEquals(40, BattleManager.expForLevel(1));
        assertEquals(2, BattleManager.previewLevelGain(0, needed + 5));
        assertEquals(1, BattleManager.getLevel(0));
        BattleManager.curStats[0][2] = 1;
        BattleManager.addExp(0, needed + 5);
        assertEquals(3, BattleManager.getLevel(0));
        assertEquals(5, BattleManager.getExp(0));
        assertEquals(BattleManager.maxStats[0][2], BattleManager.curStats[0][2]);
        BattleManager.levels[0] = 99;
        assertEquals(0, BattleManager.previewLevelGain(0, 100000));
        BattleManager.addExp(0, 7);
        assertEquals(99, BattleManager.getLevel(0));
        assertEquals(BattleManager.expForLevel(99), BattleManager.getExp(0));
    }

    @Test
    public void skillInfoDescribesCounterHealAndKnockback() {
        Play.field();
        BattleManager.showSkillInfo(0, 0);
        assertEquals("20%机率", BattleManager.infoLines[0]);
        assertEquals("反弹10%伤害：", BattleManager.infoLines[1]);
        assertEquals("耗魔：1", BattleManager.infoLines[2]);
        BattleManager.showSkillInfo(2, 12);
        assertEquals("30%生命", BattleManager.infoLines[1]);
        assertEquals("耗魔：12", BattleManager.infoLines[2]);
        BattleManager.showSkillInfo(8, 5);
        assertEquals("击退" + BattleManager.knockbackTable[6][0] * 10 + "步", BattleManager.infoLines[1]);
    }

    @Test
    public void keysAreBitMasksAndEachPressIsReadOnce() {
        MainCanvas canvas = Play.canvas();
        MainCanvas.clearKeys();
        canvas.keyPressed(Canvas.KEY_NUM5);
        canvas.keyPressed(-7);
        assertFalse(MainCanvas.consumeKey(1 << 17));
        assertTrue(MainCanvas.consumeKey(196640));
        assertFalse(MainCanvas.consumeKey(196640));
        assertTrue(MainCanvas.consumeKey(262144));
        canvas.keyPressed(-6);
        assertTrue(MainCanvas.isKeyHeld(1 << 17));
        assertTrue(MainCanvas.consumeAnyKey());
        assertFalse(MainCanvas.consumeAnyKey());
        assertTrue(MainCanvas.isKeyHeld(196640));
        canvas.keyReleased(-6);
        canvas.keyReleased(-7);
        canvas.keyReleased(Canvas.KEY_NUM5);
        assertFalse(MainCanvas.isKeyHeld(458784));
    }

    @Test
    public void anAttackLandsOnceOnItsMarkedFrame() {
        Sprite actor = LevelScene.loadSprite(101);
        actor.setPosition(0, 0, (byte) 1);
        int hits = 0;
        for (int paint = 0; paint < 9; ++paint) {
            actor.paint(Play.screen);
            actor.paint(Play.screen);
            hits += HitTest.isHit(actor) ? 1 : 0;
            hits += HitTest.isHit(actor) ? 1 : 0;
        }
        assertEquals(2, hits);
        assertTrue(actor.isAnimFinished(2));
        actor.moveTo(10, 0, (byte) 4);
        actor.paint(Play.screen);
        assertEquals(4, actor.x);
        actor.paint(Play.screen);
        actor.paint(Play.screen);
        assertEquals(10, actor.x);
    }

    // A party gauge filling on the frame the last enemy is found down must not hide the victory.
    @Test(timeout = 60000)
    public void victoryWinsOverAGaugeFillingOnTheSameFrame() {
        Play.field();
        Play.encounter();
        int[][] enemies = Play.enemyStats();
        int count = ((Integer) Play.get(Play.battle(), "enemyCount")).intValue();
        for (int i = 0; i < count; ++i) {
            enemies[i][2] = 0;
        }
        Play.turnOf(0);
        assertEquals(11, Play.mode());
    }

    @Test
    public void partyHitsRollEightyToOneTwentyPercentDoubleOnCritAndFloorAtOne() {
        Play.field();
        Play.encounter();
        int[][] enemies = Play.enemyStats();
        int attack = BattleManager.maxStats[0][0];
        enemies[0][1] = attack - 100;
        BattleManager.curStats[0][6] = 0;
        for (int i = 0; i < 10; ++i) {
            int damage = call("partyAttackDamage", 0, 0);
            assertTrue(damage >= 80 && damage <= 120);
        }
        BattleManager.curStats[0][6] = 101;
        int damage = call("partyAttackDamage", 0, 0);
        assertTrue(damage >= 160 && damage <= 240 && damage % 2 == 0);
        enemies[0][1] = attack + 50;
        assertEquals(2, call("partyAttackDamage", 0, 0));
        // a dodge percent of 101 always misses: the popup value is 0
        enemies[0][4] = 101;
        enemies[0][2] = 500;
        BattleScreen.pendingAction = 0;
        Play.set(Play.battle(), "enemyCursor", new Integer(0));
        try {
            Method method = BattleScreen.class.getDeclaredMethod("computeDamage", int.class, int.class, boolean.class);
            method.setAccessible(true);
            assertEquals(0, ((Integer) method.invoke(Play.battle(), new Integer(0), new Integer(0), Boolean.FALSE)).intValue());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertEquals(500, enemies[0][2]);
    }

    @Test
    public void enemyHitsCritAtOnePointTwoAndArmTheCounterOnMemberZero() {
        Play.field();
        Play.encounter();
        int[][] enemies = Play.enemyStats();
        enemies[0][0] = BattleManager.maxStats[0][1] + 100;
        enemies[0][6] = 101;
        BattleManager.counterArmed = false;
        BattleManager.skillProgress[0][0] = 0;
        BattleManager.curStats[0][3] = 0;
        int damage = call("enemyAttackDamage", 0, 0);
        assertTrue(damage >= 96 && damage <= 144);
        assertFalse(BattleManager.counterArmed);
        BattleManager.curStats[0][3] = BattleManager.maxStats[0][3];
        BattleManager.skillProgress[0][0] = 9;
        Decoder.random.setSeed(5);
        boolean armed = false;
        for (int i = 0; i < 6 && !armed; ++i) {
            call("enemyAttackDamage", 1, 0);
            assertFalse(BattleManager.counterArmed);
            call("enemyAttackDamage", 0, 0);
            armed = BattleManager.counterArmed;
        }
        assertTrue(armed);
        BattleManager.counterArmed = false;
    }
}
