import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen effect built by LevelScene.loadEffect: the layout of Sprite with 16-bit values. It
 * plays its first animation at the screen origin, one frame per paint.
 */
public final class Effect {
    private final Image image;
    private final short[][] modules;
    private final short[][][] frames;
    private final short[][] animations;
    private int step = 0;
    private int plays = 0;

    public Effect(Image image, short[][] modules, short[][][] frames, short[][] animations) {
        this.image = image;
        this.modules = modules;
        this.frames = frames;
        this.animations = animations;
    }

    public void paint(Graphics graphics) {
        // Each animation entry is a frame index. Each part of a frame is module, x, y, transform,
        // and each module is x, y, width, height in the image.
        short[][] parts = frames[animations[0][step]];
        HudPainter.resetClip(graphics);
        for (int part = 0; part < parts.length; ++part) {
            short[] module = modules[parts[part][0]];
            graphics.drawRegion(image, module[0], module[1], module[2], module[3], parts[part][3], parts[part][1], parts[part][2], 20);
        }
        // plays counts whole loops, e.g. a 5-entry animation painted 10 times gives plays 2.
        if (++step >= animations[0].length) {
            step = 0;
            ++plays;
        }
    }

    /**
     * Counted in paints, not time; a times of 0 or less is true at once.
     */
    public boolean isDone(int times) {
        return plays >= times;
    }
}
