/*
 * Checks the title question, main menu, options, help and about screens of the game booted once
 * with sound on, navigating by text id and polling gameState through GameHarness. Name order
 * matters: aSoundQuestionYesTurnsSoundAndMusicOn runs first, before the options test turns sound
 * and music off, and zPlay runs last because it leaves the menu for level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title, main menu, options, help and about screens; each test starts and ends in the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void boot() {
        // Booting with sound on is what the first test checks.
        GameHarness.bootToMainMenu(true);
    }

    @Test
    public void aSoundQuestionYesTurnsSoundAndMusicOn() {
        assertEquals(Boolean.TRUE, GameHarness.field("musicOn"));
        assertEquals(Boolean.TRUE, GameHarness.field("soundEffectsOn"));
    }

    @Test
    public void mainMenuOffersStartWithoutSavedProgressAndSkipsHiddenEntries() {
        int[] items = (int[]) GameHarness.field("listItems");
        assertEquals(282, items[0]);
        // Entries are masked to their low 28 bits, so one carrying a flag in the top bits still
        // compares by its text id.
        for (int i = 0; i < ((Integer) GameHarness.field("listLength")).intValue(); i++) {
            assertTrue("Continue is hidden", (items[i] & 0x0FFFFFFF) != 97);
        }
        GameHarness.moveTo(282);
        // UP from the first entry reaches 74, and DOWN comes back to 282.
        GameHarness.press(GameHarness.UP);
        assertEquals(74, GameHarness.menuEntry());
        GameHarness.press(GameHarness.DOWN);
        assertEquals(282, GameHarness.menuEntry());
    }

    @Test
    public void zPlayAfterBrowsingTheMenuStartsLevelOneWithoutSavedProgress() {
        GameHarness.moveTo(282);
        // Moving off Start and back before SELECT checks that browsing keeps it chosen; without
        // saved progress, loading starts directly.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.finishLoading();
        GameHarness.waitState(20, 5000);
        assertEquals(1, ((Integer) GameHarness.field("currentLevel")).intValue());
    }

    @Test
    public void optionsToggleSoundAndMusicSkipDisabledResetAndOpenDifficulty() {
        GameHarness.choose(69);
        GameHarness.waitState(8, 5000);
        GameHarness.press(GameHarness.SELECT);
        assertEquals(Boolean.FALSE, GameHarness.field("soundEffectsOn"));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SELECT);
        assertEquals(Boolean.FALSE, GameHarness.field("musicOn"));
        // DOWN from music passes over the disabled reset entry to 363.
        GameHarness.press(GameHarness.DOWN);
        assertEquals("reset progress is disabled without progress", 363, GameHarness.menuEntry());
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitState(22, 5000);
        assertEquals("Hard is locked", 48, GameHarness.menuEntry());
        // Each RIGHT_SOFT backs out one screen: difficulty to options (8), then options to the
        // main menu (6).
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(8, 5000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(6, 5000);
    }

    @Test
    public void moreGamesShowsTheStandInAndBackReturns() {
        GameHarness.choose(63);
        GameHarness.waitState(21, 5000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(6, 5000);
    }

    @Test
    public void helpPagesWrapBothWaysAndBackReturns() {
        GameHarness.choose(70);
        GameHarness.waitState(19, 5000);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, ((Integer) GameHarness.field("hintIndex")).intValue());
        // Four pages wrap: RIGHT went from 0 to 1, and two LEFTs go from 1 to 0, then from 0 round
        // to 3.
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(3, ((Integer) GameHarness.field("hintIndex")).intValue());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(6, 5000);
    }

    @Test
    public void bAboutShowsTheCreditsWithTheMidletVersion() {
        GameHarness.choose(72);
        GameHarness.waitState(15, 5000);
        // The pause gives the screen time to fill bodyText before it is read.
        GameHarness.sleep(300);
        assertTrue(((String) GameHarness.field("bodyText")).indexOf("1.0.0") >= 0);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(6, 5000);
    }
}
