import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class StartTest {

    @Test
    public void newGameReachesTheField() {
        Play.canvas();
        assertEquals(1, MainCanvas.currentState);
        assertNotNull(LevelScene.tableShorts);
        MainCanvas.saveData[0][4] = -1;
        MainCanvas.selectedSlot = 0;
        Play.press(Play.FIRE);
        assertEquals(2, MainCanvas.currentState);
        assertTrue(Play.until(4, 1000));
        Play.frames(1);
        assertEquals(8, MainCanvas.currentState);
    }
}
