import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite built by LevelScene.loadSprite. Modules are rectangles of the image (x, y, w,
 * h), frames are lists of parts (module, dx, dy, flags) and animations list one frame per paint.
 * Part flag 1 mirrors the module, 2 flips it, and 64 marks the frame where an attack lands.
 */
public final class Sprite {
    Image image;
    byte[][] modules;
    byte[][][] frames;
    byte[][] animations;
    public short x;
    public short y;
    public byte facing = 0;
    public byte target = -1;
    public byte moveFlag = 0;
    boolean visible = true;
    byte anim = 0;
    int step = 0;
    int plays = 0;
    // Set by the paint that enters a frame marked with part flag 64; HitTest.isHit takes it.
    boolean landed = false;
    int goalX;
    int goalY;
    int speed;

    public Sprite(Image image, byte[][] modules, byte[][][] frames, byte[][] animations) {
        this.image = image;
        this.modules = modules;
        this.frames = frames;
        this.animations = animations;
    }

    // Shares the image and the data; position and animation state are the copy's own.
    public static Sprite copyOf(Sprite sprite) {
        Sprite copy = new Sprite(sprite.image, sprite.modules, sprite.frames, sprite.animations);
        // setPosition also clears step, plays and landed, and makes the goal the copied position
        // with speed 0.
        copy.setPosition(sprite.x, sprite.y, sprite.anim);
        copy.facing = sprite.facing;
        copy.visible = sprite.visible;
        return copy;
    }

    public void paint(Graphics graphics) {
        if (!visible) {
            return;
        }
        stepTowardGoal();
        byte[] sequence = animations[anim];
        byte[][] parts = frames[sequence[step]];
        // A marked frame held for several paints in a row sets landed once, on its first paint.
        // Step 0 always counts as entering, so a looping sequence sets it again each play.
        if ((step == 0 || sequence[step - 1] != sequence[step]) && isMarked(parts)) {
            landed = true;
        }
        HudPainter.resetClip(graphics);
        for (int part = 0; part < parts.length; ++part) {
            byte[] module = modules[parts[part][0]];
            // Flag 1 maps to the MIDP transform 2 (mirror) and flag 2 to 1 (vertical flip). With
            // both set, only the mirror applies.
            int transform = (parts[part][3] & 1) != 0 ? 2 : ((parts[part][3] & 2) != 0 ? 1 : 0);
            // Module bytes are read as 0..255. The position is in world pixels less the camera
            // offset, and anchor 20 is TOP | LEFT.
            graphics.drawRegion(image, module[0] & 255, module[1] & 255, module[2] & 255, module[3] & 255, transform,
                    x - BackgroundRenderer.getOffsetX() + parts[part][1], y - BackgroundRenderer.getOffsetY() + parts[part][2], 20);
        }
        // plays counts whole passes of the sequence, which isAnimFinished compares against.
        if (++step >= sequence.length) {
            step = 0;
            ++plays;
        }
    }

    private static boolean isMarked(byte[][] parts) {
        for (int part = 0; part < parts.length; ++part) {
            if ((parts[part][3] & 64) != 0) {
                return true;
            }
        }
        return false;
    }

    private void stepTowardGoal() {
        x = (short) approach(x, goalX);
        y = (short) approach(y, goalY);
    }

    /**
     * Moves at most speed pixels and never past the goal. For example, from 10 to 14 at speed 3 it
     * gives 13, then 14. Speed 0 leaves from unchanged.
     */
    private int approach(int from, int to) {
        if (from < to) {
            return from + speed >= to ? to : from + speed;
        }
        return from - speed <= to ? to : from - speed;
    }

    /**
     * Setting the same animation again restarts it from its first step.
     */
    public void setAnim(byte anim) {
        this.anim = anim;
        step = 0;
        plays = 0;
        landed = false;
    }

    public boolean isAnimFinished(int times) {
        return plays >= times;
    }

    // Speed 0 places the sprite at once; otherwise it steps that many pixels per paint.
    public void moveTo(int x, int y, byte speed) {
        goalX = x;
        goalY = y;
        this.speed = speed;
        if (speed == 0) {
            this.x = (short) x;
            this.y = (short) y;
        }
    }

    public void setPosition(int x, int y, byte anim) {
        moveTo(x, y, (byte) 0);
        setAnim(anim);
    }

    /**
     * The goal moves too, so the next paint does not pull the sprite back toward the old goal.
     */
    public void setX(int x) {
        this.x = (short) x;
        goalX = x;
    }

    public void setY(int y) {
        this.y = (short) y;
        goalY = y;
    }

    // Field sprites keep one animation per facing: 0 down, 1 up, 2 left, 3 right.
    public void setFacing(byte facing) {
        this.facing = facing;
        setAnim(facing);
    }

    // Takes a new walking direction (-1 stops) unless the sprite is still moving to a goal.
    public boolean tryAssign(byte direction) {
        if (x != goalX || y != goalY) {
            return false;
        }
        if (direction != -1 && direction != facing) {
            setFacing(direction);
        }
        target = direction;
        return true;
    }

    // Position and animation come from a level entry: params[0] is the animation.
    public void setPlacement(short[] position, byte[] params) {
        setPosition(position[0], position[1], params[0]);
        // setPosition has already chosen params[0] as the animation, so facing is only recorded
        // here.
        facing = params[0];
        visible = true;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
