import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet boots through the logo, loading and title screens to the main menu, pauses and resumes. */
public class StartTest {
    @Test
    public void bootsToMainMenuPausesAndResumes() throws Exception {
        GameHarness.bootToMainMenu(false);
        assertEquals(Boolean.FALSE, GameHarness.field("musicOn"));

        GameHarness.midlet.pauseApp();
        // The test expects suspension to take effect as soon as pauseApp returns, but resuming to
        // be awaited.
        assertTrue(((Boolean) GameHarness.field("isSuspended")).booleanValue());
        GameHarness.midlet.startApp();
        GameHarness.waitField("isSuspended", Boolean.FALSE, 5000);
        // After resuming, the game must come back to the main menu, state 6.
        GameHarness.waitState(6, 5000);
    }
}
