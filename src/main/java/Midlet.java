/*
 * Keeps the one MIDlet in a static field for other code to reach, and owns one MainCanvas that is
 * shown and started on each start and stopped on pause or destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the host starts. */
public final class Midlet extends MIDlet {
    public static Midlet instance;
    // The battle in progress, if any.
    public BattleScreen battle;
    MainCanvas canvas;

    public Midlet() {
        instance = this;
    }

    protected void startApp() {
        // The canvas is made only once, so a start that follows a pause resumes the same canvas
        // and its state.
        if (canvas == null) {
            canvas = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }
}
