/*
 * Runs three checks in name order on one game booted with sound on: a help page's wrapped and
 * centred lines, the credits' line breaks and page count, and play on level 1 with map size, wall
 * collision, walk animation and scrolling. Tests a and b end back in state 6, so each following
 * test starts from the same menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bitmap font through the screens that wrap, measure and anchor text; the tile map, camera and animations in
 *  play (BitmapFont, Button). Sound is on: its calls must not disturb the game on a machine without audio. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineTest {
    /**
     * Expected RGB of the map's floor and wall tiles, compared with the alpha byte masked off.
     */
    static final int FLOOR = 0x506070, WALL = 0x283038;

    @BeforeClass
    public static void boot() {
        GameHarness.bootToMainMenu(true);
    }

    @Test
    public void aHelpTextBreaksAtSpacesAndIsDrawnCentredLineByLine() {
        GameHarness.choose(70);
        GameHarness.waitState(19, 5000);
        GameHarness.press(GameHarness.RIGHT);
        String text = (String) GameHarness.field("bodyText");
        short[] lines = (short[]) GameHarness.field("textShape");
        // textShape holds the line count at index 0, then each line's end index and width in px;
        // the last end must equal the text length.
        assertEquals(4, lines[0]);
        assertEquals(text.length(), lines[2 * lines[0] - 1]);
        int[] px = screenshot();
        // Lines are 11 px high and the block is centred vertically: for 4 lines top = (220 - 44) /
        // 2 = 88.
        int top = (220 - 11 * lines[0]) / 2;
        for (int k = 0; k < lines[0]; k++) {
            int end = lines[1 + 2 * k], width = lines[2 + 2 * k];
            assertTrue("line " + k + " fits", width <= 156);
            assertTrue("line " + k + " breaks at a space", k == lines[0] - 1 || text.charAt(end - 1) == ' ');
            int left = 176, right = -1;
            for (int y = top + 11 * k; y < top + 11 * (k + 1); y++) {
                for (int x = 0; x < 176; x++) {
                    if ((px[y * 176 + x] & 0xFFFFFF) != 0) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
            }
            // Ink is narrower than the measured width, but by less than 5 px of glyph spacing.
            assertTrue("line " + k + " ink " + left + ".." + right + " within its measured width " + width,
                    right - left < width && right - left > width - 5);
            // A centred line has left + right + 1 close to 176, e.g. ink 40..135; 4 px of slack
            // allows for odd widths.
            assertTrue("line " + k + " centred: " + left + ".." + right, Math.abs(left + right + 1 - 176) <= 4);
        }
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(6, 5000);
    }

    @Test
    public void bCreditsPagerBreaksAtEveryNewline() {
        GameHarness.choose(72);
        GameHarness.waitState(15, 5000);
        GameHarness.sleep(300);
        String text = (String) GameHarness.field("bodyText");
        short[] lines = (short[]) GameHarness.field("creditsLines");
        int k = 0;
        // For each newline, skips to the first line ending after it and expects that line to end
        // just past it, so no line runs across a newline.
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            while (lines[1 + 2 * k] <= i) {
                k++;
            }
            assertEquals("a line ends at the newline at " + i, i + 1, lines[1 + 2 * k]);
        }
        // Eleven lines per page, rounded up: 23 lines give 3 pages.
        assertEquals(lines[0] / 11 + (lines[0] % 11 > 0 ? 1 : 0), ((Integer) GameHarness.field("pageCount")).intValue());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(6, 5000);
    }

    @Test
    public void cPlayScrollsTheMapWithTheCameraAndItsWallsStopTheHero() {
        GameHarness.choose(62);
        GameHarness.waitState(22, 5000);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.finishLoading();
        GameHarness.waitState(20, 5000);
        int[] px = screenshot();
        int right = -1, bottom = -1;
        // Searches the bottom-right 56 x 20 px corner for the white pixels of the Skip label.
        for (int y = 200; y < 220; y++) {
            for (int x = 120; x < 176; x++) {
                if ((px[y * 176 + x] & 0xFFFFFF) == 0xFFFFFF) {
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        assertTrue("Skip is anchored bottom right: " + right + "," + bottom, right >= 172 && right <= 175 && bottom >= 215);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(14, 5000);
        int[] map = (int[]) GameHarness.field("mapCells");
        // 16 x 20 cells of 15 px give 240 x 300 px, the cell size tile collision divides by.
        assertEquals("cells and pixels of the map", "16x20 240x300", map[0] + "x" + map[1] + " " + map[2] + "x" + map[3]);
        assertEquals("level music requested", 4, field("currentMusic"));
        // Waits for the level's dialog and answers it, so the game returns to state 14 and takes
        // movement keys.
        while (GameHarness.field("dialog") == null) {
            GameHarness.sleep(20);
        }
        GameHarness.waitFrames(10);
        GameHarness.press(GameHarness.KEY_5);
        GameHarness.waitState(16, 10000);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitState(14, 5000);

        Object hero = GameHarness.field("player");
        GameHarness.hold(GameHarness.LEFT, 2000);
        int x = ((Integer) GameHarness.get(hero, "posX")).intValue() >> 8;
        // Column 0 covers x 0..14, so a position past 15 means the hero halted at the wall instead
        // of entering it.
        assertTrue("the wall in column 0 (x < 15) stops the hero at " + x, x > 15 && x <= 30);
        GameHarness.midlet.getDisplayAccess().keyPressed(GameHarness.RIGHT);
        Object walk = GameHarness.get(hero, "animator");
        int steps = 0;
        // Holds RIGHT until the camera reaches 240 - 176 = 64, the map's right edge, counting each
        // change of the animator's step; 500 polls of 20 ms cap it at about 10 s.
        for (int i = 0, last = -1; i < 500 && field("cameraHomeX") < 240 - 176; i++) {
            int step = ((Integer) GameHarness.get(walk, "step")).intValue();
            steps += step != last ? 1 : 0;
            last = step;
            GameHarness.sleep(20);
        }
        GameHarness.midlet.getDisplayAccess().keyReleased(GameHarness.RIGHT);
        GameHarness.waitFrames(3);
        assertTrue("the walk animation advanced " + steps + " steps", steps > 8);
        assertEquals("the map scrolls with the camera", 64, getStatic("Button", "scrollX", 0));
        assertEquals(field("cameraHomeY"), getStatic("Button", "scrollY", 0));
        px = screenshot();
        assertEquals(FLOOR, px[100 * 176 + 160] & 0xFFFFFF);
        // Column 15 starts at world x 225; scrolled by 64 it lands at screen x 161, while x 160 is
        // still floor.
        assertEquals("column 15 starts at 225 - 64", WALL, px[100 * 176 + 161] & 0xFFFFFF);
        assertEquals(WALL, px[100 * 176 + 175] & 0xFFFFFF);
    }

    static int field(String name) {
        return ((Integer) GameHarness.field(name)).intValue();
    }

    static int getStatic(String cls, String name, int i) {
        try {
            // The game's classes come from the loader of GameHarness.game, so Button is looked up
            // there; f.get(null) reads the static array.
            Field f = GameHarness.game.getClassLoader().loadClass(cls).getDeclaredField(name);
            f.setAccessible(true);
            return ((int[]) f.get(null))[i];
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Paints one frame of the running game into an image (the loop paints each frame once: retry until ours did). */
    static int[] screenshot() {
        Image img = Image.createImage(176, 220);
        // Paints until frameCounter moves, up to 100 tries 5 ms apart; pixels come back row-major,
        // so (x, y) is at y * 176 + x.
        for (int i = 0; i < 100; i++) {
            int frame = field("frameCounter");
            GameHarness.midlet.getDisplayAccess().paint(img.getGraphics());
            if (field("frameCounter") != frame) {
                break;
            }
            GameHarness.sleep(5);
        }
        int[] px = new int[176 * 220];
        img.getRGB(px, 0, 176, 0, 0, 176, 220);
        return px;
    }
}
