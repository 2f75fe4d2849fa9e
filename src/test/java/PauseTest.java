/*
 * Exercises the pause menu, dying and spell equipment on games started with sound off, reading
 * GameCanvas statics and object fields by reflection. Name order matters: a to c share one level-1
 * game, d quits it with progress saved, and e and f each call startNewGame, whose loop answers the
 * overwrite question that saved progress raises.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu in level 1 (MIDlet pause, its entries, restart, back to the main menu), dying (retry, main menu)
 * and the spell equipment of level 2 (level 9). The tests run in order: a to d on one game of level 1 (d ends in the
 * main menu), e and f each start a new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void startLevelOne() {
        GameHarness.bootToMainMenu(false);
        GameHarness.startNewGame();
    }

    @Test
    public void aMidletPausedInPlayComesBackInThePauseMenu() throws Exception {
        // The canvas comes from the MIDlet class's public static game field; hiding it before
        // pauseApp, and showing it after startApp, mirrors a suspend and resume.
        Object canvas = GameHarness.midlet.midlet.getClass().getField("game").get(null);
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        GameHarness.midlet.pauseApp();
        assertEquals(Boolean.TRUE, GameHarness.field("isSuspended"));
        GameHarness.midlet.startApp();
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        // Resuming lands in the pause menu (state 11), not back in play.
        GameHarness.waitState(11, 5000);
        assertEquals("the cursor starts on resume", 98, GameHarness.menuEntry());
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitState(14, 5000);
    }

    @Test
    public void bOptionsHelpAndRefusedQuestionsReturnToThePauseMenu() {
        // Kept so the end of the test can show that no refused question replaced the player.
        Object hero = GameHarness.field("player");
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(11, 5000);
        GameHarness.choose(69);
        GameHarness.waitState(8, 5000);
        assertEquals("sound and music only", 2, intField("listLength"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(11, 5000);
        GameHarness.choose(70);
        GameHarness.waitState(19, 5000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(11, 5000);
        assertEquals("the cursor stays", 70, GameHarness.menuEntry());

        // Each pair is a pause-menu entry and the dialogue id it must raise; SELECT alone gives
        // the default answer, which must leave the game paused.
        int[][] questions = {{74, 39}, {99, 364}, {60, 100}};
        for (int i = 0; i < questions.length; i++) {
            GameHarness.choose(questions[i][0]);
            GameHarness.waitField("dialogVisible", Boolean.TRUE, 5000);
            assertEquals(questions[i][1], intField("dialogId"));
            GameHarness.press(GameHarness.SELECT);
            GameHarness.waitField("dialogVisible", Boolean.FALSE, 5000);
            GameHarness.waitFrames(3);
            assertEquals("no: still paused", 11, intField("gameState"));
        }
        assertSame(hero, GameHarness.field("player"));
    }

    @Test
    public void cRestartYesStartsTheLevelAgain() {
        GameHarness.choose(98);
        GameHarness.waitState(14, 5000);
        GameHarness.closeDialogue();
        GameHarness.waitState(16, 10000);
        // DOWN changes the question's answer before SELECT, and play resumes.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitState(14, 5000);
        // Holding RIGHT for half a second moves the hero past his start x of 60.
        GameHarness.hold(GameHarness.RIGHT, 500);
        Object hero = GameHarness.field("player");
        assertTrue(px(hero, "posX") > 60);

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(11, 5000);
        GameHarness.choose(99);
        GameHarness.waitField("dialogVisible", Boolean.TRUE, 5000);
        // In this question SELECT alone refuses (test b), so DOWN first chooses yes.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitState(14, 5000);
        hero = GameHarness.field("player");
        assertEquals("back at the start", 60, px(hero, "posX"));
        // The restarted level's script must open its dialogue again within ten seconds.
        for (long end = System.currentTimeMillis() + 10000; GameHarness.field("dialog") == null; GameHarness.sleep(50)) {
            assertTrue("the level script starts again", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void dQuitToTheMainMenu() {
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(11, 5000);
        GameHarness.choose(60);
        GameHarness.waitField("dialogVisible", Boolean.TRUE, 5000);
        // DOWN picks yes; the main menu may take 15 seconds to return.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitState(6, 15000);
        GameHarness.choose(62);
        GameHarness.waitField("dialogVisible", Boolean.TRUE, 5000);
        assertEquals("new game with progress asks to overwrite it", 42, intField("dialogId"));
        // SELECT alone refuses to overwrite, so the game stays in the main menu with its progress
        // kept.
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitField("dialogVisible", Boolean.FALSE, 5000);
        assertEquals(6, intField("gameState"));
    }

    @Test
    public void eDyingOffersRetryAndTheMainMenu() {
        GameHarness.startNewGame();
        int deaths = intField("deathCount");
        meetTheGuard();
        assertEquals(deaths + 1, intField("deathCount"));
        // LEFT_SOFT retries: the hero is back with full health of 1000 at start y 120.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(14, 10000);
        Object hero = GameHarness.field("player");
        assertEquals(1000, ((Integer) GameHarness.get(hero, "health")).intValue());
        assertEquals(120, px(hero, "posY"));

        meetTheGuard();
        // After the second death, RIGHT_SOFT leaves for the main menu instead.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(6, 15000);
    }

    @Test
    public void fSpellsAreEquippedInThePauseMenuFromLevelTwo() {
        GameHarness.startNewGame();
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(11, 5000);
        // The pause cursor starts on resume, so UP would reach the spells entry; landing on 74
        // instead shows that entry is skipped in level 1.
        GameHarness.press(GameHarness.UP);
        assertEquals("level 1: spells is greyed out", 74, GameHarness.menuEntry());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(14, 5000);
        GameHarness.winLevelOne();
        assertEquals(9, intField("currentLevel"));

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(11, 5000);
        // Entry 438 opens the spell slots; DOWN then SELECT opens slot 2's list.
        GameHarness.choose(438);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SELECT);
        assertEquals("slot 2's spell list", 1, intField("itemListOpen"));
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        // After three DOWNs, LEFT_SOFT opens the details of the spell under the cursor.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(1, intField("detailOpen"));
        assertEquals("Freeze: Slow one enemy down.", GameHarness.field("itemTitle") + ": " + GameHarness.field("itemText"));
        GameHarness.press(GameHarness.DOWN);
        assertEquals("the text fits: no scrolling", 0, intField("itemTextScroll"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // RIGHT_SOFT closes the details and SELECT equips that spell: unit 203 at index 1 of
        // equippedUnits, with icon animation 50.
        GameHarness.press(GameHarness.SELECT);
        Object spell = ((Object[]) GameHarness.field("equippedUnits"))[1];
        assertEquals(203, ((Integer) GameHarness.get(spell, "id")).intValue());
        assertEquals("its icon in slot 2", 50,
                ((Integer) GameHarness.get(((Object[]) GameHarness.field("buttons2"))[1], "anim")).intValue());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(14, 5000);
    }

    /** Answers the level script's question no, walks down right to the Guard and waits until he has killed the hero. */
    private static void meetTheGuard() {
        GameHarness.closeDialogue();
        GameHarness.waitState(16, 10000);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitState(14, 5000);
        // Key 9 stays held until the death state 18 appears, for up to a minute, and is released
        // only then.
        GameHarness.midlet.getDisplayAccess().keyPressed('9');
        GameHarness.waitState(18, 60000);
        GameHarness.midlet.getDisplayAccess().keyReleased('9');
        GameHarness.waitFrames(3);
    }

    private static int px(Object sprite, String axis) {
        // Drops the low 8 bits of the stored coordinate: 15360 reads as pixel 60.
        return ((Integer) GameHarness.get(sprite, axis)).intValue() >> 8;
    }

    private static int intField(String name) {
        return ((Integer) GameHarness.field(name)).intValue();
    }
}
