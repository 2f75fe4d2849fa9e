import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Boots the real GloftHARR in MicroEmulator's Headless launcher inside the test JVM and drives it with keys.
 * The MIDlet's classes are loaded by MicroEmulator's MIDlet class loader (which also serves the MIDlet's
 * resources), so the game's static state is read by reflection through that loader.
 */
final class GameHarness {
    /** Key codes of MicroEmulator's default device. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_5 = '5', STAR = '*', POUND = '#';

    static MIDletAccess midlet;
    static Class game;

    /** Starts the MIDlet once per JVM (in-memory record store) and waits for the main menu. */
    static void bootToMainMenu(boolean soundOn) {
        // Headless.main runs only once per JVM. Later calls from other test classes, or after
        // ProgressTest swaps in a restarted MIDlet, only wait again for the menu.
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "GloftHARR", "--propertiesjad", "GloftHARR.jad"});
            midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
            try {
                // GameCanvas must come from the MIDlet's own class loader. The same name loaded by
                // the test's loader would be a separate class with its own static fields.
                game = midlet.midlet.getClass().getClassLoader().loadClass("GameCanvas");
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        waitState(3, 40000);
        waitField("dialogVisible", Boolean.TRUE, 5000);
        // SELECT alone takes the first answer and turns sound and music on (see MenuTest). DOWN
        // first takes the other answer.
        if (!soundOn) {
            press(DOWN);
        }
        press(SELECT);
        waitField("dialogVisible", Boolean.FALSE, 5000);
        if (soundOn) {
            // With sound on, the screen is left with 5 only after music 0 has started.
            waitField("currentMusic", Integer.valueOf(0), 5000);
        }
        press(KEY_5);
        waitState(6, 10000);
    }

    /**
     * From the main menu: new game (yes if asked to overwrite saved progress), easy, level 1 loads (5 at the end),
     * the intro is skipped; ends in play.
     */
    static void startNewGame() {
        choose(62);
        // A dialogue here is the overwrite question. SELECT alone refuses it and stays in the menu
        // (see PauseTest), so DOWN comes first to answer yes.
        for (long end = System.currentTimeMillis() + 5000; !field("gameState").equals(Integer.valueOf(22))
                && System.currentTimeMillis() < end; sleep(50)) {
            if (Boolean.TRUE.equals(field("dialogVisible"))) {
                press(DOWN);
                press(SELECT);
            }
        }
        waitState(22, 5000);
        // State 22 is the difficulty list. SELECT takes the entry under the cursor.
        press(SELECT);
        finishLoading();
        waitState(20, 5000);
        // RIGHT_SOFT leaves the intro (state 20) for play (state 14).
        press(RIGHT_SOFT);
        waitState(14, 5000);
    }

    /** In play on level 1: closes the script's dialogue, answers yes, and goes on from the results to level 9. */
    static void winLevelOne() {
        closeDialogue();
        waitState(16, 10000);
        // In state 16, SELECT alone answers yes and the level ends in the results (state 17).
        press(SELECT);
        waitState(17, 15000);
        press(LEFT_SOFT);
        finishLoading();
        waitState(14, 10000);
    }

    /** Waits for the loading screen (state 4) and through it, pressing 5 once the bar is full. */
    static void finishLoading() {
        waitState(4, 5000);
        // Running out of the 40 s is not reported here; the caller's next waitState fails instead.
        for (long end = System.currentTimeMillis() + 40000; field("gameState").equals(Integer.valueOf(4))
                && System.currentTimeMillis() < end; sleep(50)) {
            // 5 is pressed only once loadProgress has reached loadSteps. It is pressed again on
            // every pass until the state leaves 4.
            if (((Integer) field("loadProgress")).intValue() >= ((Integer) field("loadSteps")).intValue()) {
                press(KEY_5);
            }
        }
    }

    /** In play, waits for the level script's dialogue box and closes it with 5. */
    static void closeDialogue() {
        // One deadline covers both waiting for the dialogue and closing it.
        long end = System.currentTimeMillis() + 10000;
        while (field("dialog") == null && System.currentTimeMillis() < end) {
            sleep(50);
        }
        while (field("dialog") != null && System.currentTimeMillis() < end) {
            press(KEY_5);
        }
        // Fails both when the dialogue never opened and when it was still open at the deadline.
        if (field("dialog") != null || System.currentTimeMillis() >= end) {
            throw new AssertionError("no dialogue to close (gameState " + field("gameState") + ")");
        }
    }

    /** Moves the menu cursor down to the entry with this text id and selects it. */
    static void choose(int textId) {
        moveTo(textId);
        press(SELECT);
    }

    /** Moves the menu cursor down to the entry with this text id. */
    static void moveTo(int textId) {
        // Only DOWN is pressed, at most 20 times, so the entry has to be reachable downwards from
        // the current cursor.
        for (int i = 0; i < 20 && menuEntry() != textId; i++) {
            press(DOWN);
        }
        if (menuEntry() != textId) {
            throw new AssertionError("no menu entry " + textId);
        }
    }

    /** Text id of the menu entry under the cursor. */
    static int menuEntry() {
        // Only the low 28 bits of a list item are its text id; the top four bits are masked off.
        return ((int[]) field("listItems"))[((Integer) field("listCursor")).intValue()] & 0x0FFFFFFF;
    }

    /** Presses and releases a key, each held for a few frames of the game's loop (a stalled frame waits). */
    static void press(int keyCode) {
        midlet.getDisplayAccess().keyPressed(keyCode);
        // Waiting on frames rather than on time keeps the key held through a stalled frame.
        waitFrames(3);
        // A key that ends the MIDlet can leave no display access, so the release is skipped then.
        if (midlet.getDisplayAccess() != null) {
            midlet.getDisplayAccess().keyReleased(keyCode);
            waitFrames(3);
        }
    }

    static void hold(int keyCode, int millis) {
        midlet.getDisplayAccess().keyPressed(keyCode);
        sleep(millis);
        midlet.getDisplayAccess().keyReleased(keyCode);
        waitFrames(3);
    }

    static void waitFrames(int frames) {
        int end = ((Integer) field("frameCounter")).intValue() + frames;
        long timeout = System.currentTimeMillis() + 10000;
        // Stops without failing after 10 s, or once loopState turns negative and no more frames
        // come.
        while (((Integer) field("frameCounter")).intValue() < end && System.currentTimeMillis() < timeout
                && ((Integer) field("loopState")).intValue() >= 0) {
            sleep(10);
        }
    }

    static void waitState(int state, long timeout) {
        waitField("gameState", Integer.valueOf(state), timeout);
    }

    static void waitField(String name, Object value, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        // value must be the same boxed type as the field (Integer, not Long), or equals never
        // matches and this times out.
        while (!value.equals(field(name))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + field(name) + ", expected " + value
                        + " (gameState " + field("gameState") + ")");
            }
            sleep(50);
        }
    }

    /** Whether the emulator's screen holds a pixel of this colour (0xRRGGBB) inside the rectangle. */
    static boolean screenShows(int rgb, int x, int y, int width, int height) {
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
        // There is no bounds check: the rectangle must lie inside the screen image, or getRGB
        // throws. Alpha is masked off before comparing.
        for (int i = x; i < x + width; i++) {
            for (int j = y; j < y + height; j++) {
                if ((screen.getRGB(i, j) & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Reads a static field of GameCanvas, whatever its visibility. */
    static Object field(String name) {
        try {
            // Only fields declared in GameCanvas itself are found, not inherited ones.
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field of a game object, declared in its class or a superclass. */
    static Object get(Object obj, String name) {
        // Walks up to Object; the first class declaring the name wins, so a subclass field hides a
        // superclass one.
        for (Class c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }
}
