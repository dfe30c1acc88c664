import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class StartTest {

    @Test
    public void startLoadsSharedDataAndShowsTheTitle() {
        Play.toTitle();
        assertEquals(1, MainCanvas.currentState);
        assertTrue(LevelScene.labelTexts.length > 85);
        assertEquals(11, BattleManager.skillTable.length);
        assertNotNull(BattleManager.battleShopItems);
        assertNotNull(BattleManager.shopStocks[Assets.slot]);
        assertEquals(6, BattleScreen.menuActions.length);
        assertEquals(2, MainCanvas.saveData.length);
        Play.frames(1);
    }

    @Test
    public void newGameStartsTheLevelThroughItsIntro() {
        Play.toTitle();
        MainCanvas.saveData[0][4] = -1;
        MainCanvas.selectedSlot = 0;
        Play.press(Play.FIRE);
        assertEquals(2, MainCanvas.currentState);
        assertEquals(2, BattleManager.lineupLast);
        assertEquals(500, BattleManager.getMoney());
        assertEquals(400, BattleManager.bag[0][0]);
        assertEquals(5, BattleManager.bag[1][1]);
        assertEquals(63, BattleManager.equipSlots[0][0][0]);
        assertEquals(1, LevelScene.musicId);
        assertTrue(Play.until(4, 1000));
        assertTrue(LevelScene.effects[0].isDone(1));
        assertTrue(LevelScene.effects[1].isDone(1));
        Play.frames(1);
        assertEquals(8, MainCanvas.currentState);
        assertTrue(MainCanvas.showOpening);
    }

    @Test
    public void everyEntryGetsASpriteWhenFewerThanThreeAreReserved() {
        Play.newGame();
        // the third party entry loses its reserved flag and takes a free slot like the others
        LevelScene.entryParams[2][1] = 0;
        LevelScene.initSprites();
        for (int entry = 0; entry < LevelScene.entryCount; ++entry) {
            assertNotNull(LevelScene.sprites[LevelScene.spriteSlots[entry]]);
        }
        LevelScene.entryParams[2][1] = 16;
        LevelScene.initSprites();
    }
}
