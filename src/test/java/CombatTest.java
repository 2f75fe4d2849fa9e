/*
 * Drives a fight after level 1 is won: it equips a second spell through the pause menu, reads the
 * hero, the first type-8 actor and the equipped units by reflection, then casts plain and charged
 * shots and checks energy, enemy health and the refusal text. Enemy health chains from 400 to 250
 * after Freeze, then to 50 after a charged shot of the first spell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A fight on level 9 with two equipped spells: '*' switches between them, plain and charged casts cost energy and
 * hurt the enemy until energy runs short.
 */
public class CombatTest {
    @BeforeClass
    public static void boot() {
        GameHarness.bootToMainMenu(false);
        GameHarness.startNewGame();
    }

    @Test
    public void starSwitchesSpellsAndCastsCostEnergyAndHurtTheEnemyUntilEnergyRunsShort() {
        GameHarness.winLevelOne();
        GameHarness.closeDialogue();
        GameHarness.press(GameHarness.LEFT_SOFT); // pause, Spells, slot 2: Freeze
        GameHarness.waitState(11, 5000);
        GameHarness.choose(438);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SELECT);
        // Three DOWN presses move to the entry that the SELECT below equips; changing the count
        // picks a different spell.
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.SELECT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(14, 5000);
        Object hero = GameHarness.field("player");
        Object enemy = enemy();
        Object[] spells = (Object[]) GameHarness.field("equippedUnits");
        assertEquals(400, intOf(enemy, "health"));

        GameHarness.press(GameHarness.RIGHT); // face the enemy
        assertSame("the first spell is current", spells[0], GameHarness.get(hero, "actionUnit"));
        GameHarness.press(GameHarness.STAR);
        assertSame("* makes the second current", spells[1], GameHarness.get(hero, "actionUnit"));
        assertSame("the first beside it", spells[0], GameHarness.get(hero, "nextUnit"));
        int energy = intOf(hero, "energy");
        GameHarness.press(GameHarness.KEY_5);
        // Both ints widen to double, so this is the overload with a tolerance of 90, which absorbs
        // energy regained between the read and the drop.
        assertEquals("its cost (energy comes back 90 at a time)", cost(spells[1]),
                energy - waitBelow(hero, "energy", energy), 90);
        assertEquals("its shot: Freeze hurts 150", 250, waitBelow(enemy, "health", 400));
        GameHarness.press(GameHarness.STAR);
        assertSame("* again brings the first back", spells[0], GameHarness.get(hero, "actionUnit"));

        energy = intOf(hero, "energy");
        // The key is pressed and released directly instead of through press, so it stays held for
        // 20 frames, longer than the charge needs.
        GameHarness.midlet.getDisplayAccess().keyPressed(GameHarness.KEY_5);
        GameHarness.waitFrames(20); // charged in 10
        GameHarness.midlet.getDisplayAccess().keyReleased(GameHarness.KEY_5);
        assertEquals(cost(spells[0]), energy - waitBelow(hero, "energy", energy), 90);
        // 250 - 50 = 200, twice a plain hit of 100 from the first spell.
        assertEquals("a charged shot hurts twice", 50, waitBelow(enemy, "health", 250));
        // Energy is now below the first spell's cost, so the next cast must be refused.
        assertTrue(intOf(hero, "energy") < cost(spells[0]));
        GameHarness.press(GameHarness.KEY_5);
        Object popup = GameHarness.get(hero, "floatingLabel");
        assertEquals("text 227", "Not enough energy!", GameHarness.get(popup, "text"));
        GameHarness.waitFrames(20);
        assertEquals("no shot", 1, intOf(hero, "action"));
        assertEquals(50, intOf(enemy, "health"));
    }

    private static int cost(Object spell) {
        return ((int[]) GameHarness.get(spell, "params"))[6];
    }

    /** Waits for the field to drop below value; returns the value it dropped to. */
    private static int waitBelow(Object obj, String name, int value) {
        // Polls every 5 ms and fails after 5 s; the field is read again on return, so the result
        // can be lower than the first reading under value.
        for (long end = System.currentTimeMillis() + 5000; intOf(obj, name) >= value; GameHarness.sleep(5)) {
            assertTrue(name + " stays " + value, System.currentTimeMillis() < end);
        }
        return intOf(obj, name);
    }

    /**
     * Scans every actor slot and returns the first with type 8, the level's enemy.
     */
    private static Object enemy() {
        Object[] actors = (Object[]) GameHarness.field("actors");
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && intOf(actors[i], "type") == 8) {
                return actors[i];
            }
        }
        throw new AssertionError("no enemy on level 9");
    }

    private static int intOf(Object obj, String name) {
        return ((Integer) GameHarness.get(obj, name)).intValue();
    }
}
