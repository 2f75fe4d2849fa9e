/*
 * Plays one game through level wins, a MIDlet restart, chapter select and the last level, checking
 * GameCanvas statics and the save bytes in dataBlob. The tests run in name order and each builds
 * on the progress the last one left; b restarts the MIDlet in a new class loader and repoints
 * GameHarness at it, so later reads see the new statics.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Winning levels (results, next level, next chapter, outro), Continue after a restart of the MIDlet, chapter select
 * and finishing the game; the tests run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    @BeforeClass
    public static void boot() {
        GameHarness.bootToMainMenu(false);
        GameHarness.startNewGame();
    }

    @Test
    public void aWinningLevelsShowsResultsAndLeadsToTheNextLevelAndChapter() {
        closeDialogue();
        GameHarness.waitState(16, 10000);
        // Answering the script's question with SELECT wins level 1; the results (state 17) follow
        // within 15 seconds.
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitState(17, 15000);
        // By the results, the current level is already the next one, 9, and save byte 5 holds 1.
        assertEquals(9, intField("currentLevel"));
        assertEquals(1, intField("stageLevel"));
        assertEquals("the next level is open", 1, intField("bestStep"));
        assertEquals("progress is saved", 1, save()[5]);
        // Three frames let the results fill resultValues before the rank is read.
        GameHarness.waitFrames(3);
        assertTrue("the results show a rank", ((String[]) GameHarness.field("resultValues"))[6].length() > 0);

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.finishLoading();
        GameHarness.waitState(14, 10000);
        closeDialogue();
        // Level 9's script ends in an outro (state 20, sceneKind 1), whose results move on to
        // chapter 1's level 6.
        GameHarness.waitState(20, 15000);
        assertEquals("level 9 plays its outro", 1, intField("sceneKind"));
        GameHarness.waitState(17, 15000);
        assertEquals(1, intField("currentStage"));
        assertEquals(6, intField("currentLevel"));
        assertEquals("chapter 1 is open", 1, intField("maxStage"));
        assertEquals(1, save()[6]);

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.finishLoading();
        GameHarness.waitState(14, 10000);
        assertEquals(6, intField("currentLevel"));
    }

    @Test
    public void bContinueAfterARestartResumesTheSavedLevel() throws Exception {
        // save() returns the game's own array, so it is cloned before the restart.
        byte[] saved = (byte[]) save().clone();
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(11, 5000);
        GameHarness.choose(74);
        GameHarness.waitField("dialogVisible", Boolean.TRUE, 5000);
        // DOWN picks yes, which stops the game loop (loopState -1); the half second gives the
        // MIDlet time to finish ending.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitField("loopState", Integer.valueOf(-1), 5000);
        GameHarness.sleep(500);

        // the same emulator (and its record store) starts the MIDlet again in a fresh class loader
        Field common = Common.class.getDeclaredField("instance");
        // Common keeps its instance in a private static, read here by reflection.
        common.setAccessible(true);
        ((Common) common.get(null)).initMIDlet(true);
        // The new MIDlet has its own GameCanvas class, so both harness references are replaced
        // before any read; bootToMainMenu then skips its launch, since midlet is set.
        GameHarness.midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        GameHarness.game = GameHarness.midlet.midlet.getClass().getClassLoader().loadClass("GameCanvas");
        GameHarness.bootToMainMenu(false);

        GameHarness.choose(97);
        GameHarness.finishLoading();
        GameHarness.waitState(14, 10000);
        assertEquals(6, intField("currentLevel"));
        assertEquals(1, intField("currentStage"));
        // Bytes 3 to 320 must match, because copyOfRange excludes index 321.
        assertArrayEquals("chapter, level, spells, health, energy", Arrays.copyOfRange(saved, 3, 321),
                Arrays.copyOfRange(save(), 3, 321));
    }

    @Test
    public void cChapterSelectStartsOpenLevelsOnlyAndAWinLeadsOnFromTheChosenLevel() {
        quitToMenu();
        GameHarness.choose(284);
        GameHarness.waitState(7, 5000);
        // Entry 284 opened chapter select (state 7); choosing the locked entry 268 must leave it
        // there, with no action queued after 40 frames.
        GameHarness.choose(268);
        GameHarness.waitFrames(40);
        assertEquals("chapter 2 is locked", 7, intField("gameState"));
        assertEquals(0, intField("actionCode"));

        GameHarness.choose(261);
        // DOWN picks the chapter's second level, 9.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.finishLoading();
        GameHarness.waitState(14, 10000);
        assertEquals("chapter 0, second level", 9, intField("currentLevel"));
        // These keys are pressed before winByCheat, which needs cheats open.
        int[] keys = {GameHarness.POUND, '1', '3', '7', '9'};
        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(keys[i]);
        }
        winByCheat();
        assertEquals("then chapter 1's first level", 6, intField("currentLevel"));

        quitToMenu();
        GameHarness.choose(284);
        GameHarness.waitState(7, 5000);
        GameHarness.choose(261);
        // SELECT alone starts the chapter's first level, whose intro (state 20) RIGHT_SOFT skips.
        GameHarness.press(GameHarness.SELECT);
        GameHarness.finishLoading();
        GameHarness.waitState(20, 5000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(14, 5000);
        winByCheat();
        assertEquals("chapter 0's first level leads to its second", 9, intField("currentLevel"));
        assertEquals("and Continue resumes there", 1, save()[5]);
    }

    @Test
    public void dWinningTheLastLevelShowsTheCreditsAndOpensEverything() {
        // Keys 7 and # are pressed in play before quitting.
        GameHarness.press('7');
        GameHarness.press(GameHarness.POUND);
        quitToMenu();
        GameHarness.choose(284);
        GameHarness.waitState(7, 5000);
        GameHarness.choose(278);
        GameHarness.finishLoading();
        GameHarness.waitState(20, 5000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(14, 5000);
        assertEquals(3, intField("currentLevel"));
        closeDialogue();
        // The last level's results may take 30 seconds; winning sets gameFinished and save byte 9.
        GameHarness.waitState(17, 30000);
        assertEquals(Boolean.TRUE, GameHarness.field("gameFinished"));
        assertEquals("every chapter stays open", 1, save()[9]);

        // LEFT_SOFT leads from the results to the credits (state 15); a second one moves
        // creditsStep to 1.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(15, 15000);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals("the post-game text", 1, intField("creditsStep"));
        assertEquals("Hard is open", Boolean.TRUE, GameHarness.field("hardUnlocked"));
    }

    /** In play with cheats open: cheat 9 wins the level (after its outro, if any); the results' left soft key loads
     * the next level. */
    private static void winByCheat() {
        GameHarness.press('9');
        GameHarness.press(GameHarness.POUND);
        GameHarness.waitState(17, 15000);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.finishLoading();
        GameHarness.waitState(14, 10000);
    }

    /** Waits for the level script's dialogue to open and closes it with 5. */
    private static void closeDialogue() {
        // Unlike GameHarness.closeDialogue, this presses 5 once after ten frames and does not wait
        // for the box to close.
        for (long end = System.currentTimeMillis() + 10000; GameHarness.field("dialog") == null; GameHarness.sleep(50)) {
            assertTrue("no dialogue", System.currentTimeMillis() < end);
        }
        GameHarness.waitFrames(10);
        GameHarness.press(GameHarness.KEY_5);
    }

    /** Pause menu, quit to the main menu, yes. */
    private static void quitToMenu() {
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(11, 5000);
        GameHarness.choose(60);
        GameHarness.waitField("dialogVisible", Boolean.TRUE, 5000);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitState(6, 15000);
    }

    private static byte[] save() {
        // Read again on each call, so it follows the statics of a restarted MIDlet.
        return (byte[]) GameHarness.field("dataBlob");
    }

    private static int intField(String name) {
        return ((Integer) GameHarness.field(name)).intValue();
    }
}
