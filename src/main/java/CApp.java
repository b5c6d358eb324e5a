/*
 * Starts the game once: the first startApp keeps this MIDlet in a static field, shows a new
 * GameScreen and runs it on its own thread, and quitApp ends the MIDlet through that field.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game screen and runs its thread.
 */
public class CApp extends MIDlet {

    private static CApp instance;
    private GameScreen screen;

    protected void startApp() {
        // Later calls to startApp skip this block, so no second screen or thread is made.
        if (screen == null) {
            instance = this;
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void quitApp() {
        // Needs startApp to have run first, since instance is set only there.
        instance.notifyDestroyed();
    }
}
