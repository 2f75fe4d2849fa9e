/*
 * Checks the cheat input on the menus: it confirms chapter 2 is locked, backs out, types the
 * opening code and cheat 7, then opens the same menu path again and expects chapter 2 to start.
 * Each waitState blocks until the game reaches that state number, so a key is sent only once the
 * screen that reads it is up.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The hidden cheats: '#' then 1, 3, 7, 9 opens them; a digit then '#' toggles cheat number digit. */
public class CheatTest {
    @Test
    public void cheatCodeOpensCheatsAndUnlockLevelOpensEveryChapter() {
        GameHarness.bootToMainMenu(false);
        GameHarness.choose(284);
        GameHarness.waitState(7, 5000);
        GameHarness.choose(264);
        assertEquals("chapter 2 is locked", 0, ((Integer) GameHarness.field("actionCode")).intValue());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(6, 5000);

        int[] keys = {GameHarness.POUND, '1', '3', '7', '9'};
        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(keys[i]);
        }
        assertEquals(Boolean.TRUE, GameHarness.field("cheatActive"));
        assertEquals("Open Cheat", GameHarness.field("cheatMessage"));
        GameHarness.press('7');
        GameHarness.press(GameHarness.POUND);
        assertEquals("unlock Level", GameHarness.field("cheatMessage"));

        GameHarness.choose(284);
        GameHarness.waitState(7, 5000);
        GameHarness.choose(264);
        // currentStage counts from 0, so 1 is the chapter that the assert below names.
        assertEquals(1, ((Integer) GameHarness.field("currentStage")).intValue());
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitState(4, 5000);
        assertEquals("chapter 2 starts with level 6", 6, ((Integer) GameHarness.field("currentLevel")).intValue());
    }
}
