/*
 * Game canvas that keeps menu text tables, shared static state for the player, sprites, script and
 * stage list, and helpers that draw framed panels, digit strings and solid fills. Script lines in
 * scriptLines are stepped one per stepScript call while scriptState is 3, and resetConfigState
 * clears the script once it runs past the last line. Comma-separated arguments are pulled out by
 * getCsvField through splitAt and its two index helpers, which count fields from 1. hideNotify
 * saves the screen state and parks the canvas in state 53, and restoreState puts it back.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenCanvas implements Runnable   // 游戏画布
{

    static final String[] mainMenuItems = new String[]{"开始游戏", "帮助信息", "游戏设置", "QQ游戏中心", "退出游戏"};
    static final String[] levelMenuItems = new String[]{"关卡选择", "游戏教学"};
    static final String[] stageNames = new String[]{"破阵退曹军", "纵火烧新野", "长坂救幼主", "赤壁震奸雄"};
    static final String[] onOffOptions = new String[]{"关闭", "开启"};
    static final String[] soundLabels = new String[]{"音乐音效:"};
    static final String[] itemMenuItems = new String[]{"道具装备", "更换武器", "当前任务"};
    /**
     * Holds the state saved by hideNotify, which is never 53, so restoreState can return to it.
     */
    byte effectLevel;       //隐藏前的画布状态
    static byte screenState;        //当前处于什么画布
    public static int frameDelay;
    static Actor player;
    static Sprite[] sprites;

    private static int scriptLine;
    public int scriptCounter;
    private static Vector scriptLines;
    public static Vector stageInfoList;
    public static int scriptState;
    public static Image imgRgm;
    public static Engine musicPlayer;
    /**
     * One 16-row strip of screenWidth pixels, all one colour, built by initFillPixels and drawn
     * repeatedly by drawFillRows.
     */
    static int[] fillPixels;
    public static boolean dirUp;
    public static boolean dirDown;
    public static boolean dirLeft;
    public static boolean cheatEnabled;

    /**
     * Case-insensitive match against s plus ":". The cursor is set to the label line itself, and
     * it is left unchanged when no label matches.
     */
    private static void jumpToLabel(String s) {
        int i = 0;
        while (i < scriptLines.size()) {
            String s1;
            if ((s1 = ((String) scriptLines.elementAt(i)).toLowerCase()).compareTo(s.toLowerCase() + ":") == 0) {
                scriptLine = i;
                return;
            }
            i++;
        }
    }

    /**
     * Case-insensitive linear search that returns the list index, or -1 when no name matches.
     */
    private static int indexOfStage(String s) {
        int i = 0;
        while (i < stageInfoList.size()) {
            String s1;
            if ((s1 = ((StageInfo) stageInfoList.elementAt(i)).name.toLowerCase()).compareTo(s.toLowerCase()) == 0) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Returns the stage's id rather than its index, and 0 both when the list is null and when no
     * name matches.
     */
    private static int stageIdByName(String s) {
        if (stageInfoList != null) {
            for (int i = 0; i < stageInfoList.size(); i++) {
                StageInfo stageInfo;
                String s1;
                if ((stageInfo = (StageInfo) stageInfoList.elementAt(i)) != null &&
                        (s1 = stageInfo.name.toLowerCase()).compareTo(s.toLowerCase()) == 0) {
                    return stageInfo.id;
                }
            }
        }
        return 0;
    }

    /**
     * Drops the first character and trims. A trailing comma is added so the last field also ends
     * at a separator. Example: "xa,b" with i=2 becomes "a,b,", the start is 2 and the end is 3,
     * giving "b". Any exception, such as a null or empty s, yields null.
     */
    private static String getCsvField(String s, int i)
    {
        try
        {
            String s1;
            String s2 = new String((s1 = s.substring(1, s.length())).trim());
            return splitAt(s2 + ",", i, ",");
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    private boolean getCsvBoolean(String s, int i)
    {
        try
        {
            // A missing field gives null, and the resulting exception is caught as false.
            return getCsvField(s, i).toLowerCase().compareTo("true") == 0;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    private int getCsvInt(String s, int i) {
        try {
            // A null field makes Integer.valueOf throw inside parseIntSafe, which gives 0.
            return parseIntSafe(getCsvField(s, i));
        } catch (Exception exception) {
            return 0;
        }
    }

    private void resetConfigState() {
        // Any value other than 3 stops stepScript, so state 5 halts the script.
        scriptState = 5;
        scriptLines.removeAllElements();
        scriptCounter = 0;
        scriptLine = 0;
    }

    private void stepScript() {
        if (scriptState == 3) {
            if (scriptLine < scriptLines.size()) {
                runCommand((String) scriptLines.elementAt(scriptLine));
                scriptLine++;
                return;
            }
            resetConfigState();
        }
    }

    /**
     * Width and height are rounded up to whole cells of the image's 3x3 grid. The panel is shifted
     * by half the growth so it stays centred. Example: 16-pixel cells and k=50 give k=64 and i
     * shifted by -7.
     */
    public static void drawFramedPanel(Graphics graphics, Image image, int i, int j, int k, int l, boolean flag) {
        int i1 = image.getWidth() / 3;
        int j1 = image.getHeight() / 3;
        int k1 = k;
        int l1 = l;
        int i2 = k / i1;
        int j2 = l / j1;
        if (i2 * i1 < k) {
            k = i1 * (i2 + 1);
            i += (k1 - k) >> 1;
        }
        if (j2 * j1 < l) {
            l = j1 * (j2 + 1);
            j += (l1 - l) >> 1;
        }
        if (flag) {
            int k2 = 0;
            graphics.setClip(i + 8, j + 10, k - 16, l - 20);
            // One extra 32-pixel tile makes the tiles cover the inset area, and a negative offset
            // centres the overhang. Example: an inner width of 100 gives 4 tiles spanning 128
            // pixels and k2=-14.
            int l2 = ((k - 16) >> 5) + 1;
            int i3 = ((l - 20) >> 5) + 1;
            k2 = ((k - 16) - (l2 << 5)) >> 1;
            int j3 = ((l - 20) - (i3 << 5)) >> 1;
            for (int k3 = 0; k3 < l2; k3++) {
                for (int l3 = 0; l3 < i3; l3++) {
                    graphics.drawImage(imgRgm, (i + 8) + (k3 << 5) + k2, (j + 10) + (l3 << 5) + j3, 20);
                }

            }

        }
        // Edges fill the k/i1 - 2 cells between the corners, using frames 1 and 7 on top and
        // bottom and frames 3 and 5 on left and right.
        for (int col = 0; col < k / i1 - 2; col++) {
            drawFrame(graphics, image, i + i1 * (col + 1), j, 1, i1, j1, 0);
            drawFrame(graphics, image, i + i1 * (col + 1), (j + l) - j1, 7, i1, j1, 0);
        }

        for (int row = 0; row < l / j1 - 2; row++) {
            drawFrame(graphics, image, i, j + j1 * (row + 1), 3, i1, j1, 0);
            drawFrame(graphics, image, (i + k) - i1, j + j1 * (row + 1), 5, i1, j1, 0);
        }

        // Corners are drawn last, with frames 0, 2, 6 and 8.
        drawFrame(graphics, image, i, j, 0, i1, j1, 0);
        drawFrame(graphics, image, (i + k) - i1, j, 2, i1, j1, 0);
        drawFrame(graphics, image, i, (j + l) - j1, 6, i1, j1, 0);
        drawFrame(graphics, image, (i + k) - i1, (j + l) - j1, 8, i1, j1, 0);
        graphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
    }

    /**
     * Each character is clipped to a k-wide cell, and the glyph strip is shifted left by digit
     * times k. A one-character string's hashCode equals its char code, so subtracting 48 maps
     * '0'-'9' to 0-9. Example: "27" with k=8 and l=1 puts '7' at i+9 and draws the strip at
     * i+9-56.
     */
    public static void drawDigitString(Graphics graphics, Image image, String s, int i, int j, int k, int l) {
        Object obj = null;
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        int l1 = 0;
        for (int idx = 0; idx < s.length(); idx++) {
            String s1 = s.substring(idx, idx + 1);
            i1 = s1.hashCode();
            j1 = idx * (k + l) + i;
            k1 = j;
            l1 = i1 - 48;
            graphics.setClip(j1, k1, k, image.getHeight());
            graphics.drawImage(image, j1 - l1 * k, k1, 20);
        }
        // The clip ends as screenWidth by playHeight, not the full screen height.
        graphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.playHeight);
    }

    private static void drawFillRows(Graphics graphics, int i) {
        // Rounds rows up to a multiple of 16. Example: i=40 draws 3 strips covering 48 rows.
        int j = i >> 4;
        if ((i & 0xf) != 0) {
            j++;
        }
        for (int k = 0; k < j; k++) {
            graphics.drawRGB(fillPixels, 0, ScreenCanvas.screenWidth, 0, k << 4, ScreenCanvas.screenWidth, 16, true);
        }
    }

    private static void initFillPixels(int i)
    {
        fillPixels = null;
        fillPixels = new int[ScreenCanvas.screenWidth << 4];
        for (int j = 0; j < ScreenCanvas.screenWidth << 4; j++) {
            fillPixels[j] = i;
        }
    }

    private static String splitAt(String s, int i, String s1) {
        int p0;
        if ((p0 = indexOfPartStart(s, i, s1)) == -1) {
            return null;
        }
        int p1;
        return new String(s.substring(p0, p1 = indexOfPartEnd(s, i, s1)));
    }

    /**
     * Field 1 starts at 0. For i>1, the index just past the (i-1)th separator is returned, or -1
     * when there are fewer separators.
     */
    private static int indexOfPartStart(String s, int i, String s1)
    {
        if (i < 1) {
            return -1;
        } else if (i == 1) {
            return 0;
        }
        int l = 0;
        int j1 = 1;
        do {
            int i1 = s.indexOf(s1, l);
            j1++;
            if (i1 == -1) {
                return -1;
            }
            l = i1 + s1.length();
            if (j1 == i) {
                return l;
            }
        }
        while (true);
    }

    /**
     * Returns the i-th separator's position, or s.length() when there are fewer, so the final
     * field runs to the end.
     */
    private static int indexOfPartEnd(String s, int i, String s1) {
        if (i < 1) {
            return -1;
        }
        int l = 0;
        int i1 = 0;
        do {
            int k = s.indexOf(s1, i1);
            l++;
            if (k == -1) {
                return s.length();
            }
            if (l == i) {
                return k;
            }
            i1 = k + s1.length();
        }
        while (true);
    }

    private static int parseIntSafe(String s) {
        try
        {
            return Integer.valueOf(s);
        } catch (Exception e) {
            return 0;
        }
    }

    protected final void hideNotify() {
        // The guard stops a repeated hide from overwriting the saved state with 53.
        if (screenState != 53) {
            effectLevel = screenState;
        }
        // Clearing the direction flags stops a held key from carrying over after the canvas
        // returns.
        cheatEnabled = false;
        dirLeft = false;
        dirDown = false;
        dirUp = false;
        if (musicPlayer != null) {
            musicPlayer.stop();
        }
        screenState = 53;
    }

    private void restoreState() {
        screenState = effectLevel;
        // Engine.resume is static and is called only when a music player has been set.
        if (musicPlayer != null) {
            Engine.resume();
        }
    }
}
