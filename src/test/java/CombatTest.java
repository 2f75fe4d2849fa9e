import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A fight on level 9: charged and plain casts of the equipped spell cost energy and hurt the enemy. */
public class CombatTest {
    @BeforeClass
    public static void boot() {
        GameHarness.bootToMainMenu(false);
        GameHarness.startNewGame();
    }

    @Test
    public void spellsCostEnergyAndHurtTheEnemyUntilEnergyRunsShort() {
        GameHarness.winLevelOne();
        GameHarness.closeDialogue();
        Object hero = GameHarness.field("player");
        Object enemy = enemy();
        int cost = ((int[]) GameHarness.get(((Object[]) GameHarness.field("entities"))[0], "params"))[6];
        int energy = intOf(hero, "energy");
        assertEquals(400, intOf(enemy, "health"));

        GameHarness.press(GameHarness.RIGHT); // face the enemy
        GameHarness.midlet.getDisplayAccess().keyPressed(GameHarness.KEY_5);
        GameHarness.waitFrames(20); // charged in 10
        GameHarness.midlet.getDisplayAccess().keyReleased(GameHarness.KEY_5);
        assertEquals("a cast costs the spell's energy (energy comes back 90 at a time)", cost,
                energy - waitBelow(hero, "energy", energy), 90);
        assertEquals("a charged shot hurts twice", 200, waitBelow(enemy, "health", 400));

        GameHarness.press(GameHarness.KEY_5);
        assertEquals(100, waitBelow(enemy, "health", 200));
        assertTrue(intOf(hero, "energy") < cost);
        GameHarness.press(GameHarness.KEY_5);
        Object popup = GameHarness.get(hero, "shieldEffect");
        assertEquals("text 227", "Not enough energy!", GameHarness.get(popup, "text"));
        GameHarness.waitFrames(20);
        assertEquals("no shot", 1, intOf(hero, "action"));
        assertEquals(100, intOf(enemy, "health"));
    }

    /** Waits for the field to drop below value; returns the value it dropped to. */
    private static int waitBelow(Object obj, String name, int value) {
        for (long end = System.currentTimeMillis() + 5000; intOf(obj, name) >= value; GameHarness.sleep(5)) {
            assertTrue(name + " stays " + value, System.currentTimeMillis() < end);
        }
        return intOf(obj, name);
    }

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
