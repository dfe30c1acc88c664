import javax.microedition.lcdui.Image;

public final class Assets {
    // Corner of the styled boxes; one image serves all four corners through flips.
    public static Image cornerImage;
    public static int cornerWidth;
    public static int cornerHeight;
    // Which shop stock of BattleManager.shopStocks is open.
    public static int slot = 0;
    // Shop code of each stock in BattleManager.shopStocks, in the same order.
    public static short[] shopCodes;

    /**
     * Width and height are kept apart from the image, so freeLevel drops only the image and the
     * sizes stay set until the next load.
     */
    public static void load() {
        cornerImage = LevelScene.getImage("/u/jj");
        cornerWidth = cornerImage.getWidth();
        cornerHeight = cornerImage.getHeight();
    }

    public static void freeLevel() {
        cornerImage = null;
    }
}
