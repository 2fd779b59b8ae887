import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs CMIDlet in MicroEmulator headless, the way the host runs it: the game's classes are loaded
 * by MicroEmulator's MIDlet class loader, and keys reach the canvas through the emulated display.
 * Reflection reaches the game's classes in that loader.
 */
public class Host {

    /**
     * Set once. After that, start returns at once, so every test in the JVM shares one running
     * MIDlet.
     */
    static ClassLoader loader;

    public static void start() throws Exception {
        if (loader != null) return;
        // In-memory record stores, so nothing persists between runs. The game classes come from
        // the "classes" system property, by default target/classes. The device is 240×320.
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", System.getProperty("classes", "target/classes"), "--resizableDevice", "240", "320", "CMIDlet"});
        // Waits up to 200 × 50 ms = 10 s. If no MIDlet appeared, the next line throws
        // NullPointerException.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) Thread.sleep(50);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    public static Class cls(String name) throws Exception {
        return loader.loadClass(name);
    }

    static Field field(Class c, String name) throws Exception {
        // getDeclaredField sees only the class's own fields, so the search walks up the
        // superclasses to find inherited private ones.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class, or a field of a game object. */
    public static Object get(Object owner, String name) throws Exception {
        // A String owner always means a class name, so a String object can never be read as an
        // instance.
        if (owner instanceof String) return field(cls((String) owner), name).get(null);
        return field(owner.getClass(), name).get(owner);
    }

    /** An int-valued field, as get finds it. */
    public static int num(Object owner, String name) throws Exception {
        // Any boxed byte, short or int works here.
        return ((Number) get(owner, name)).intValue();
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        if (owner instanceof String) field(cls((String) owner), name).set(null, value);
        else field(owner.getClass(), name).set(owner, value);
    }

    /** Calls a static method (owner a class name) or an instance method, picked by name and arity. */
    public static Object call(Object owner, String name, Object... args) throws Exception {
        Class c = owner instanceof String ? cls((String) owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with the right name and arity wins. getDeclaredMethods has no
                // set order, so same-arity overloads are ambiguous. invoke unboxes and widens but
                // never narrows: an Integer argument fails for a short parameter, which is why
                // callers cast to short.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner instanceof String ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses (down) or releases a key on the canvas (MIDP key codes: -1..-7, digits, '*', '#'). */
    public static void key(int code, boolean down) {
        // Goes through the emulated display, as a real key press would.
        if (down) MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        else MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Presses and releases a key. */
    public static void key(int code) throws Exception {
        // One key costs 120 ms held plus 120 ms after, 240 ms in all.
        hold(code, 120);
    }

    /** Presses and releases the keys in turn. */
    public static void keys(int... codes) throws Exception {
        for (int c : codes) key(c);
    }

    /** Holds a key down for the given time, then releases it. */
    public static void hold(int code, long ms) throws Exception {
        key(code, true);
        Thread.sleep(ms);
        key(code, false);
        // The gap after a release keeps the next press from running into this one.
        Thread.sleep(120);
    }

    /** Starts the MIDlet and waits for the main menu after the splash. */
    public static void menu() throws Exception {
        start();
        // State 2 is the main menu. The splash can take up to 20 s.
        if (!waitFor("Game", "state", 2, 20000)) throw new IllegalStateException("no main menu");
        Thread.sleep(1500); // the splash's last paint holds the loop for a second
    }

    /**
     * Start (mode 0) or Continue (mode 1) behind the emulator check: the calls the main menu makes
     * once the check has passed, which leave the slot screen up.
     */
    public static void pastCheck(int mode) throws Exception {
        set("FrameManager", "storageMode", Byte.valueOf((byte) mode));
        set("MenuScreen", "lastSelection", Integer.valueOf(mode));
        call("MenuScreen", "startGame"); // before the slot screen shows, so it is never painted unloaded
        set("MenuScreen", "screenState", Byte.valueOf((byte) (mode + 1)));
        // storageState 1 means the slot list is up.
        if (!waitFor("FrameManager", "storageState", 1, 5000)) throw new IllegalStateException("no slot list");
    }

    /** A new game on the first slot with the opening story skipped: play begins on the start map. */
    public static void newGame() throws Exception {
        menu();
        set("Game", "soundOn", Boolean.FALSE);
        pastCheck(0);
        // FIRE takes the first slot.
        key(-5);
        // State 15 is the opening story, and '0' skips it to play (state 4).
        if (!waitFor("Game", "state", 15, 5000)) throw new IllegalStateException("no opening story");
        key('0');
        if (!waitFor("Game", "state", 4, 8000)) throw new IllegalStateException("no play");
    }

    /** The message an in-game menu page shows, closed with FIRE; null when none is up. */
    public static String message() throws Exception {
        // Covers both a null and a false flag.
        if (!Boolean.TRUE.equals(get("FrameManager", "messageShown"))) return null;
        String text = (String) get("FrameManager", "messageText");
        // Reading the message also closes it, so call this once per message.
        key(-5);
        return text;
    }

    /** A stream that hands over and skips one byte a call, as a resource stream may. */
    public static DataInputStream trickle(byte[] data) {
        return new DataInputStream(new FilterInputStream(new ByteArrayInputStream(data)) {
            public int read(byte[] b, int off, int len) throws IOException {
                // At most one byte a call. Callers must loop (readFully does), and skip may
                // likewise return less than asked.
                return super.read(b, off, Math.min(len, 1));
            }

            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 1));
            }
        });
    }

    /** Waits until the static field equals the value; false on time-out. */
    public static boolean waitFor(String cls, String name, Object value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Compares string forms, so 4 matches a Byte, Short or Integer 4, and true matches
            // Boolean.TRUE.
            if (String.valueOf(value).equals(String.valueOf(get(cls, name)))) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
