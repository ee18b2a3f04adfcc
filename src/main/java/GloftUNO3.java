import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet entry point for the UNO game.
 * Creates the game view and manages the application lifecycle.
 */
public final class GloftUNO3 extends MIDlet {
    /** Singleton reference to the active MIDlet instance */
    public static GloftUNO3 midlet;

    /** The main game canvas that handles rendering and input */

    public static GameState canvas;


    public GloftUNO3() {
        midlet = this;
    }




    /**
     * Also runs on every resume after pauseApp. The canvas is built and initialised only the first
     * time; later calls only resume it through showNotify.
     */
    public void startApp() {
        if (canvas == null) {
            canvas = new GameState(this, Display.getDisplay(this));
            canvas.initGame();
        }
        canvas.showNotify();
    }


    /**
     * Relies on startApp having created the canvas.
     */
    public void pauseApp() {
        canvas.hideNotify();
    }


    public void destroyApp(boolean unconditional) {
        Rules.saveIfPending();
        if (canvas != null) {
            GameLoopBase.quitLoop();
        }
    }
}
