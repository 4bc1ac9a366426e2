import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host (file RMS under target/home, so saved
 * data outlives a restart) and drives the GameCore instance it created. The MIDlet's classes live
 * in the emulator's class loader, so they are reached by reflection.
 */
public final class GameHarness {
    /**
     * Relative to the working directory of the test run.
     */
    static final File HOME = new File("target/home");

    final MIDlet midlet;
    final Object game;
    final Class core;

    private GameHarness(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.core = midlet.getClass().getClassLoader().loadClass("GameCore");
        this.game = field(midlet.getClass(), "game").get(null);
    }

    /** Forgets everything saved by earlier runs. */
    static void wipeSaves() {
        // Must be set before the emulator starts, since its file RMS lives under user.home.
        System.setProperty("user.home", HOME.getAbsolutePath());
        delete(new File(HOME, ".microemulator"));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        // Children are deleted first, because File.delete fails on a directory that is not empty.
        f.delete();
    }

    static GameHarness start() throws Exception {
        System.setProperty("user.home", HOME.getAbsolutePath());
        // The MIDlet from a previous start may still be current. Only a new instance counts.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "GloftGRTO"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before && m.getClass().getName().equals("GloftGRTO")) {
                GameHarness h = new GameHarness(m);
                // The static game field is set during startup, so the wait goes on until it is not
                // null.
                if (h.game != null) {
                    return h;
                }
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException("the MIDlet did not start");
    }

    /** Ends the game loop the way the game's own exit does, and waits for it. */
    void stop() throws Exception {
        set("gameMode", -1);
        // destroyApp saves the progress; the host shows its launcher once the MIDlet is gone.
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the MIDlet to go, then 200 ms more for the host to settle.
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(30);
        }
        Thread.sleep(200);
    }

    private static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) throws Exception {
        return field(core, name).get(game);
    }

    int i(String name) throws Exception {
        // Number covers int, short, byte and long fields alike.
        return ((Number) get(name)).intValue();
    }

    long l(String name) throws Exception {
        return ((Number) get(name)).longValue();
    }

    boolean b(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    void set(String name, Object value) throws Exception {
        // Boxed values are unwrapped into primitive fields. A wider type than the field throws
        // IllegalArgumentException.
        field(core, name).set(game, value);
    }

    Object call(String name) throws Exception {
        Method m = core.getDeclaredMethod(name, new Class[0]);
        m.setAccessible(true);
        return m.invoke(game, new Object[0]);
    }

    /** A key press held for two frames, then released. */
    void key(int code) throws Exception {
        press(code);
        Thread.sleep(200);
        release(code);
        Thread.sleep(120);
    }

    /** Input goes through the host's display, the way the emulator delivers a player's keys. */
    void press(int code) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
    }

    void release(int code) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
    }

    void touch(int x, int y) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().pointerPressed(x, y);
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().pointerReleased(x, y);
        Thread.sleep(200);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits for the game to reach a state; fails after the timeout. */
    void waitFor(String what, long timeoutMs, Condition c) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // A state already reached passes at once. Otherwise it polls every 30 ms.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (gameMode "
                        + i("gameMode") + ", menu " + i("currentMenu") + ")");
            }
            Thread.sleep(30);
        }
    }

    void waitInt(final String field, final int value, long timeoutMs) throws Exception {
        waitFor(field + " " + value, timeoutMs, new Condition() {
            public boolean holds() throws Exception {
                return i(field) == value;
            }
        });
    }

    /** From the start to the main menu: English on a first run, then the sound question. */
    void toMainMenu(boolean sound) throws Exception {
        waitFor("the language or sound question", 20000, new Condition() {
            public boolean holds() throws Exception {
                return i("gameMode") == 2 || i("gameMode") == 12;
            }
        });
        // The language question comes only on a first run, when nothing is saved.
        if (i("gameMode") == 2) {
            waitMode(2, 5000);
            key(-5);
        }
        waitMode(12, 5000);
        // -6 answers the sound question yes and -7 answers no.
        key(sound ? -6 : -7);
        waitMode(10, 20000);
        key(-5);
        waitMode(6, 5000);
    }

    /** Waits for a game mode, then for the frame that set it to end (it may still be loading). */
    void waitMode(final int mode, long timeoutMs) throws Exception {
        waitFor("gameMode " + mode, timeoutMs, new Condition() {
            public boolean holds() throws Exception {
                return i("gameMode") == mode;
            }
        });
        // Once the game has exited, no frames run, so there is nothing more to wait for.
        if (mode == -1) {
            return;
        }
        final int frame = i("frameCounter");
        waitFor("two more frames", 5000, new Condition() {
            public boolean holds() throws Exception {
                // Two increments past the frame seen means the frame that set the mode has ended.
                return i("frameCounter") > frame + 1;
            }
        });
    }
}
