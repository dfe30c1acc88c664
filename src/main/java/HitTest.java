public final class HitTest {

    /**
     * True once for each time the sprite's animation enters a frame marked with part flag 64, so
     * damage lands once per hit however many paints the frame is held or the sprite gets.
     */
    public static boolean isHit(Sprite sprite) {
        // Reading clears the flag, so only the first call after a hit returns true.
        boolean landed = sprite.landed;
        sprite.landed = false;
        return landed;
    }

    // Landing is forbidden off the map and on any tile of the near layer.
    public static boolean isBlocked(Sprite sprite) {
        byte[][] tiles = BackgroundRenderer.nearTiles;
        int row = sprite.y >> 4;
        int column = sprite.x >> 4;
        // Pixels map to 16-pixel tiles, e.g. x 40 is column 2; row is bounds-checked before
        // tiles[row] is indexed.
        return row < 0 || column < 0 || row >= tiles.length || column >= tiles[row].length || tiles[row][column] != 0;
    }
}
