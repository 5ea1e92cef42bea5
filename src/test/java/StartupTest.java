/*
 * Starts the phone at the title menu and confirms the controller instance exists, then checks that
 * down moves the highlight one row (wrapping past the last) and up restores it.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartupTest {
    @Test
    public void phoneStartReachesTitleMenuWhereDownMovesHighlight() {
        Phone.toTitle();
        assertNotNull(AppController.instance);
        int before = Phone.screen().titleSelection;
        Phone.press(Phone.DOWN);
        assertEquals((before + 1) % GameScreen.mainMenuItems.length, Phone.screen().titleSelection);
        Phone.press(Phone.UP);
        assertEquals(before, Phone.screen().titleSelection);
    }
}
