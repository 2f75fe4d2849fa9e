/*
 * Drives the quit dialog twice: selecting the preset entry answers no and stays in state 6; moving
 * down first answers yes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Quit asks first: no returns to the menu, yes ends the MIDlet. */
public class QuitTest {
    @Test
    public void quitAsksThenEndsTheMidlet() {
        GameHarness.bootToMainMenu(false);
        GameHarness.choose(74);
        GameHarness.waitField("dialogVisible", Boolean.TRUE, 5000);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitField("dialogVisible", Boolean.FALSE, 5000);
        assertEquals(6, ((Integer) GameHarness.field("gameState")).intValue());

        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitField("dialogVisible", Boolean.TRUE, 5000);
        // Down moves the highlight from the preset no to yes.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitField("loopState", Integer.valueOf(-1), 5000);
        // Gives the MIDlet time to finish shutting down after the loop stops.
        GameHarness.sleep(500);
        assertEquals(null, GameHarness.midlet.getDisplayAccess());
    }
}
