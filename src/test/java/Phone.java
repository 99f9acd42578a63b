import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, headless, and reaches it as the phone does: keys in, the game's
 * static fields read back by reflection through the MIDlet class loader.
 */
public class Phone {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53;

    public interface Condition {
        boolean holds() throws Exception;
    }

    private static ClassLoader loader;

    public static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "RPG"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    public static Object get(String cls, String field) throws Exception {
        return find(type(cls), field).get(null);
    }

    public static int getInt(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    public static void set(String cls, String field, Object value) throws Exception {
        find(type(cls), field).set(null, value);
    }

    public static Object field(Object target, String field) throws Exception {
        return find(target.getClass(), field).get(target);
    }

    private static Field find(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static void press(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }

    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** A fresh game, waited on to its title menu. */
    public static void title() throws Exception {
        start();
        waitFor(() -> state() == 4, 15000);
    }

    /** Moves a menu's cursor down to the entry and confirms it with the left soft key. */
    public static void choose(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(LEFT_SOFT);
    }

    /** The lines of the message box that the game shows. */
    public static String message() throws Exception {
        String[] lines = (String[]) field(get("GameScreen", "messageBox"), "lines");
        return lines == null ? "" : String.join("", lines);
    }

    public static int state() throws Exception {
        return getInt("GameScreen", "state");
    }
}
