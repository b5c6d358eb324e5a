import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that MicroEmulator starts for the tests: it only gives them a running phone.
 */
public class Boot extends MIDlet {
    /**
     * Empty: starting the phone runs no game code of its own.
     */
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
