/*
 * Tests field play under HostRunner: the party's walk and the camera, flying and its landing
 * checks, a shop's buying and selling, and members joining and leaving the lineup. Sprites are
 * found through the lineup and placed directly, then positions, state codes and bag rows are
 * checked.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class FieldTest {

    private static Sprite member(int index) {
        // lineup maps a party slot to an index in LevelScene.sprites.
        return LevelScene.sprites[BattleManager.lineup[index]];
    }

    @Test
    public void leaderWalksFollowersTrailAndTheCameraFollows() {
        Play.field();
        Decoder.random.setSeed(11);
        Sprite leader = member(0);
        int x = leader.x;
        assertEquals(BattleManager.cursorX, x);
        // Four frames at 6 px a frame move the leader 24; member 1 trails by 12 and member 2 has
        // not moved yet.
        Play.hold(Play.RIGHT, 4);
        assertEquals(x + 24, leader.x);
        assertEquals(x + 12, member(1).x);
        assertEquals(x, member(2).x);
        assertEquals(3, leader.facing);
        // The camera keeps the leader 120 px from the left edge, the middle of the 240-wide
        // screen.
        assertEquals(leader.x - 120, BackgroundRenderer.getOffsetX());
        Play.hold(Play.DOWN, 1);
        assertEquals(0, leader.facing);
        // A turn reaches the leader at once, while member 1 still faces right.
        assertEquals(3, member(1).facing);
    }

    @Test
    public void flyingMovesThePartyRoundTheCursorAndLandsOnlyOnFreeTiles() {
        Play.field();
        Sprite leader = member(0);
        Play.press(Play.KEY0);
        assertTrue(MainCanvas.flying);
        Sprite cursor = LevelScene.baseSprite;
        // The cursor starts on the middle of the leader's 16-px tile: x 100 gives 96 + 8 = 104.
        assertEquals((leader.x >> 4 << 4) + 8, cursor.x);
        Play.hold(Play.UP, 3);
        // Three frames up at 6 px each from 236.
        assertEquals(236 - 18, cursor.y);
        Play.frames(10);
        assertEquals(cursor.y - 30, leader.y);
        // the map's border is all trees
        cursor.moveTo(8, 8, (byte) 0);
        Play.press(Play.FIRE);
        assertEquals("这里不能降落", Play.message());
        assertTrue(MainCanvas.flying);
        Play.frames(5);
        Play.press(Play.FIRE);
        cursor.moveTo(168, 200, (byte) 0);
        // A free tile lands the party; 60 frames later the leader stands at the cursor's x and 4
        // px below its y.
        Play.press(Play.FIRE);
        assertFalse(MainCanvas.flying);
        Play.frames(60);
        assertEquals(168, leader.x);
        assertEquals(204, leader.y);
        Play.press(Play.KEY0);
        cursor.moveTo(100, 100, (byte) 0);
        // BACK while flying cancels without landing and hides the cursor.
        Play.press(Play.BACK);
        assertFalse(MainCanvas.flying);
        assertFalse(cursor.visible);
    }

    @Test
    public void shopBuysWithMoneyCheckSellsAndLeaves() {
        Play.field();
        Sprite leader = member(0);
        // This spot is in front of a shop, so FIRE opens its menu: state 11, menu type 1.
        leader.setX(320);
        leader.setY(180);
        Play.press(Play.FIRE);
        assertEquals(11, MainCanvas.currentState);
        assertEquals(1, EquipMenu.menuType);
        Play.press(Play.FIRE);
        // the stock's first potion costs 20 a piece; three of them
        Play.press(Play.FIRE, Play.RIGHT, Play.RIGHT, Play.FIRE);
        assertEquals(440, BattleManager.getMoney());
        assertEquals(8, BattleManager.bag[0][1]);
        Play.frames(5);
        Play.press(Play.FIRE);
        BattleManager.setMoney(10);
        Play.press(Play.FIRE, Play.FIRE);
        assertEquals("金钱不足", Play.message());
        assertEquals(10, BattleManager.getMoney());
        Play.frames(5);
        Play.press(Play.FIRE);
        // the money purchase is offered, and declined
        assertEquals(-6, Play.get(MainCanvas.class, "purchaseId"));
        Play.press(Play.BACK, Play.BACK, Play.DOWN, Play.FIRE, Play.FIRE, Play.FIRE);
        // a potion of tier 2 sells for 20
        assertEquals(30, BattleManager.getMoney());
        assertEquals(7, BattleManager.bag[0][1]);
        Play.press(Play.BACK, Play.DOWN, Play.FIRE);
        // The last option leaves the shop for the field.
        assertEquals(4, MainCanvas.currentState);
    }

    @Test
    public void membersJoinAndLeaveTheParty() {
        Play.field();
        // Removing member 1 moves member 2 forward, sets the freed last slot to -1 and hides
        // member 1's sprite.
        BattleManager.removeUnit((byte) 1, false);
        assertEquals(1, BattleManager.lineupLast);
        assertEquals(2, BattleManager.lineup[1]);
        assertEquals(-1, BattleManager.lineup[2]);
        assertFalse(LevelScene.sprites[1].visible);
        // Adding a member already in the lineup changes nothing.
        BattleManager.addUnit((byte) 2);
        assertEquals(1, BattleManager.lineupLast);
        BattleManager.addUnit((byte) 1);
        // Member 1 comes back in index order, not at the end, and its sprite shows again.
        assertEquals(2, BattleManager.lineupLast);
        assertArrayEquals(new byte[] {0, 1, 2}, BattleManager.lineup);
        assertTrue(LevelScene.sprites[1].visible);
    }
}
