import java.util.Random;

public final class Decoder {
    static final Random random = new Random();

    // Both ends are included, e.g. (0, 2) gives 0, 1 or 2.
    public static int randomInRange(int low, int high) {
        // high must not be below low, or nextInt gets a bound of zero or less and throws.
        return low + random.nextInt(high - low + 1);
    }

    // The data shipped with the game is plain, so a value is handed on as its unsigned byte.
    public static int decode(byte value) {
        return value & 255;
    }

    /**
     * Returns the same array it was given.
     */
    public static int[] remap(int[] values) {
        return values;
    }
}
