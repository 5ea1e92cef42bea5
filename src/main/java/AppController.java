import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameScreen, whose own thread runs the game.
 */
public class AppController extends MIDlet {
    static AppController instance;
    private GameScreen screen;
    private boolean destroyed;

    public AppController() {
        instance = this;
    }

    /**
     * Builds the screen on the first start only and shows it on every start.
     */
    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Engine.stopMusic();
    }

    /**
     * Ends the MIDlet; later calls do nothing.
     */
    static synchronized void exit() {
        if (!instance.destroyed) {
            instance.destroyed = true;
            instance.notifyDestroyed();
        }
    }

    /**
     * Hands the URL to the platform, and ends the MIDlet when the platform needs that to open it.
     */
    void launch(String url) {
        try {
            if (platformRequest(url)) {
                exit();
            }
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
