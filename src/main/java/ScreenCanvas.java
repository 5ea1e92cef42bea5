/*
 * Full-screen canvas that stores the display size and a play-area height in static fields,
 * alongside a shared small font and one random generator.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScreenCanvas extends Canvas {
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * The default is 320 minus the 32 pixel strip, the same rule updateSize applies.
     */
    public static int playHeight = 288;
    public static Random random;
    static {
        random = new Random();
    }

    public ScreenCanvas() {
        // Full-screen mode is set before measuring, so the stored sizes cover the whole display.
        setFullScreenMode(true);
        updateSize();
    }

    public final void updateSize() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        // leave a 32 pixel strip below the play area
        playHeight = screenHeight - 32;
    }

    public void paint(Graphics g) {
    }
}
