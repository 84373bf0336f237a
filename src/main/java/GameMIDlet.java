/*
 * Connects the MIDlet lifecycle to one GameScreen. The first startApp builds the screen, shows it
 * and starts its loop. Later startApp and pauseApp calls pass show and hide notices to it, and
 * destroyApp stops its loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the one GameScreen, makes it current and runs its loop.
 */
public final class GameMIDlet extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        } else {
            screen.showNotify();
        }
    }

    protected void pauseApp() {
        screen.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stop();
        }
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
