/*
 * Exercises the battle screen end to end under HostRunner, so every test shares one running game
 * and its static state. Each test enters the field through Play, walks into an encounter, then
 * decides whose turn comes by filling gauges with Play.turnOf or Play.enemyTurn, and drives menus
 * with key presses, one frame per press. Results are read from BattleManager's static tables and,
 * by reflection, from the battle's private fields. Play.mode() gives the battle's mode and
 * MainCanvas.currentState the screen: 4 in the field, 8 in battle, 1 at the title.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import sms.SmsBilling;

@RunWith(HostRunner.class)
public class BattleTest {

    @After
    public void unpaid() {
        // Billing state outlives a test in the shared host, so it is reset here; otherwise a test
        // that sets it paid would make later purchases succeed.
        SmsBilling.setPaid(false);
    }

    @Test
    public void randomBattleIsWonAndRewardedOneDialogPerPress() {
        Play.field();
        // Reseeding after field() and before the walk fixes this encounter and every roll of the
        // fight that follows.
        Decoder.random.setSeed(3);
        Play.encounter();
        int money = BattleManager.getMoney();
        int level = BattleManager.getLevel(0);
        int exp = BattleManager.getExp(0);
        // Each press runs one frame; the 3000 cap makes a stuck battle fail the assertion below
        // instead of hanging.
        for (int i = 0; i < 3000 && !Play.battle().won; ++i) {
            Play.press(Play.FIRE);
        }
        assertTrue(Play.battle().won);
        // One frame after the win, each FIRE advances the rewards by one row; row 0 is the first,
        // and it must already have raised the leader's level or experience.
        Play.frames(1);
        Play.press(Play.FIRE);
        assertEquals(0, ((Byte) Play.get(Play.battle(), "rewardRow")).intValue());
        assertTrue(BattleManager.getLevel(0) > level || BattleManager.getExp(0) > exp);
        // Four frames pass first because a dialog ignores keys for its first four frames; further
        // presses then go through the remaining rows back to the field, paying money and clearing
        // Midlet.battle.
        Play.frames(4);
        Play.press(Play.FIRE);
        assertTrue(Play.pressUntil(Play.FIRE, 4, 100));
        assertTrue(BattleManager.getMoney() > money);
        assertNull(Midlet.instance.battle);
    }

    @Test
    public void skillMenuChecksMagicAndLockedRowsAndThePassive() {
        Play.field();
        Play.encounter();
        Play.turnOf(0);
        Play.press(Play.FIRE, Play.UP, Play.FIRE);
        assertEquals(3, Play.mode());
        // slot 0 of member 0 is the passive counter skill
        Play.press(Play.FIRE);
        assertTrue(HudPainter.dialogActive);
        // frames(5) before each close gets past the frames in which a dialog or message ignores
        // keys.
        Play.frames(5);
        Play.press(Play.BACK);
        assertFalse(HudPainter.dialogActive);
        Play.press(Play.DOWN);
        // Index 3 of curStats is magic: with it empty, the next skill is refused with a message
        // and the menu stays open.
        BattleManager.curStats[0][3] = 0;
        Play.press(Play.FIRE);
        assertEquals("魔法不足", Play.message());
        Play.frames(5);
        Play.press(Play.BACK);
        // Magic is refilled so the next refusal can only come from the row's lock.
        BattleManager.curStats[0][3] = BattleManager.maxStats[0][3];
        // rows 2 and 3 are not usable at level 1: skill 2 unlocks at level 3, skill 3 by a quest
        Play.press(Play.DOWN, Play.FIRE);
        assertEquals("技能尚未习得", Play.message());
        assertEquals(3, Play.mode());
    }

    @Test
    public void attackSkillOnAllEnemiesCostsMagicAndHitsEach() {
        Play.field();
        Play.encounter();
        int[][] enemies = Play.enemyStats();
        int count = ((Integer) Play.get(Play.battle(), "enemyCount")).intValue();
        for (int i = 0; i < count; ++i) {
            // Life (index 2) this high keeps every enemy alive, so each hit shows as a drop below
            // 30000.
            enemies[i][2] = 30000;
        }
        Play.turnOf(2);
        int magic = BattleManager.curStats[2][3];
        // The last two presses pick the skill and lead to mode 2, where the next FIRE confirms the
        // target and starts the action in mode 7.
        Play.press(Play.FIRE, Play.UP, Play.FIRE, Play.FIRE);
        assertEquals(2, Play.mode());
        Play.press(Play.FIRE);
        assertEquals(7, Play.mode());
        // The cost is a percent of max magic, rounded down: a max of 47 with a table entry of 20
        // costs 940 / 100 = 9.
        assertEquals(magic - BattleManager.maxStats[2][3] * BattleManager.skillTable[8][1] / 100, BattleManager.curStats[2][3]);
        // Mode -1, the one turnOf sets before a turn opens, returns once the cast has played out.
        assertTrue(Play.untilMode(-1, 200));
        for (int i = 0; i < count; ++i) {
            assertTrue(enemies[i][2] < 30000);
        }
        // One cast adds one to skill 8's proficiency count, entry 1 of its progress row.
        assertEquals(1, BattleManager.skillProgress[8][1]);
    }

    @Test
    public void healSkillOnOneMemberRestoresLife() {
        Play.field();
        Play.encounter();
        // Two levels lift member 0 from 1 to 3, which unlocks skill row 2.
        BattleManager.addLevel(0, 2);
        BattleManager.curStats[0][2] = 10;
        Play.turnOf(0);
        // From the passive in slot 0, two DOWNs reach row 2, the heal; FIRE opens target choice in
        // mode 0 and the next FIRE picks member 0.
        Play.press(Play.FIRE, Play.UP, Play.FIRE, Play.DOWN, Play.DOWN, Play.FIRE);
        assertEquals(0, Play.mode());
        Play.press(Play.FIRE);
        assertTrue(Play.untilMode(-1, 200));
        // The heal is one plus a percent of max life: max life 100 with a coefficient of 30 gives
        // 1 + 3000 / 100 = 31, so 10 becomes 41.
        int heal = 1 + BattleManager.maxStats[0][2] * BattleManager.damageCoefficients[2][0] / 100;
        assertEquals(10 + heal, BattleManager.curStats[0][2]);
    }

    @Test
    public void counterOfMemberZeroHitsTheAttackerBack() {
        Play.field();
        Play.encounter();
        int[][] enemies = Play.enemyStats();
        // Enemy 0 gets life enough to survive the counter, so its drop can be measured afterwards.
        enemies[0][2] = 30000;
        enemies[0][6] = 0;
        BattleManager.skillProgress[0][0] = 9;
        int[] party = (int[]) Play.get(Play.battle(), "partyGauge");
        boolean countered = false;
        // Up to 20 enemy turns; each one puts playerCursor at 0 and watches up to 60 frames in
        // mode 7 for the counter to arm.
        for (int i = 0; i < 20 && !countered; ++i) {
            Play.enemyTurn(0);
            Play.set(Play.battle(), "playerCursor", new Integer(0));
            for (int f = 0; f < 60 && !BattleManager.counterArmed && Play.mode() == 7; ++f) {
                Play.frames(1);
            }
            countered = BattleManager.counterArmed;
            // Member 0's life and the other two members' gauges are reset after each try, so
            // nobody falls and no party turn cuts into the next enemy turn.
            BattleManager.curStats[0][2] = BattleManager.maxStats[0][2];
            party[1] = party[2] = 0;
        }
        assertTrue(countered);
        int hp = enemies[0][2];
        // Gauges 1 and 2 are cleared every frame while the counter is pending, so it resolves
        // before either of those members acts; it must disarm within 200 frames and leave enemy 0
        // with less life.
        for (int f = 0; f < 200 && BattleManager.counterArmed; ++f) {
            party[1] = party[2] = 0;
            Play.frames(1);
        }
        assertFalse(BattleManager.counterArmed);
        assertTrue(enemies[0][2] < hp);
    }

    @Test
    public void fullProficiencyOffersTheUpgradeForMoney() {
        Play.field();
        Play.encounter();
        int[][] enemies = Play.enemyStats();
        enemies[0][2] = 30000;
        // One below the cap, so this single cast fills skill 1's proficiency and brings up the
        // upgrade offer.
        BattleManager.skillProgress[1][1] = BattleManager.proficiencyCaps[1][0] - 1;
        BattleManager.setMoney(50);
        Play.turnOf(0);
        Play.press(Play.FIRE, Play.UP, Play.FIRE, Play.DOWN, Play.FIRE, Play.FIRE);
        // skillIndex stays -1 until the cast ends and the offer for skill 1 appears.
        for (int f = 0; f < 200 && ((Integer) Play.get(Play.battle(), "skillIndex")).intValue() == -1; ++f) {
            Play.frames(1);
        }
        assertEquals(1, ((Integer) Play.get(Play.battle(), "skillIndex")).intValue());
        // With 50 money the offer is refused and the upgrade level stays 0; the payment below
        // shows the cost is over 50 and at most 100.
        Play.press(Play.FIRE);
        assertEquals("金钱不足", Play.message());
        assertEquals(0, BattleManager.skillProgress[1][0]);
        Play.frames(5);
        Play.press(Play.LEFT, Play.BACK);
        BattleManager.setMoney(100);
        // Paying raises the upgrade level to 1 and starts the proficiency count again from 0.
        Play.press(Play.FIRE);
        assertEquals(100 - BattleManager.upgradeCosts[0], BattleManager.getMoney());
        assertEquals(1, BattleManager.skillProgress[1][0]);
        assertEquals(0, BattleManager.skillProgress[1][1]);
    }

    @Test
    public void potionFromTheBattleBagSpendsTheTurn() {
        Play.field();
        Play.encounter();
        BattleManager.curStats[1][2] = 5;
        Play.turnOf(0);
        Play.press(Play.FIRE, Play.LEFT, Play.FIRE);
        assertEquals(11, MainCanvas.currentState);
        Play.press(Play.FIRE, Play.DOWN, Play.FIRE);
        assertEquals(8, MainCanvas.currentState);
        // 5 + 60 = 65, and row 0 falls from the five potions a new game starts with to 4.
        assertEquals(65, BattleManager.curStats[1][2]);
        assertEquals(4, BattleManager.bag[0][1]);
        Play.frames(5);
        Play.press(Play.FIRE);
        Play.frames(1);
        // Closing the message brings the battle back to mode -1: using the item took member 0's
        // turn.
        assertEquals(-1, Play.mode());
    }

    @Test
    public void battleShopSellsPotionsForMoney() {
        Play.field();
        Play.encounter();
        Play.turnOf(0);
        Play.press(Play.FIRE, Play.RIGHT, Play.FIRE);
        assertEquals(11, MainCanvas.currentState);
        // DOWN picks the second stock row, RIGHT raises the count to 2 and FIRE buys: 2 × 30 comes
        // off the starting 500, and row 1 goes from 5 to 7.
        Play.press(Play.DOWN, Play.FIRE, Play.RIGHT, Play.FIRE);
        assertEquals(500 - 2 * 30, BattleManager.getMoney());
        assertEquals(7, BattleManager.bag[1][1]);
        Play.frames(5);
        Play.press(Play.FIRE, Play.BACK);
        assertEquals(8, MainCanvas.currentState);
        Play.frames(1);
        assertEquals(1, Play.mode());
    }

    @Test
    public void escapeSucceedsOverFiftyElseSpendsTheTurn() {
        Play.field();
        boolean failed = false;
        boolean escaped = false;
        // Up to 40 tries, until both a failed and a successful escape have been seen; a success
        // returns to the field, so the next try first walks into a new encounter.
        for (int i = 0; i < 40 && !(failed && escaped); ++i) {
            if (MainCanvas.currentState == 4) {
                Play.encounter();
            }
            Play.turnOf(0);
            Play.press(Play.FIRE, Play.DOWN, Play.FIRE);
            Play.frames(1);
            if ("逃跑失败".equals(Play.message())) {
                failed = true;
                // A failed escape spends the turn and leaves the battle in mode -1.
                assertEquals(-1, Play.mode());
            } else {
                assertEquals("成功逃跑", Play.message());
                escaped = true;
                assertTrue(Play.until(4, 20));
            }
            Play.frames(5);
            Play.press(Play.FIRE);
        }
        assertTrue(failed && escaped);
    }

    @Test
    public void gambleCostsMoneyAndDefeatsEveryEnemy() {
        Play.field();
        Play.encounter();
        BattleManager.setMoney(999);
        Play.turnOf(0);
        Play.press(Play.FIRE, Play.UP, Play.UP, Play.FIRE);
        assertEquals("金钱不足", Play.message());
        Play.frames(5);
        Play.press(Play.FIRE);
        // After the refusal closes, a purchase offer is open, and BACK declines it.
        assertNotEquals(0, Play.get(MainCanvas.class, "purchaseId"));
        Play.press(Play.BACK);
        BattleManager.setMoney(1500);
        // With 1500 money the gamble goes through: the battle reaches mode 11 and 1000 is taken.
        Play.press(Play.FIRE, Play.FIRE);
        assertTrue(Play.untilMode(11, 200));
        assertEquals(500, BattleManager.getMoney());
    }

    // Enemies strike until the whole party is down; the defeat message is then closed.
    private static void defeat() {
        Play.field();
        Play.encounter();
        MainCanvas.storyFlag = true;
        // At 1 life, each member falls to the first hit that lands.
        for (int m = 0; m < 3; ++m) {
            BattleManager.curStats[m][2] = 1;
        }
        // Up to 30 forced enemy turns, each played out to mode -1, until mode 12 shows the party's
        // defeat.
        for (int i = 0; i < 30 && Play.mode() != 12; ++i) {
            Play.enemyTurn(0);
            Play.untilMode(-1, 100);
        }
        assertEquals("全军阵亡", Play.message());
        Play.frames(5);
        Play.press(Play.FIRE);
        Play.frames(1);
        // Closing the defeat message opens purchase -2, the revive offer.
        assertEquals(-2, Play.get(MainCanvas.class, "purchaseId"));
    }

    @Test
    public void defeatOffersTheRevivePurchaseThenReturnsToTheTitle() {
        defeat();
        // Unpaid, after the reset in unpaid(), the offer fails, and closing that message leads
        // back to the title.
        Play.press(Play.FIRE);
        assertEquals("购买失败", Play.message());
        Play.frames(5);
        Play.press(Play.FIRE);
        assertTrue(Play.until(1, 20));
    }

    @Test
    public void paidPurchasesReviveDefeatAllAndGiveMoney() {
        defeat();
        int level = BattleManager.getLevel(0);
        SmsBilling.setPaid(true);
        // Paid, accepting the revive also gives the leader one level.
        Play.press(Play.FIRE);
        assertEquals(level + 1, BattleManager.getLevel(0));
        assertEquals(BattleManager.maxStats[0][2], BattleManager.curStats[0][2]);
        assertEquals(-1, Play.mode());
        // KEY0 opens a purchase that, when paid, wins the battle at once.
        Play.press(Play.KEY0, Play.FIRE);
        assertTrue(Play.battle().won);
        int money = BattleManager.getMoney();
        // Dialog -6 is the same money purchase the field shop offers; when paid it adds 5000.
        MainCanvas.openDialog(-6, true);
        Play.press(Play.FIRE);
        assertEquals(money + 5000, BattleManager.getMoney());
    }

    @Test
    public void unpaidPurchasesAreRefused() {
        Play.field();
        Play.encounter();
        int money = BattleManager.getMoney();
        // Unpaid, the same KEY0 purchase fails and the battle goes on; the money dialog adds
        // nothing and unlock 12 stays off.
        Play.press(Play.KEY0, Play.FIRE);
        assertEquals("购买失败", Play.message());
        assertFalse(Play.battle().won);
        MainCanvas.openDialog(-6, true);
        Play.press(Play.FIRE);
        assertEquals(money, BattleManager.getMoney());
        assertFalse(MainCanvas.isUnlocked(12));
    }

    @Test
    public void scriptedOpeningRestoresTheParty() {
        Play.newGame();
        // One frame from where newGame stops opens the scripted opening battle with three enemies.
        Play.frames(1);
        assertTrue(MainCanvas.showOpening);
        assertEquals(3, ((Integer) Play.get(Play.battle(), "enemyCount")).intValue());
        // After pressing back to the field, every member is at max life, whatever the fight left.
        assertTrue(Play.pressUntil(Play.FIRE, 4, 5000));
        assertFalse(MainCanvas.showOpening);
        for (int m = 0; m < 3; ++m) {
            assertEquals(BattleManager.maxStats[m][2], BattleManager.curStats[m][2]);
        }
    }

    @Test
    public void openingOutsideLevelOneGivesBossRewards() {
        Play.newGame();
        // Set before the opening's first frame, so the opening is built at difficulty 2; reset at
        // the end because statics persist across tests in the shared host.
        BattleScreen.difficulty = 2;
        Play.frames(1);
        int money = BattleManager.getMoney();
        int[][] enemies = Play.enemyStats();
        // the boss uses its skill, with no party skill chosen
        enemies[0][11] = 101;
        Play.enemyTurn(0);
        assertTrue(Play.untilMode(-1, 200));
        // With all three enemies at 1 life, the FIRE presses below end the fight quickly.
        for (int i = 0; i < 3; ++i) {
            enemies[i][2] = 1;
        }
        for (int i = 0; i < 3000 && !Play.battle().won; ++i) {
            Play.press(Play.FIRE);
        }
        // The boss rewards hold seven entries; entry 3, 200, is money, as the balance after
        // returning shows, and one item 402 reaches the bag.
        int[] rewards = (int[]) Play.get(Play.battle(), "rewards");
        assertEquals(7, rewards.length);
        assertEquals(200, rewards[3]);
        assertTrue(Play.pressUntil(Play.FIRE, 4, 100));
        assertEquals(money + 200, BattleManager.getMoney());
        assertEquals(1, BattleManager.bag[Play.findItem(402)][1]);
        BattleScreen.difficulty = 1;
    }
}
