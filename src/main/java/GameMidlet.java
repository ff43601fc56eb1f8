import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the canvas is shown before its thread starts, because the thread waits for
 * the canvas to be painted.
 */
public class GameMidlet extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            GameScreen.gameThread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.stop();
    }

    /**
     * Ends the game, with its options saved, and the MIDlet.
     */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
