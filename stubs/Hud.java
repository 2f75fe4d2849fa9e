import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the maker's "more games" promotion portal (an advertising service, not rebuilt).
 * It offers no games and opens no connection: its screen shows the title it was given on a plain
 * background, and back or select leaves it.
 */
public final class Hud {
    private static int width;
    private static int height;
    private static String title = "";
    private static int page;

    public static void init(GloftHARR midlet, GameCanvas canvas, int w, int h) {
        width = w;
        height = h;
    }

    /** The portal entry is offered in the main menu. */
    public static boolean isEnabled() {
        return true;
    }

    /** No downloaded promotion data: the "featured" entry stays hidden. */
    public static boolean hasData() {
        return false;
    }

    public static boolean isReady() {
        return true;
    }

    public static void show(String text, int startPage) {
        title = text;
        page = startPage;
    }

    public static void reset() {
        title = "";
        page = 0;
    }

    public static void setPage(int p) {
        page = p;
    }

    public static void render(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString(title, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    /** Key codes from GameCanvas.selectButton: 25 select, 26 back leave the screen. */
    public static boolean isExitKey(int code) {
        return code == 25 || code == 26;
    }
}
