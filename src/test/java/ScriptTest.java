import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Level 1's script: its dialogue waits for 5, then the in-game question (state 16) is answered yes, the hero
 * walks out (in-game sequence), the line shown on the way is skipped with the right soft key, and the level
 * ends on the results screen (state 17).
 */
public class ScriptTest {
    @Test
    public void dialogueQuestionYesExitWalkSkipAndResults() {
        GameHarness.bootToMainMenu(false);
        GameHarness.startNewGame();
        waitDialog(true);
        // Thirty idle frames show that the script stays in state 14 on its own until key 5 closes
        // the dialogue.
        GameHarness.waitFrames(30);
        assertEquals("the script waits while the dialogue is open", 14, state());
        GameHarness.press(GameHarness.KEY_5);
        waitDialog(false);

        GameHarness.waitState(16, 10000);
        // Yes is preset, so select alone answers yes.
        assertEquals("yes is preset", Integer.valueOf(1), GameHarness.field("menuChoice"));
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitState(14, 5000);
        assertEquals("the answer the script reads (yes)", Integer.valueOf(1), GameHarness.field("questionAnswer"));
        waitDialog(true);
        Object hero = GameHarness.field("player");
        assertNotNull("the line belongs to the exit sequence", GameHarness.field("activeActor"));
        // Positions are stored shifted left by 8, so 120 << 8 is 30720.
        assertEquals("the hero walked to the exit", 120 << 8, GameHarness.get(hero, "posX"));
        assertEquals(200 << 8, GameHarness.get(hero, "posY"));
        GameHarness.waitFrames(10);
        assertEquals("the sequence waits while the line is shown", 14, state());

        GameHarness.press(GameHarness.RIGHT_SOFT);
        // Checked straight after the key press, so the line must be gone before its own 60-frame
        // timer could close it.
        assertNull("skipped before its 60 frames are up", GameHarness.field("dialog"));
        GameHarness.waitState(17, 5000);
    }

    private static int state() {
        return ((Integer) GameHarness.field("gameState")).intValue();
    }

    private static void waitDialog(boolean open) {
        // This polls every 20 ms for up to 10 s until the dialog's presence matches the open
        // argument.
        for (long end = System.currentTimeMillis() + 10000; (GameHarness.field("dialog") != null) != open;
                GameHarness.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                // The message names the open state the dialog is still stuck in, and the game
                // state at that moment.
                throw new AssertionError("dialog open " + !open + " in state " + state());
            }
        }
    }
}
