/*
 * Drives the hero through level 1 with raw key events and checks GameCanvas statics and the hero's
 * own fields. The tests run in name order and each starts where the last one left the hero, so
 * changing one walk shifts the positions every later test expects. walk holds a key until a pixel
 * limit or a stall, and the px helpers shift out the low 8 bits of stored coordinates to get
 * pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing level 1 (state 14) with keys: the level script's question answered no, moving, auto-targeting,
 * the spell against the Guard, talking, taking the chest and opening the door. Each test goes on from where the
 * hero stands after the previous one (world pixels: hero at (60,120), character 2 at (170,120), chest 3 at
 * (60,220), Guard 4 at (180,250), door 5 at (120,45); walls round the 240x300 map).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static Object hero;

    @BeforeClass
    public static void startLevelOne() {
        GameHarness.bootToMainMenu(false);
        GameHarness.startNewGame();
        hero = GameHarness.field("player");
        // This wait has no timeout, so a dialogue that never opens stalls the setup.
        while (GameHarness.field("dialog") == null) {
            GameHarness.sleep(20);
        }
        // After ten frames, 5 closes the box and the script's question follows as state 16.
        GameHarness.waitFrames(10);
        GameHarness.press(GameHarness.KEY_5);
        GameHarness.waitState(16, 10000);
    }

    @Test
    public void aAnsweringNoStopsTheLevelScript() {
        // DOWN moves the answer to no (menuChoice 0) before SELECT.
        GameHarness.press(GameHarness.DOWN);
        assertEquals("no", Integer.valueOf(0), GameHarness.field("menuChoice"));
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitState(14, 5000);
        // The script has ended once its first action slot is cleared.
        for (long end = System.currentTimeMillis() + 5000; ((Object[]) GameHarness.field("actionTable"))[0] != null;
                GameHarness.sleep(20)) {
            assertTrue("the script ends", System.currentTimeMillis() < end);
        }
        assertNull("no exit sequence", GameHarness.field("activeActor"));
        assertEquals(14, ((Integer) GameHarness.field("gameState")).intValue());
    }

    @Test
    public void bMovesInEightDirectionsStopsAtWallsAndTheLockedDoorWhileTheCameraFollows() {
        // Each row is key, expected facing, and the signs of the x and y steps; right, left, up
        // and down give facings 0, 4, 2 and 6, and the diagonals give 1, 5, 3 and 7.
        int[][] moves = { // key, facing, sign of the x and y steps (y grows downwards)
            {'6', 0, 1, 0}, {'4', 4, -1, 0}, {'2', 2, 0, -1}, {'8', 6, 0, 1}, {'3', 1, 1, -1}, {'7', 5, -1, 1},
            {'1', 3, -1, -1}, {'9', 7, 1, 1}, {GameHarness.RIGHT, 0, 1, 0}, {GameHarness.LEFT, 4, -1, 0},
            {GameHarness.UP, 2, 0, -1}, {GameHarness.DOWN, 6, 0, 1}};
        for (int i = 0; i < moves.length; i++) {
            int x = px("posX"), y = px("posY");
            // The key is held for four frames, then three more pass after release, before the
            // position is compared.
            GameHarness.midlet.getDisplayAccess().keyPressed(moves[i][0]);
            GameHarness.waitFrames(4);
            GameHarness.midlet.getDisplayAccess().keyReleased(moves[i][0]);
            GameHarness.waitFrames(3);
            String key = "key " + moves[i][0];
            assertEquals(key, moves[i][1], heroInt("facing"));
            assertEquals(key, moves[i][2], Integer.signum(px("posX") - x));
            assertEquals(key, moves[i][3], Integer.signum(px("posY") - y));
        }

        int cameraX = ((Integer) GameHarness.field("cameraHomeX")).intValue();
        walk(GameHarness.RIGHT, "posX", 300);
        // The hero's right edge (posX + 8) must stop in 220..224: a posX of 214 passes, 217 fails.
        assertTrue("stopped by the right wall (tiles from x 225)", px("posX") + 8 < 225 && px("posX") + 8 >= 220);
        GameHarness.waitField("cameraHomeX", Integer.valueOf(240 - 176), 5000);
        assertTrue(cameraX < 240 - 176);

        walk(GameHarness.LEFT, "posX", 120);
        walk(GameHarness.UP, "posY", 0);
        // Walking up from x 120 must stop with y in 46..50, below the locked door.
        assertTrue("stopped below the locked door (y 15..45)", px("posY") > 45 && px("posY") <= 50);
    }

    @Test
    public void cTargetsTheNearestSpriteInFrontAndShowsItsAction() {
        Object door = GameHarness.get(hero, "target");
        assertEquals("facing up: the door", 5, intOf(door, "uniqueId"));
        waitAction(212);

        // One RIGHT press only turns the hero, and the character becomes the target.
        GameHarness.press(GameHarness.RIGHT);
        Object character = GameHarness.get(hero, "target");
        assertEquals("facing right: the character; the door is behind", 2, intOf(character, "uniqueId"));
        waitAction(209);
        // Colour 0xD04000 is searched for in the 110x15 box at (28,205).
        assertTrue("its name in the bottom bar (text style 4)", GameHarness.screenShows(0xD04000, 28, 205, 110, 15));
    }

    @Test
    public void dTheSpellHurtsTheApproachingGuardThatHurtsTheHeroUntilItFalls() {
        Object guard = ((Object[]) GameHarness.field("actors"))[3];
        assertEquals(21, intOf(guard, "type"));
        // The hero waits at about (180,170), above the Guard standing at y 250.
        walk(GameHarness.RIGHT, "posX", 180);
        walk(GameHarness.DOWN, "posY", 170);
        int guardY = px(guard, "posY");
        // The Guard's arrival shows as the hero dropping below 1000 health.
        for (long end = System.currentTimeMillis() + 15000; heroInt("health") == 1000; GameHarness.sleep(20)) {
            assertTrue("the Guard reaches the hero", System.currentTimeMillis() < end);
        }
        assertTrue("it came closer", px(guard, "posY") < guardY);

        // Each 5 press lasts six frames; pressing repeats until bit 0x8000 of the Guard's flags is
        // set.
        for (long end = System.currentTimeMillis() + 15000; (intOf(guard, "flags") & 0x8000) == 0;) {
            assertTrue("the Guard falls", System.currentTimeMillis() < end);
            GameHarness.press(GameHarness.KEY_5);
        }
        assertTrue(intOf(guard, "health") <= 0);
        assertTrue(heroInt("health") > 0 && heroInt("health") < 1000);
    }

    @Test
    public void eTalksTakesTheChestAndOpensTheDoor() {
        Object[] actors = (Object[]) GameHarness.field("actors");
        GameHarness.press(GameHarness.UP);
        assertEquals(actors[1], GameHarness.get(hero, "target"));
        GameHarness.press(GameHarness.KEY_5);
        Object bubble = GameHarness.get(actors[1], "overlay");
        // The talk bubble must show line params[10] of the character or the next one.
        int first = ((int[]) GameHarness.get(actors[1], "params"))[10];
        int line = intOf(bubble, "index");
        assertTrue("one of its two lines: " + line, line == first || line == first + 1);

        walk(GameHarness.LEFT, "posX", 62);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(actors[2], GameHarness.get(hero, "target"));
        int health = heroInt("health");
        GameHarness.press(GameHarness.KEY_5);
        for (long end = System.currentTimeMillis() + 5000; (intOf(actors[2], "flags") & 0x8000) == 0;
                GameHarness.sleep(20)) {
            assertTrue("the chest is taken", System.currentTimeMillis() < end);
        }
        assertEquals("item 2 counted", 1, ((byte[]) GameHarness.get(hero, "statusBytes"))[2]);
        // Taking the chest adds 300 health, capped at 1000: 640 becomes 940, and 800 becomes 1000.
        assertEquals("item 2: +300 health", Math.min(health + 300, 1000), heroInt("health"));

        walk(GameHarness.RIGHT, "posX", 115);
        walk(GameHarness.UP, "posY", 0);
        assertEquals(actors[4], GameHarness.get(hero, "target"));
        // Back at x 115 and facing up, 5 sets the door's action to 8.
        GameHarness.press(GameHarness.KEY_5);
        assertEquals("the door opens", 8, intOf(actors[4], "action"));
        walk(GameHarness.UP, "posY", 0);
        assertTrue("through the open door", px("posY") < 30);
    }

    /** Holds a key until the hero's coordinate (px) reaches the limit or he stops moving. */
    private static void walk(int key, String axis, int limit) {
        // dir is the sign of the distance, so (limit - px) * dir stays positive until the limit is
        // reached from either side: from x 60 toward 300, dir is 1 and the product starts at 240.
        int dir = Integer.signum(limit - px(axis));
        GameHarness.midlet.getDisplayAccess().keyPressed(key);
        int last = px(axis), frame = frame();
        long end = System.currentTimeMillis() + 20000;
        // The loop also ends once eight frames pass with no pixel change, as at a wall, or after
        // 20 seconds; each change restarts the count.
        while ((limit - px(axis)) * dir > 0 && frame() < frame + 8 && System.currentTimeMillis() < end) {
            if (px(axis) != last) {
                last = px(axis);
                frame = frame();
            }
            GameHarness.sleep(5);
        }
        GameHarness.midlet.getDisplayAccess().keyReleased(key);
        GameHarness.waitFrames(3);
    }

    private static void waitAction(int unitId) {
        // Two frames let the action and its icon update before the comparison.
        GameHarness.waitFrames(2);
        assertEquals("offered action", unitId, intOf(GameHarness.get(hero, "actionUnit"), "id"));
        assertEquals("its soft-key icon is drawn", Integer.valueOf(unitId), GameHarness.field("iconUnitId"));
    }

    private static int frame() {
        return ((Integer) GameHarness.field("frameCounter")).intValue();
    }

    private static int px(String axis) {
        return px(hero, axis);
    }

    private static int px(Object sprite, String axis) {
        return intOf(sprite, axis) >> 8;
    }

    private static int heroInt(String name) {
        return intOf(hero, name);
    }

    private static int intOf(Object obj, String name) {
        return ((Integer) GameHarness.get(obj, name)).intValue();
    }
}
