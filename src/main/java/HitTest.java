public final class HitTest {

    /**
     * True once, on the paint that enters a frame marked with part flag 64, so damage lands once
     * per hit even when the frame is held for several paints.
     */
    public static boolean isHit(Sprite sprite) {
        if (sprite.shown < 0 || sprite.hitPaint == sprite.paints) {
            return false;
        }
        byte[] sequence = sprite.animations[sprite.anim];
        byte frame = sequence[sprite.shown];
        if (sprite.shown > 0 && sequence[sprite.shown - 1] == frame || !isMarked(sprite.frames[frame])) {
            return false;
        }
        sprite.hitPaint = sprite.paints;
        return true;
    }

    private static boolean isMarked(byte[][] parts) {
        for (int part = 0; part < parts.length; ++part) {
            if ((parts[part][3] & 64) != 0) {
                return true;
            }
        }
        return false;
    }

    // Landing is forbidden off the map and on any tile of the near layer.
    public static boolean isBlocked(Sprite sprite) {
        byte[][] tiles = BackgroundRenderer.nearTiles;
        int row = sprite.y >> 4;
        int column = sprite.x >> 4;
        return row < 0 || column < 0 || row >= tiles.length || column >= tiles[row].length || tiles[row][column] != 0;
    }
}
