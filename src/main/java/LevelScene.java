/*
 * Loads a level's entry table and the sprites for its entries from packed resource files, plays
 * the level's intro animation each frame, and controls looping MIDI music. loadLevel must run
 * before initSprites: buildSprites reads the entry arrays that readLevelFile fills, and it gives
 * each entry a slot in sprites. paint moves through stages across frames: the panels slide
 * sideways, tiles appear and then fade column by column, the panels slide down, and the screen
 * flashes while two effects play, after which MainCanvas.setState(4) is called. Music shares
 * player, musicId and volumeLevel between playMusic, stopMusic and the private helpers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class LevelScene {

    public static Image mainImage;
    public static int originX;
    public static int originY;
    public static Image backImage;
    public static Image imageY;
    public static Image imageN;
    public static Image imageC;
    public static Image imageMon;
    public static Image statIcons;
    public static byte[] glyphBitmaps;
    public static short[][] labelTexts;
    /**
     * Only index 2 is assigned in this class.
     */
    public static Image[] uiImages = new Image[3];
    public static Sprite mainSprite;
    /**
     * These three arrays run in parallel and are indexed by entry number; readLevelFile fills
     * them.
     */
    public static byte[] entryIds;
    public static short[][] entryPositions;
    public static byte[][] entryParams;
    /**
     * Slots 0 to 2 hold entries whose flag puts them in a reserved slot; every other entry takes a
     * slot from 3 upward.
     */
    public static Sprite[] sprites;
    /**
     * Maps each entry to its index in sprites and is passed through Decoder.remap once building is
     * done.
     */
    public static int[] spriteSlots;
    public static int entryCount = 0;
    /**
     * effects[0] plays first and effects[1] after it; this class only reads them.
     */
    public static Effect[] effects = new Effect[2];
    public static int tileCount = 0;
    public static int tilesPerColumn;
    public static Image tileImage = null;
    public static Image panelImage = null;
    public static int panelHeight;
    public static int panelWidth;
    public static Image bottomImage = null;
    public static Image topImage = null;
    public static int targetY;
    public static int targetX;
    public static Sprite baseSprite;
    public static Sprite overlaySprite;
    public static boolean flashDone = false;
    public static boolean firstEffectDone = false;
    public static boolean fading;
    public static int fadedColumns = 0;
    public static int panelX;
    public static boolean fadeFinished;
    public static int fadeTicks = 0;
    public static int revealCount = 0;
    public static int flashTicks = 0;
    public static int flashCount = 0;
    public static int panelY;
    public static byte musicId = 1;
    /**
     * Zero means music is off; otherwise the player volume is volumeLevel * 12.
     */
    public static byte volumeLevel = 0;
    public static Player player = null;

    public static void loadUiImages() {
        imageY = getImage("/u/y");
        imageN = getImage("/u/n");
        imageC = getImage("/u/c");
        imageMon = getImage("/u/mon");
        uiImages[2] = getImage("/u/n2");
        statIcons = getImage("/u/jqs");
    }

    public static void loadLevel() {
        readLevelFile();
    }

    public static void initSprites() {
        buildSprites();
        // The remap has to come after buildSprites, because assignSprite looks up earlier sprites
        // through the slots as buildSprites wrote them.
        spriteSlots = Decoder.remap(spriteSlots);
    }

    public static void initBackground() {
        BackgroundRenderer.init();
    }

    public static void loadAssets() {
        Assets.load();
    }

    /**
     * Frees the per-level data first and then the reserved slots and the two shared sprites, which
     * releaseLevel leaves in place.
     */
    public static void releaseAll() {
        releaseLevel();
        clearSharedSprites();
        BackgroundRenderer.release();
        if (Midlet.instance.battle != null) {
            Midlet.instance.battle.release();
            Midlet.instance.battle = null;
        }
        BattleManager.unloadItemData();
    }

    /**
     * Keeps reserved slots 0 to 2 and the shared sprites, so they carry over to the next level.
     */
    public static void releaseLevel() {
        clearLevelData();
        Assets.freeLevel();
        BackgroundRenderer.freeLevel();
    }

    private static void clearLevelSprites() {
        if (sprites == null) {
            return;
        }
        // the first three slots hold the reserved sprites and are kept
        for (int index = 3; index < sprites.length; ++index) {
            sprites[index] = null;
        }

    }

    private static void clearSharedSprites() {
        for (int index = 0; index < 3; ++index) {
            sprites[index] = null;
        }

        baseSprite = null;
        overlaySprite = null;
    }

    private static void clearLevelData() {
        clearLevelSprites();
        entryIds = null;
        entryPositions = null;
        entryParams = null;
        System.gc();
    }

    /**
     * Panels and tiles are drawn every frame. Once panelY reaches targetY, three flashes run;
     * paintFlash(5) then adds two more, since flashCount keeps rising from 3. During those,
     * effects[0] plays until done, then effects[1], and its end changes the canvas state.
     */
    public static void paint(Graphics graphics) {
        paintPanels(graphics);
        paintTiles(graphics);
        if (panelY >= targetY) {
            if (!flashDone) {
                paintFlash(graphics, 3);
            } else {
                paintFlash(graphics, 5);
                if (firstEffectDone) {
                    effects[1].paint(graphics);
                    if (effects[1].isDone(1)) {
                        MainCanvas.setState(4);
                    }
                } else {
                    effects[0].paint(graphics);
                    if (effects[0].isDone(1)) {
                        firstEffectDone = true;
                    }
                }
            }
        }

    }

    private static void paintTiles(Graphics graphics) {
        // Adds one each frame, capped at twice tileCount, and revealCount / 2 tiles are drawn, so
        // a new tile appears every second frame. With tileCount 10, all ten show after 20 frames.
        revealCount = ++revealCount >= tileCount * 2 ? tileCount * 2 : revealCount;
        // Fading starts only when every tile is showing and the panels have reached targetX.
        if (revealCount == tileCount * 2 && !fadeFinished && panelX >= targetX) {
            ++fadeTicks;
            // Subtraction binds tighter than the shift, so alpha is (tilesPerColumn -
            // fadedColumns) * 32. With tilesPerColumn 4 it holds at 128 for 32 ticks. It then
            // falls to 96, 64 and 32 as one column is counted per frame, until fadeFinished is
            // set.
            Image faded = withAlpha(tileImage, tilesPerColumn - fadedColumns << 5);
            // fadeTicks is never reset, so once past tilesPerColumn * 8 the faded count rises
            // every frame.
            if (fadeTicks > tilesPerColumn << 3) {
                ++fadedColumns;
            }

            if (tilesPerColumn == fadedColumns) {
                fadeFinished = true;
            }

            for (int tile = 0; tile < revealCount / 2; ++tile) {
                // The column is tile / tilesPerColumn and the row is tile % tilesPerColumn. The
                // source cell is 20 pixels square, and the target is x = 185 - column * 30, y = 55
                // + row * 30, so columns run from right to left. With tilesPerColumn 3, tile 4
                // copies from (20, 20) to (155, 85).
                graphics.drawRegion(faded, tile / tilesPerColumn * 20, tile % tilesPerColumn * 20, 20, 20, 0, 180 - tile / tilesPerColumn * 30 + 5, 30 + tile % tilesPerColumn * 30 + 25, 0);
            }

            fading = true;
        } else {
            // Starts at fadedColumns * tilesPerColumn, which skips the columns counted as faded;
            // before any fading that is 0, so all revealed tiles are drawn.
            for (int tile = fadedColumns * tilesPerColumn; tile < revealCount / 2; ++tile) {
                graphics.drawRegion(tileImage, tile / tilesPerColumn * 20, tile % tilesPerColumn * 20, 20, 20, 0, 180 - tile / tilesPerColumn * 30 + 5, 30 + tile % tilesPerColumn * 30 + 25, 0);
            }
        }

    }

    /**
     * flashTicks alternates between 1 and 2 here, so each flash is a black frame and then a white
     * one, and only the white frame adds to flashCount. Once flashCount reaches flashes, nothing
     * is drawn.
     */
    private static void paintFlash(Graphics graphics, int flashes) {
        ++flashTicks;
        if (flashCount >= flashes) {
            flashDone = true;
        } else {
            // alternate white and black frames
            if (flashTicks % 2 == 0) {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 240, 340);
                ++flashCount;
                flashTicks = 0;
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 340);
            }

            // Anchor 36 is BOTTOM | LEFT. Once panelY passes two fifths of panelHeight, the image
            // moves down by the excess: with panelHeight 100 and panelY 50 its bottom edge sits at
            // 350, below the 340 pixel screen.
            graphics.drawImage(bottomImage, 0, 340 + (panelY > panelHeight * 2 / 5 ? panelY - panelHeight * 2 / 5 : 0), 36);
        }
    }

    private static void paintPanels(Graphics graphics) {
        if (fadeFinished) {
            // The panels move 2 pixels per frame, clamped so they stop on the target. They move
            // sideways until the fade finishes and only then downward.
            panelY = panelY + 2 >= targetY ? targetY : panelY + 2;
        } else {
            panelX = panelX + 2 >= targetX ? targetX : panelX + 2;
        }

        // mirrored left half and normal right half meet at panelX
        graphics.drawRegion(panelImage, 0, 0, panelWidth, panelHeight, 2, panelX, panelY, 20);
        // Anchor 24 is TOP | RIGHT, so this copy ends at panelX, while the mirrored region above
        // uses anchor 20 (TOP | LEFT) and starts at panelX.
        graphics.drawImage(panelImage, panelX, panelY, 24);
        // Sits above the screen by the distance panelY still has to travel, and reaches y = 0 when
        // the panels reach targetY.
        graphics.drawImage(topImage, 0, panelY - targetY, 20);
        graphics.drawImage(bottomImage, 0, 340 + (panelY > panelHeight * 2 / 5 ? panelY - panelHeight * 2 / 5 : 0), 36);
    }

    /**
     * Builds a new image on each call from a copy of the pixels; alpha is placed in the top byte
     * and should be 0 to 255.
     */
    private static Image withAlpha(Image image, int alpha) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        // replace the alpha of every non-transparent pixel
        for (int index = 0; index < width * height; ++index) {
            // Pixels that are fully transparent keep alpha 0; every other pixel keeps its RGB and
            // takes the given alpha, so 96 gives 0x60.
            if ((pixels[index] & -16777216) != 0) {
                pixels[index] = (pixels[index] & 16777215) + (alpha << 24);
            }
        }

        return Image.createRGBImage(pixels, width, height, true);
    }

    private static void readLevelFile() {
        try {
            // The file starts with the music byte, then the map and near-layer numbers, which
            // become names with an "m" or "c" suffix. Next comes an unsigned entry count of up to
            // 255, and each entry has an id byte, x and y shorts, a parameter count and that many
            // parameter bytes.
            String path = "/w/" + BattleScreen.difficulty + ".hy";
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            BackgroundRenderer.levelMusic = stream.readByte();
            BackgroundRenderer.mapName = stream.readByte() + "m";
            BackgroundRenderer.nearLayer = stream.readByte() + "c";
            if (BackgroundRenderer.nearLayer.equals("11c")) {
                BackgroundRenderer.nearLayer = "11m";
            }

            // buildSprites reads parameter 1 of every entry, so each entry needs at least two
            // parameters.
            int count = stream.readUnsignedByte();
            entryIds = new byte[count];
            entryPositions = new short[count][2];
            entryParams = new byte[count][];

            for (int entry = 0; entry < count; ++entry) {
                entryIds[entry] = stream.readByte();
                entryPositions[entry][0] = stream.readShort();
                entryPositions[entry][1] = stream.readShort();
                byte paramCount = stream.readByte();
                entryParams[entry] = new byte[paramCount];

                for (int param = 0; param < paramCount; ++param) {
                    entryParams[entry][param] = stream.readByte();
                }
            }

            stream.close();
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private static void buildSprites() {
        try {
            entryCount = entryIds.length;
            // Entries are numbered in file order into two counters. If the flags are no, yes, no,
            // spriteSlots becomes 3, 0, 4.
            int fixedSlot = 0;
            int freeSlot = 3;
            // Room for the three reserved slots and every entry, however many carry the flag.
            sprites = new Sprite[entryCount + 3];
            spriteSlots = new int[entryCount];

            for (int entry = 0; entry < entryCount; ++entry) {
                // flag 0x10 places the sprite in one of the reserved slots
                if ((Decoder.decode(entryParams[entry][1]) & 16) != 0) {
                    spriteSlots[entry] = fixedSlot;
                    prepareFixedSprite(fixedSlot++, entry);
                } else {
                    spriteSlots[entry] = freeSlot;
                    prepareSprite(freeSlot++, entry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sits outside the try block, so the shared sprites are prepared even when building an
        // entry fails.
        prepareSharedSprites();
    }

    private static void prepareFixedSprite(int slot, int entry) {
        // A reserved slot that is still filled from an earlier level keeps its sprite and its old
        // placement; the slot is only loaded and placed when empty.
        if (sprites[slot] == null) {
            assignSprite(slot, entry);
            sprites[slot].setPlacement(entryPositions[entry], entryParams[entry]);
        }

        sprites[slot].setVisible(false);
    }

    private static void prepareSharedSprites() {
        // Ids 200 and 201 are loaded once and kept until clearSharedSprites.
        if (baseSprite == null) {
            baseSprite = loadSprite(200);
        }

        if (overlaySprite == null) {
            overlaySprite = loadSprite(201);
        }

        baseSprite.setVisible(false);
        overlaySprite.setVisible(false);
    }

    private static void prepareSprite(int slot, int entry) {
        assignSprite(slot, entry);
        sprites[slot].setPlacement(entryPositions[entry], entryParams[entry]);
    }

    private static void assignSprite(int slot, int entry) {
        try {
            // reuse an earlier sprite with the same id instead of loading it again
            if (entry > 0) {
                // Searches backward for the closest earlier entry with the same id and copies the
                // sprite in its slot. With ids 7, 5, 7, entry 2 copies entry 0's sprite.
                for (int previous = entry - 1; previous >= 0; --previous) {
                    if (entryIds[entry] == entryIds[previous]) {
                        sprites[slot] = Sprite.copyOf(sprites[spriteSlots[previous]]);
                        return;
                    }
                }
            }

            sprites[slot] = loadSprite(entryIds[entry]);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static Sprite loadSprite(int id) {
        try {
            String path = "/n/" + id + ".hy";
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            // A module is 4 bytes. The module, frame and animation counts and each frame's part
            // count are unsigned bytes, and each part is 4 bytes. The image comes from the same
            // path with ".png".
            byte[][] modules = new byte[stream.readUnsignedByte()][4];

            int outer;
            int inner;
            for (outer = 0; outer < modules.length; ++outer) {
                for (inner = 0; inner < 4; ++inner) {
                    modules[outer][inner] = stream.readByte();
                }
            }

            outer = stream.readUnsignedByte();
            byte[][][] frames = new byte[outer][][];

            int partCount;
            for (inner = 0; inner < outer; ++inner) {
                partCount = stream.readUnsignedByte();
                frames[inner] = new byte[partCount][4];

                for (int part = 0; part < partCount; ++part) {
                    for (int value = 0; value < 4; ++value) {
                        frames[inner][part][value] = stream.readByte();
                    }
                }
            }

            inner = stream.readUnsignedByte();
            byte[][] animations = new byte[inner][];

            // each animation is stored run-length encoded: counts first, then values
            for (partCount = 0; partCount < inner; ++partCount) {
                int encodedLength = stream.readUnsignedByte();
                byte[] encoded = new byte[encodedLength];
                int total = 0;

                for (int index = 0; index < encodedLength; ++index) {
                    encoded[index] = stream.readByte();
                    // The first half of the encoded bytes are run counts and the second half are
                    // values. For 2, 3, 9, 4 the animation becomes 9, 9, 4, 4, 4.
                    if (index < encodedLength >> 1) {
                        total += encoded[index];
                    }
                }

                animations[partCount] = new byte[total];
                int position = 0;

                for (int run = 0; run < encodedLength >> 1; ++run) {
                    for (int repeat = 0; repeat < encoded[run]; ++repeat) {
                        animations[partCount][position++] = encoded[(encodedLength >> 1) + run];
                    }
                }
            }

            Sprite sprite = new Sprite(getImage("/n/" + id), modules, frames, animations);
            stream.close();
            System.gc();
            return sprite;
        } catch (Exception e) {
            return null;
        }
    }

    public static Effect loadEffect(String name) {
        try {
            String path = "/n/" + name + ".hy";
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            // The layout matches loadSprite, but counts are unsigned shorts and the data are
            // shorts, so a table can hold more than 255 items.
            short[][] modules = new short[stream.readUnsignedShort()][4];

            int outer;
            int inner;
            for (outer = 0; outer < modules.length; ++outer) {
                for (inner = 0; inner < 4; ++inner) {
                    modules[outer][inner] = stream.readShort();
                }
            }

            outer = stream.readUnsignedShort();
            short[][][] frames = new short[outer][][];

            int partCount;
            for (inner = 0; inner < outer; ++inner) {
                partCount = stream.readUnsignedShort();
                frames[inner] = new short[partCount][4];

                for (int part = 0; part < partCount; ++part) {
                    for (int value = 0; value < 4; ++value) {
                        frames[inner][part][value] = stream.readShort();
                    }
                }
            }

            inner = stream.readUnsignedShort();
            short[][] animations = new short[inner][];

            // each animation is stored run-length encoded: counts first, then values
            for (partCount = 0; partCount < inner; ++partCount) {
                int encodedLength = stream.readUnsignedShort();
                short[] encoded = new short[encodedLength];
                int total = 0;

                for (int index = 0; index < encodedLength; ++index) {
                    encoded[index] = stream.readShort();
                    if (index < encodedLength >> 1) {
                        total += encoded[index];
                    }
                }

                animations[partCount] = new short[total];
                int position = 0;

                for (int run = 0; run < encodedLength >> 1; ++run) {
                    for (int repeat = 0; repeat < encoded[run]; ++repeat) {
                        animations[partCount][position++] = encoded[(encodedLength >> 1) + run];
                    }
                }
            }

            Effect effect = new Effect(getImage("/n/" + name), modules, frames, animations);
            stream.close();
            System.gc();
            return effect;
        } catch (Exception e) {
            return null;
        }
    }

    public static void loadTables() {
        try {
            String folder = "/d/";
            // The file holds an int byte count and the glyph bytes, then a short array count, and
            // for each array a short length and that many shorts. A failure is ignored, and the
            // tables may be partly filled.
            DataInputStream stream = new DataInputStream(folder.getClass().getResourceAsStream("/d/zk.hy"));
            glyphBitmaps = new byte[stream.readInt()];

            int index;
            int length;
            for (index = 0; index < glyphBitmaps.length; ++index) {
                glyphBitmaps[index] = stream.readByte();
            }

            labelTexts = new short[stream.readShort()][];

            for (index = 0; index < labelTexts.length; ++index) {
                length = stream.readShort();
                labelTexts[index] = new short[length];

                for (int value = 0; value < length; ++value) {
                    labelTexts[index][value] = stream.readShort();
                }
            }

            stream.close();
            System.gc();
        } catch (Exception e) {
            ;
        }

    }

    public static Image loadImage(String path) {
        try {
            // The path is given without its extension; failure gives null.
            return Image.createImage(path + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public static Image getImage(String path) {
        return loadImage(path);
    }

    public static void playMusic(byte id) {
        // An id of -1 leaves the music as it is. After the start, the volume is set again whenever
        // music is on.
        if (id != -1) {
            startMusic(id);
            switch (volumeLevel) {
                case 0:
                    return;
                default:
                    // VolumeControl takes levels from 0 to 100, so volumeLevel 3 gives 36.
                    setVolume(volumeLevel * 12);
            }
        }

    }

    public static void stopMusic() {
        // With volume 0 there is nothing to stop, because startMusic closes the player in that
        // case.
        if (volumeLevel != 0) {
            closePlayer();
        }

    }

    private static void startMusic(byte id) {
        // musicId is stored even when a player already exists, but that player keeps playing its
        // current track; only a new player reads the stored id.
        musicId = id;
        if (volumeLevel == 0) {
            closePlayer();
        } else {
            if (player == null) {
                try {
                    String path = "/u/" + musicId + ".mid";
                    InputStream input = path.getClass().getResourceAsStream(path);
                    player = Manager.createPlayer(input, "audio/midi");
                    player.realize();
                    player.prefetch();
                    // A loop count of -1 repeats the track without end.
                    player.setLoopCount(-1);
                    setVolume(volumeLevel * 12);
                    player.start();
                    input.close();
                } catch (Exception e) {
                    ;
                }
            }

        }
    }

    private static void setVolume(int level) {
        try {
            if (player != null) {
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(level);
                    control.setMute(false);
                }
            }
        } catch (Exception e) {
            ;
        }

    }

    private static void closePlayer() {
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) {
                    // A playing track is muted before it stops.
                    setVolume(0);
                }

                player.stop();
                player.close();
                // Clearing the reference lets the next startMusic create a new player; if stop
                // throws, the old player stays.
                player = null;
            } catch (MediaException e) {
                ;
            }

        }
    }
}
