import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drives the paused game frame by frame, as the canvas loop would, with the keypad's keys. */
final class Play {
    static final int FIRE = Canvas.KEY_NUM5;
    static final int LEFT_SOFT = -6;
    static final int BACK = -7;
    static final int KEY0 = Canvas.KEY_NUM0;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    /**
     * Off-screen 240 x 320 frame that tests tick into and read pixels from.
     */
    static final Image image = Image.createImage(240, 320);
    static final Graphics screen = image.getGraphics();
    private static boolean paused = false;

    static MainCanvas canvas() {
        // The game is paused once. Later calls only return the canvas.
        if (!paused) {
            Midlet.instance.pauseApp();
            // A blank screen takes the canvas's place, then the host runs all it had queued
            // (the canvas's show and repaints): from here no paint of the host's ticks the game.
            Display display = Display.getDisplay(Midlet.instance);
            display.setCurrent(new Form(""));
            final CountDownLatch done = new CountDownLatch(1);
            display.callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            try {
                // The wait blocks until the host's event thread reaches the runnable queued above.
                done.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            paused = true;
        }
        return Midlet.instance.canvas;
    }

    static void frames(int count) {
        canvas();
        for (int i = 0; i < count; ++i) {
            // Ticks the game directly into the off-screen image, in place of the host's paint.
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

    // Each key is pressed and released, then one frame runs.
    static void press(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; ++i) {
            // The canvas() call on each key makes sure the game is paused before it gets input.
            canvas().keyPressed(keyCodes[i]);
            canvas().keyReleased(keyCodes[i]);
            frames(1);
        }
    }

    static int findItem(int id) {
        // The bag has 50 rows. The result is -1 when no row holds the item.
        for (int i = 0; i < 50; ++i) {
            if (BattleManager.bag[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    static void hold(int keyCode, int count) {
        // One press held over count frames, then released.
        canvas().keyPressed(keyCode);
        frames(count);
        canvas().keyReleased(keyCode);
    }

    // Presses the key once a frame until the state is reached.
    static boolean pressUntil(int keyCode, int state, int limit) {
        for (int i = 0; i < limit && MainCanvas.currentState != state; ++i) {
            press(keyCode);
        }
        return MainCanvas.currentState == state;
    }

    // Every game a test starts rolls the same hits, crits, dodges, escapes and encounters.
    static void toTitle() {
        canvas();
        Decoder.random.setSeed(1);
        // A message or dialog left over from the previous test would otherwise take the first key.
        HudPainter.messageActive = false;
        HudPainter.dialogActive = false;
        set(MainCanvas.class, "purchaseId", new Integer(0));
        if (MainCanvas.currentState != 1) {
            MainCanvas.startTransitionOut(13);
            until(1, 20);
        }
    }

    // A new game in slot 0, through the level intro, standing in the field before the opening.
    static void newGame() {
        toTitle();
        MainCanvas.selectedSlot = 0;
        // Clearing this entry makes FIRE on slot 0 start a new game rather than continue.
        MainCanvas.saveData[0][4] = -1;
        press(FIRE);
        until(4, 2000);
    }

    // A new game past its opening battle, back in the field.
    static void field() {
        newGame();
        frames(1);
        // FIRE is pressed through the opening battle until the field state 4 comes back.
        pressUntil(FIRE, 4, 5000);
        frames(1);
    }

    // Walks back and forth in the field until an encounter opens a battle.
    static void encounter() {
        for (int i = 0; i < 100 && MainCanvas.currentState == 4; ++i) {
            // Right and left alternate so the party stays near its start.
            hold(i % 2 == 0 ? RIGHT : LEFT, 10);
        }
        if (MainCanvas.currentState != 8) {
            throw new AssertionError("no encounter");
        }
    }

    // Fills one party member's gauge so that member's turn opens on the next frame.
    static void turnOf(int member) {
        int[] party = (int[]) get(battle(), "partyGauge");
        int[] enemies = (int[]) get(battle(), "enemyGauge");
        for (int i = 0; i < 3; ++i) {
            // 999 fills the gauge. Mode -1 lets the battle pick the next actor on the coming
            // frame.
            party[i] = i == member ? 999 : 0;
            enemies[i] = 0;
        }
        set(battle(), "mode", new Integer(-1));
        frames(1);
    }

    // Fills one enemy's gauge so that enemy acts on the next frame.
    static void enemyTurn(int enemy) {
        int[] party = (int[]) get(battle(), "partyGauge");
        int[] enemies = (int[]) get(battle(), "enemyGauge");
        for (int i = 0; i < 3; ++i) {
            party[i] = 0;
            enemies[i] = i == enemy ? 999 : 0;
        }
        set(battle(), "mode", new Integer(-1));
        frames(1);
    }

    static int[][] enemyStats() {
        return (int[][]) get(battle(), "enemyStats");
    }

    // Plays frames until the battle's mode is reached.
    static boolean untilMode(int mode, int limit) {
        for (int i = 0; i < limit && mode() != mode; ++i) {
            frames(1);
        }
        return mode() == mode;
    }

    static BattleScreen battle() {
        return Midlet.instance.battle;
    }

    static Object get(Object owner, String name) {
        try {
            // A Class owner means a static field. getDeclaredField sees only the class's own
            // fields, not inherited ones.
            Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int mode() {
        return ((Integer) get(battle(), "mode")).intValue();
    }

    static String message() {
        // null while no message is showing.
        return HudPainter.messageActive ? (String) get(HudPainter.class, "messageText") : null;
    }
}
