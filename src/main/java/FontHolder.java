import javax.microedition.lcdui.Font;

public final class FontHolder {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * fontAscent is the distance from the top of a line to its baseline.
     */
    public static final int fontHeight = font.getHeight();
    public static final int fontAscent = font.getBaselinePosition();
    // Width of one CJK character, which the status bar uses to measure its text.
    public static final int charWidth = font.charWidth('\u4e2d');
    // HP fill, HP highlight, MP fill, MP highlight.
    public static final int[] barColors = {0xd02020, 0xff8c8c, 0x2050d0, 0x8cb4ff};
    // Lines of the help list on the system page.
    public static final String[] helpLines = {
        "方向键/2468：行走",
        "5键/左软键：确定",
        "右软键：返回",
        "地图上左软键：菜单",
        "商店旁按5键：购物",
        "0键：飞行",
        "飞行时5键：降落",
        "飞行时右软键：取消",
        "战斗中0键：秒杀",
        "走动时会遇到敌人"
    };
}
