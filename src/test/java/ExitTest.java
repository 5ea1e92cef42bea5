import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/**
 * Without --quit, MicroEmulator answers notifyDestroyed with destroyApp and its launcher MIDlet
 * instead of System.exit, so the exit can be watched from the same JVM.
 */
public class ExitTest {
    @Test
    public void lastEntrySnapsToFirstWhenNotHostedAndFirstEntryEndsTheMidlet() {
        Phone.toTitle();
        GameScreen g = Phone.screen();
        Phone.tap(Phone.UP);
        assertEquals(0, g.titleSelection);
        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != AppController.instance, "MIDlet end");
        // the launcher's screen hides the canvas, which parks the ended game in 53 from -1
        assertEquals(-1, g.stateBeforeHide);
    }
}
