/*
 * Checks HudPainter's drawing by painting into Play's off-screen 240×320 image and reading pixels
 * back, along with the key guard on messages and dialogs.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class HudTest {

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Play.image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void messageAndDialogOpenForFourFramesBeforeAKeyClosesThem() {
        Play.field();
        HudPainter.showMessage("测试", 0xffffff);
        // FIRE is pressed, never released, before each of four frames and the message stays open;
        // it closes on the frame after.
        for (int i = 0; i < 4; ++i) {
            Play.canvas().keyPressed(Play.FIRE);
            Play.frames(1);
            assertTrue(HudPainter.messageActive);
        }
        Play.frames(1);
        assertFalse(HudPainter.messageActive);
        HudPainter.showDialog("一", 0xffffff, "二", 0xffffff);
        Play.frames(4);
        // the opened dialog box spans 37..203 by 120..200
        assertEquals(34997, pixel(120, 190));
        Play.press(Play.BACK);
        assertFalse(HudPainter.dialogActive);
    }

    @Test
    public void digitsAndPixelTextDrawFromTheirFonts() {
        Play.canvas();
        HudPainter.fillScreen(Play.screen, 0);
        assertEquals(3, HudPainter.drawNumber(Play.screen, 120, 100, 50, 2, 24));
        assertEquals(1, HudPainter.drawNumber(Play.screen, 0, 100, 50, 2, 24));
        short[] label = LevelScene.labelTexts[0];
        HudPainter.fillScreen(Play.screen, 0);
        HudPainter.drawPixelText(Play.screen, label, 0, 0, 0xff0000, 20);
        int lit = 0;
        for (int row = 0; row < 12; ++row) {
            for (int column = 0; column < 12; ++column) {
                // Each glyph is 12×12 bits in 24 bytes, two per row, high bit leftmost: column 9
                // of row 4 is mask 128 >> 1 in byte label[0] * 24 + 9.
                byte bits = LevelScene.glyphBitmaps[label[0] * 24 + row * 2 + column / 8];
                boolean set = (bits & 128 >> column % 8) != 0;
                assertEquals(set ? 0xff0000 : 0, pixel(column, row));
                lit += set ? 1 : 0;
            }
        }
        // At least one lit pixel keeps an empty glyph from passing.
        assertTrue(lit > 0);
    }

    @Test
    public void scrollBarAndBoxesDrawTheirBands() {
        Play.canvas();
        HudPainter.fillScreen(Play.screen, 0);
        HudPainter.drawScrollBar(Play.screen, 10, 10, 100, 10, -1);
        // Index -1 draws no bar, so the pixel stays black.
        assertEquals(0, pixel(13, 50));
        HudPainter.drawScrollBar(Play.screen, 10, 10, 100, 10, 3);
        // the thumb sits 3/10 down the track; both are banded boxes 6 px wide
        assertEquals(10018801, pixel(12, 10 + 2 + 30 + 4));
        assertEquals(10517406, pixel(12, 90));
        HudPainter.fillScreen(Play.screen, 0);
        HudPainter.drawStyledBox(Play.screen, 20, 20, 100, 50, 3);
        assertEquals(12090875, pixel(70, 45));
    }
}
