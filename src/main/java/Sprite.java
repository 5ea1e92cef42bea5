import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A short effect at a world position, playing the frameWidth x frameHeight frames of its image
 * (laid out row by row) one per update and finishing after the last. A one-frame sprite lasts LIFE
 * updates instead.
 */
public class Sprite {
    private static final int LIFE = 30;
    public boolean finished;
    /** Type 1 sprites are drawn after the actors, type 0 before them. */
    public boolean front;
    private final Actor owner;
    private final Image image;
    private final int x;
    private final int y;
    private final int frameWidth;
    private final int frameHeight;
    private final int frames;
    private int frame;

    public Sprite(Actor owner, int type, Image image, int x, int y, int frameWidth, int frameHeight) {
        this.owner = owner;
        this.image = image;
        this.x = x;
        this.y = y;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        front = type == 1;
        frames = image == null ? 1 : image.getWidth() / frameWidth * (image.getHeight() / frameHeight);
    }

    public void update() {
        if (frame + 1 < (frames > 1 ? frames : LIFE)) {
            frame++;
        } else {
            finished = true;
        }
    }

    /** Draws the current frame with its top-left corner at the world position plus the camera. */
    public void draw(Graphics g, int camX, int camY) {
        if (image != null) {
            GameScreen.drawFrame(g, image, x + camX, y + camY, frame % frames, frameWidth, frameHeight, 0);
        }
    }
}
