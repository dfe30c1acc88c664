/*
 * Drives the menu that LEFT_SOFT opens from the field (state 11) through its pages: status with
 * equipment, items, hints, system settings, and save and continue. Each test checks the effects in
 * BattleManager's tables and EquipMenu's state, reading private fields by reflection.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class MenuTest {

    @Test
    public void statusPageSwitchesMembersAndEquipmentChecksTheLevel() {
        Play.field();
        BattleManager.addItem(3, 1);
        BattleManager.addItem(0, 1);
        // Compacting puts the two new pieces into the bag; the equipment list below then holds
        // exactly two.
        BattleManager.compactBag();
        int attack = BattleManager.maxStats[0][0];
        Play.press(Play.LEFT_SOFT);
        assertEquals(11, MainCanvas.currentState);
        Play.press(Play.FIRE);
        assertEquals(1, EquipMenu.state);
        Play.press(Play.RIGHT);
        assertEquals(1, EquipMenu.listIndex);
        Play.press(Play.LEFT, Play.BACK, Play.DOWN, Play.FIRE, Play.FIRE);
        assertEquals(2, EquipMenu.state);
        assertEquals(2, EquipMenu.itemCount);
        Play.press(Play.FIRE);
        // The first piece needs a higher level than member 0 has.
        assertEquals("等级不足", Play.message());
        Play.frames(5);
        Play.press(Play.FIRE, Play.DOWN);
        assertEquals(5, ((int[]) Play.get(EquipMenu.class, "itemStats"))[0]);
        // The second piece gives 5 attack against 26, so equipping it lowers max attack by 26 − 5
        // = 21.
        assertEquals(26, ((int[]) Play.get(EquipMenu.class, "baseStats"))[0]);
        Play.press(Play.FIRE);
        assertEquals("装备成功", Play.message());
        assertEquals(0, BattleManager.equipSlots[0][0][0]);
        assertEquals(attack - 21, BattleManager.maxStats[0][0]);
        assertTrue(Play.findItem(63) >= 0);
        // The replaced piece, 63, goes back to the bag, and piece 0 leaves it.
        assertEquals(-1, Play.findItem(0));
    }

    @Test
    public void itemsPageUsesDiscardsIdentifiesAndEquips() {
        Play.field();
        BattleManager.curStats[1][2] = 10;
        BattleManager.addLevel(1, 1);
        // Life is set again after addLevel, so the potion's 60 shows as 10 to 70, using one of
        // five potions.
        BattleManager.curStats[1][2] = 10;
        Play.press(Play.LEFT_SOFT, Play.DOWN, Play.DOWN, Play.FIRE, Play.FIRE, Play.FIRE, Play.DOWN, Play.FIRE);
        assertEquals("使用成功", Play.message());
        assertEquals(70, BattleManager.curStats[1][2]);
        assertEquals(4, BattleManager.bag[Play.findItem(400)][1]);
        Play.frames(5);
        Play.press(Play.FIRE);
        // discard two of the four
        Play.press(Play.FIRE, Play.DOWN, Play.FIRE, Play.RIGHT, Play.FIRE);
        assertEquals(2, BattleManager.bag[Play.findItem(400)][1]);
        // an equipment piece with extra stats is identified for twenty times its level; the bag
        // is left uncompacted, so the piece's bag row (2, after the potions) is not its list row
        BattleManager.addItem(4, 1);
        Play.press(Play.RIGHT);
        assertEquals(1, EquipMenu.tabIndex);
        Play.press(Play.FIRE, Play.FIRE, Play.FIRE);
        assertEquals("鉴定成功", Play.message());
        assertEquals(460, BattleManager.getMoney());
        assertEquals(12, BattleManager.bag[Play.findItem(4)][6]);
        Play.frames(5);
        Play.press(Play.FIRE);
        // then equipped by its owner, member 1, comparing the piece itself
        Play.press(Play.FIRE, Play.FIRE);
        int[] piece = (int[]) Play.get(EquipMenu.class, "itemStats");
        assertEquals(6, piece[0]);
        assertEquals(5, piece[6]);
        Play.press(Play.FIRE);
        assertEquals("装备成功", Play.message());
        assertEquals(4, BattleManager.equipSlots[1][0][0]);
        Play.frames(5);
        Play.press(Play.FIRE);
        // and the old piece discarded
        Play.press(Play.FIRE, Play.DOWN, Play.FIRE, Play.FIRE);
        assertEquals(-1, Play.findItem(64));
    }

    @Test
    public void hintPageShowsTheChapterHint() {
        Play.field();
        Play.press(Play.LEFT_SOFT, Play.UP, Play.UP, Play.FIRE);
        assertEquals(((String[]) Play.get(MainCanvas.class, "HINTS"))[MainCanvas.chapterId], Play.message());
        Play.frames(5);
        Play.press(Play.FIRE);
        assertFalse(HudPainter.messageActive);
        Play.press(Play.BACK);
        assertEquals(4, MainCanvas.currentState);
    }

    @Test
    public void systemPageSetsVolumeScrollsHelpAndQuits() {
        Play.field();
        Play.press(Play.LEFT_SOFT, Play.UP, Play.FIRE, Play.DOWN, Play.FIRE, Play.RIGHT);
        // On the volume row RIGHT raises the level from 0 to 1; of the two LEFTs the second stops
        // at 0.
        assertEquals(1, LevelScene.volumeLevel);
        Play.press(Play.LEFT, Play.LEFT);
        assertEquals(0, LevelScene.volumeLevel);
        Play.press(Play.FIRE, Play.DOWN, Play.FIRE);
        assertSame(FontHolder.helpLines, MainCanvas.scrollLines);
        Play.hold(Play.DOWN, 10);
        // However long DOWN is held, the offset stops at the help length minus 6.
        assertEquals(FontHolder.helpLines.length - 6, ((Short) Play.get(EquipMenu.class, "scrollOffset")).intValue());
        Play.press(Play.BACK, Play.DOWN, Play.FIRE, Play.FIRE);
        // The last system option quits to the title.
        assertTrue(Play.until(1, 20));
    }

    private static void save() {
        Play.press(Play.LEFT_SOFT, Play.UP, Play.FIRE, Play.FIRE, Play.FIRE);
        // Text 37 answers a save into an empty slot; a used slot asks to overwrite with text 36
        // instead, as the end of the next test shows.
        assertEquals(37, Play.get(EquipMenu.class, "messageTextId"));
        Play.press(Play.FIRE, Play.BACK, Play.BACK);
    }

    @Test
    public void saveThenContinueRestoresTheGame() {
        Play.field();
        Sprite leader = LevelScene.sprites[0];
        leader.setX(200);
        leader.setY(300);
        BattleManager.setMoney(1234);
        // 50 experience takes the leader from level 1 to 2 with 10 left over, as the checks after
        // continuing show.
        BattleManager.addExp(0, 50);
        BattleManager.addItem(101, 1);
        BattleManager.skillTable[2][10] = 0;
        save();
        MainCanvas.prepareRecordAccess();
        // The reloaded summary of slot 0 begins with the leader's level 2 and the money 1234.
        assertArrayEquals(new int[] {2, 1234, 0, 3, 1}, MainCanvas.saveData[0]);
        Play.toTitle();
        // Money is zeroed after saving, so 1234 after continuing can only have come from the save.
        BattleManager.setMoney(0);
        MainCanvas.selectedSlot = 0;
        // FIRE at the title with slot 0 selected continues the saved game.
        Play.press(Play.FIRE);
        assertTrue(Play.until(4, 1000));
        Play.frames(1);
        assertEquals(4, MainCanvas.currentState);
        assertEquals(200, leader.x);
        assertEquals(300, LevelScene.sprites[0].y);
        assertEquals(1234, BattleManager.getMoney());
        assertEquals(2, BattleManager.getLevel(0));
        assertEquals(10, BattleManager.getExp(0));
        assertTrue(Play.findItem(101) >= 0);
        assertEquals(0, BattleManager.skillTable[2][10]);
        // Continuing also refills the leader's life to max.
        assertEquals(BattleManager.maxStats[0][2], BattleManager.curStats[0][2]);
        // the slot is used now: the save page asks to overwrite it
        Play.press(Play.LEFT_SOFT, Play.UP, Play.FIRE, Play.FIRE);
        assertEquals(36, Play.get(EquipMenu.class, "messageTextId"));
    }
}
