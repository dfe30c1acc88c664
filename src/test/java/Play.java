import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drives the paused game frame by frame, as the canvas loop would. */
final class Play {
    static final Graphics screen = Image.createImage(240, 320).getGraphics();
    private static boolean paused = false;

    static MainCanvas canvas() {
        if (!paused) {
            Midlet.instance.pauseApp();
            paused = true;
        }
        return Midlet.instance.canvas;
    }

    static void frames(int count) {
        canvas();
        for (int i = 0; i < count; ++i) {
            MainCanvas.tick(screen);
        }
    }

    // Runs frames until the state is reached; false if it is not within the limit.
    static boolean until(int state, int limit) {
        for (int i = 0; i < limit && MainCanvas.currentState != state; ++i) {
            frames(1);
        }
        return MainCanvas.currentState == state;
    }

    static void press(int keyCode) {
        canvas().keyPressed(keyCode);
        canvas().keyReleased(keyCode);
        frames(1);
    }

    static final int FIRE = Canvas.KEY_NUM5;
    static final int BACK = -7;
}
