import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 *
 * @class GloftHARR
 * The MIDLet class of the game
 */
final public class GloftHARR extends MIDlet {

    /**
     * Handles the games display area and processes input
     * @see GameCanvas
     */
    public static GameCanvas game;
    /**
     * The running MIDlet instance, handed to the HUD
     * @see Hud
     */
    private static GloftHARR app;

    /** GloftHARR constructor */
    public GloftHARR() {
        app = this;
    }

    /**
     * Start game on first call
     * Resume game and init HUD on each call
     */
    final public void startApp() {
        if (game == null) {
            game = new GameCanvas(this, Display.getDisplay(this));
            game.startLoop();
        }
        game.resume();
        Hud.init(app, game, 176, 220);
    }

    /** Pause the game */
    final public void pauseApp() {
        GameCanvas.pauseRender();
    }

    /**
     * Free resources.
     * Shutdown Game.<br>
     */
    final public void destroyApp(boolean unconditional) {
        if (game != null) {
            GameCanvas.stopThread();
        }
    }
}
