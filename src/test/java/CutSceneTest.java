/*
 * Plays level 1's intro: it starts from the main menu, passes state 22 and loading to state 20,
 * and treats menuFocus as the current page. After turning a page it pauses and resumes to check
 * the page is kept, then skips to state 14 and pauses and resumes there once more.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1's intro: 5 turns the page, the left soft key pauses (resume returns to it), the right one skips. */
public class CutSceneTest {
    @Test
    public void introPagesPauseResumeAndSkip() {
        GameHarness.bootToMainMenu(false);
        GameHarness.choose(62);
        GameHarness.waitState(22, 5000);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.finishLoading();
        GameHarness.waitState(20, 5000);
        assertEquals(1, ((Integer) GameHarness.field("currentLevel")).intValue());
        // Gives the scene time to set its first page before it is read.
        GameHarness.sleep(300);
        Object firstPage = GameHarness.field("menuFocus");
        assertTrue(((Integer) firstPage).intValue() >= 0);

        GameHarness.press(GameHarness.KEY_5);
        // Waits up to 10 s for menuFocus to change; the assert below fails if it never did.
        long end = System.currentTimeMillis() + 10000;
        while (GameHarness.field("menuFocus").equals(firstPage) && System.currentTimeMillis() < end) {
            GameHarness.sleep(50);
        }
        Object secondPage = GameHarness.field("menuFocus");
        assertTrue("5 shows the next page", !secondPage.equals(firstPage));

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(11, 5000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(20, 5000);
        assertEquals("the scene goes on where it was", secondPage, GameHarness.field("menuFocus"));

        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(14, 5000);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(11, 5000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(14, 5000);
    }
}
