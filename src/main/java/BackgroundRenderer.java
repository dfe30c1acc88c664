import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the level map and keeps the camera. A layer is /m/NAME.hy (unsigned byte columns, rows,
 * then one unsigned byte tile number per cell, row by row) with its 16-pixel tiles side by side
 * in /m/NAME.png. The far layer covers the map; the near layer draws over it, where tile 0 is
 * empty and any other tile forbids landing.
 */
public final class BackgroundRenderer {
    public static byte levelMusic;
    public static String mapName;
    public static String nearLayer;
    static byte[][] farTiles;
    static byte[][] nearTiles;
    private static Image farImage;
    private static Image nearImage;
    private static int offsetX = 0;
    private static int offsetY = 0;

    public static void init() {
        farTiles = readLayer(mapName);
        nearTiles = readLayer(nearLayer);
        farImage = LevelScene.getImage("/m/" + mapName);
        nearImage = LevelScene.getImage("/m/" + nearLayer);
    }

    /**
     * Any failure, such as a missing file or one shorter than its header claims, returns null
     * instead of throwing.
     */
    private static byte[][] readLayer(String name) {
        try {
            DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream("/m/" + name + ".hy"));
            int columns = stream.readUnsignedByte();
            // The row count is the second header byte; e.g. header 30, 40 gives 40 rows of 30
            // tiles, each filled by one readFully.
            byte[][] tiles = new byte[stream.readUnsignedByte()][columns];
            for (int row = 0; row < tiles.length; ++row) {
                stream.readFully(tiles[row]);
            }
            stream.close();
            return tiles;
        } catch (Exception e) {
            return null;
        }
    }

    // The camera stays on the map, e.g. x -50 becomes 0.
    public static void scrollTo(int x, int y) {
        // The limit is the map size less the 240x320 screen, e.g. 20 columns allow 320 - 240 = 80.
        // A map smaller than the screen gives a negative limit, and clamp returns it because the
        // upper test comes first.
        offsetX = clamp(x, farTiles[0].length * 16 - 240);
        offsetY = clamp(y, farTiles.length * 16 - 320);
    }

    private static int clamp(int value, int max) {
        return value > max ? max : (value < 0 ? 0 : value);
    }

    public static int getOffsetX() {
        return offsetX;
    }

    public static int getOffsetY() {
        return offsetY;
    }

    public static void drawAt(Graphics graphics, int x, int y) {
        HudPainter.resetClip(graphics);
        drawLayer(graphics, farImage, farTiles, x, y, false);
        drawLayer(graphics, nearImage, nearTiles, x, y, true);
    }

    private static void drawLayer(Graphics graphics, Image image, byte[][] tiles, int x, int y, boolean skipEmpty) {
        // Only cells under the 240x320 view are visited; e.g. y 8 gives rows 0 through 20, since
        // (8 + 319) >> 4 is 20. The length tests stop the loops at the map edge.
        for (int row = y >> 4; row <= (y + 319) >> 4 && row < tiles.length; ++row) {
            for (int column = x >> 4; column <= (x + 239) >> 4 && column < tiles[row].length; ++column) {
                int tile = tiles[row][column] & 255;
                if (tile != 0 || !skipEmpty) {
                    // Tile n is the 16x16 cell at x n * 16 of the strip; anchor 20 is TOP | LEFT.
                    graphics.drawRegion(image, tile << 4, 0, 16, 16, 0, (column << 4) - x, (row << 4) - y, 20);
                }
            }
        }
    }

    public static void freeLevel() {
        farTiles = null;
        nearTiles = null;
    }

    /**
     * Unlike freeLevel, this drops the tile images and moves the camera back to the origin.
     */
    public static void release() {
        farImage = null;
        nearImage = null;
        offsetX = 0;
        offsetY = 0;
    }
}
