/*
 * Runs a fresh GameScreen under a headless MicroEmulator for tests. start boots the emulator once
 * per JVM, optionally deletes the "hs_stg" record store, makes a new GameScreen current and calls
 * its fadeOut. frame repeats one loop step: it copies gameState to shownState, bumps frameCounter,
 * then calls updateState and renderFrame. press, frames and until build on frame. get, set, i, b
 * and call reach private GameScreen members by name through reflection, so a renamed member fails
 * only at run time.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real GameScreen inside MicroEmulator with no display, one frame at a time as its
 * run() loop does, and reads and sets its fields.
 */
final class Phone {
    /**
     * Key codes passed unchanged to the game's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    /**
     * Shared by every Phone so the emulator boots only once; each Phone still gets its own
     * GameScreen.
     */
    private static MIDlet midlet;
    final GameScreen game = new GameScreen();

    /** A new phone: the save store is wiped first unless keepSave. */
    static Phone start(boolean keepSave) throws Exception {
        // The lock lets only one caller boot the emulator. The loop then polls every 10 ms, with
        // no time limit, until the MIDlet is registered.
        synchronized (Phone.class) {
            if (midlet == null) {
                Headless.main(new String[] {"--appclassloader", "system", "Boot"});
                while ((midlet = MIDletBridge.getCurrentMIDlet()) == null) {
                    Thread.sleep(10);
                }
            }
        }
        if (!keepSave) {
            try {
                // Any exception is ignored, including the one thrown when the store does not exist
                // yet.
                RecordStore.deleteRecordStore("hs_stg");
            } catch (Exception none) {
            }
        }
        Phone phone = new Phone();
        Display.getDisplay(midlet).setCurrent(phone.game);
        // as run() does before its loop
        phone.call("fadeOut");
        return phone;
    }

    /** Splash and title: runs until the main menu shows. */
    static Phone atMenu() throws Exception {
        Phone phone = start(false);
        // Waits up to 200 steps for state 2; until presses select on the title by itself.
        phone.until(2, 200);
        return phone;
    }

    /** From the main menu with the first ship and companion to the first frame of stage 0. */
    static Phone inStage() throws Exception {
        Phone phone = atMenu();
        // Each step must land in the state named, or until throws; the last select must leave
        // gameState at 3.
        phone.press(SELECT);
        phone.press(SELECT);
        phone.until(60, 200);
        phone.press(SELECT);
        phone.until(63, 200);
        phone.press(SELECT);
        if (phone.i("gameState") != 3) {
            throw new AssertionError("not in play: state " + phone.i("gameState"));
        }
        return phone;
    }

    void frame() {
        set("shownState", get("gameState"));
        set("frameCounter", i("frameCounter") + 1);
        call("updateState");
        call("renderFrame");
    }

    void frames(int n) {
        for (int k = 0; k < n; k++) {
            frame();
        }
    }

    /** Runs frames until gameState is the state, pressing select on the title. */
    void until(int state, int most) {
        // At most `most` steps, and a select press counts as one step because it also runs a
        // frame.
        for (int k = 0; k < most && i("gameState") != state; k++) {
            // On the title (state 1), once stateTimer reaches 30, a select press replaces the
            // plain frame.
            if (i("gameState") == 1 && i("stateTimer") >= 30) {
                press(SELECT);
            } else {
                frame();
            }
        }
        if (i("gameState") != state) {
            throw new AssertionError("state " + i("gameState") + " instead of " + state);
        }
    }

    /** One key press that lasts one frame. */
    void press(int key) {
        game.keyPressed(key);
        frame();
        game.keyReleased(key);
    }

    /**
     * Any Number works, so byte, short and int fields all read as int.
     */
    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean b(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    Object get(String name) {
        try {
            return field(name).get(game);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    void set(String name, Object value) {
        try {
            Field f = field(name);
            // Field.set will not narrow an Integer to a byte, so the value is cast first;
            // set(name, 200) on a byte field stores -56.
            if (f.getType() == byte.class) {
                value = Byte.valueOf(((Number) value).byteValue());
            }
            f.set(game, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    Object call(String name, Object... args) {
        // Takes the first declared method with this name and argument count. Boxed arguments are
        // unboxed by invoke.
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(game, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Rethrows the game's own exception, so a test failure shows its real cause.
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    Sprite[] group(int g) {
        return ((Sprite[][]) get("spriteGroups"))[g];
    }

    int count(int g) {
        return ((int[]) get("spriteCounts"))[g];
    }

    /**
     * Reads record 1 of the existing store; it throws if the store is missing, because create is
     * false.
     */
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("hs_stg", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    private static Field field(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(name);
        }
    }
}
