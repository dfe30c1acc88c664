import javax.microedition.lcdui.Image;

public final class Assets {
    // Corner of the styled boxes; one image serves all four corners through flips.
    public static Image spareImage;
    public static int unusedWidth;
    public static int unusedCount;
    // Which shop stock of BattleManager.shopStocks is open.
    public static int slot = 0;
    // Shop code of each stock in BattleManager.shopStocks, in the same order.
    public static short[] skillCodes;

    public static void load() {
        spareImage = LevelScene.getImage("/u/jj");
        unusedWidth = spareImage.getWidth();
        unusedCount = spareImage.getHeight();
    }

    public static void freeLevel() {
        spareImage = null;
    }
}
