import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One music track. The newest instance is the current one, which the static methods start and
 * stop; a media failure is printed and the game goes on without sound.
 */
public class Engine {
    private static Engine current;
    private InputStream source;
    private final String type;
    private final boolean loop;
    private Player player;

    /**
     * Opens the track now, from soundPack (the /se.pak pack) when it holds the entry, else from
     * the jar, because soundPack may be dropped right after; the player is made on the first start.
     */
    public Engine(String path, String type, boolean loop) {
        byte[] data = GameScreen.soundPack == null ? null : GameScreen.soundPack.loadBytes(path);
        source = data != null ? new ByteArrayInputStream(data) : Engine.class.getResourceAsStream(path);
        this.type = type;
        this.loop = loop;
        synchronized (Engine.class) {
            current = this;
        }
    }

    /**
     * Starts the current track, only while music is switched on in recordSettings[0].
     */
    public static synchronized void playMusic() {
        if (current == null || GameScreen.recordSettings[0] != 1) {
            return;
        }
        try {
            if (current.player == null) {
                current.player = Manager.createPlayer(current.source, current.type);
                current.source = null;
                current.player.setLoopCount(current.loop ? -1 : 1);
            }
            current.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and closes the current track; the next one must be made anew.
     */
    public static synchronized void stopMusic() {
        if (current != null) {
            current.release();
        }
    }

    /**
     * Pauses this track; playMusic starts it again.
     */
    public void stop() {
        synchronized (Engine.class) {
            try {
                if (player != null) {
                    player.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops and closes this track and stops it being the current one.
     */
    public void release() {
        synchronized (Engine.class) {
            stop();
            if (player != null) {
                player.close();
            }
            player = null;
            source = null;
            if (current == this) {
                current = null;
            }
        }
    }
}
