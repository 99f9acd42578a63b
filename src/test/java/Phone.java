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

    public static void setField(Object target, String field, Object value) throws Exception {
        find(target.getClass(), field).set(target, value);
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
        return method(type(cls), name, args.length).invoke(null, args);
    }

    public static Object invoke(Object target, String name, Object... args) throws Exception {
        return method(target.getClass(), name, args.length).invoke(target, args);
    }

    private static Method method(Class<?> c, String name, int count) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == count) {
                    m.setAccessible(true);
                    return m;
                }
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

    public static void hold(int code, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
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

    /** A fresh game through its opening scene, walking on the first map. */
    public static void newGame() throws Exception {
        title();
        choose(0);
        advance();
    }

    /**
     * Confirms each dialog and message until the game waits on the player for anything else:
     * walking, the title, a menu, a battle, a choice box or a shop.
     */
    public static void advance() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            int state = state();
            int next = getInt("GameScreen", "nextState");
            if (state == 8 || state == 6 && (next == 3 || next == 5)) {
                press(FIVE);
            } else if (state == 1 || state == 4 || state == 5 || state == 7 || state == 6 && next >= 7) {
                return;
            } else {
                Thread.sleep(50);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("stuck in state " + state);
            }
        }
    }

    /**
     * Runs a script in the game's own interpreter, as a trigger would start it while walking. Like
     * a script file it ends in a line break, which lets the interpreter run its last word.
     */
    public static void script(String text) throws Exception {
        waitFor(() -> state() == 1, 5000);
        set("GameScreen", "scriptBytes", (text + "\n").getBytes("UTF-8"));
        set("GameScreen", "scriptPos", 0);
        set("GameScreen", "state", 2);
    }

    /** Puts the hero on a tile, facing a direction, and presses 5 to talk to who stands there. */
    public static void talk(int x, int y, int direction) throws Exception {
        script("j " + x + " " + y + " u 99 " + direction + " U");
        waitFor(() -> state() == 1, 3000);
        press(FIVE);
        advance();
    }

    /** The script's wait: 3 dialog, 5 message, 7 choice box, 8 shop, 9 selling; 0 when not waiting. */
    public static int waiting() throws Exception {
        return state() == 6 ? getInt("GameScreen", "nextState") : 0;
    }

    public static Object hero() throws Exception {
        return get("GameScreen", "hero");
    }

    /** A sprite's position in pixels. */
    public static int[] at(Object sprite) throws Exception {
        return new int[] {stat(sprite, "pixelX") >> 8, stat(sprite, "pixelY") >> 8};
    }

    public static int[] heroAt() throws Exception {
        return at(hero());
    }

    public static int stat(Object sprite, String name) throws Exception {
        return (Integer) field(sprite, name);
    }

    /** The item ids in the shared inventory. */
    public static int[] inventory() throws Exception {
        int[] ids = new int[getInt("Player", "inventoryCount")];
        System.arraycopy((int[]) get("Player", "inventory"), 0, ids, 0, ids.length);
        return ids;
    }

    /** The actors of the map shown: villagers, or the enemies in a battle. */
    public static Object[] actors() throws Exception {
        return (Object[]) field(get("GameScreen", "map"), "actors");
    }

    public static int mapIndex() throws Exception {
        return ((Byte) field(get("GameScreen", "map"), "mapIndex")).intValue();
    }

    public static byte flag(int index) throws Exception {
        return ((byte[]) get("GameScreen", "flags"))[index];
    }

    public static int gold() throws Exception {
        return getInt("Player", "gold");
    }

    /** The lines of the message box that the game shows. */
    public static String message() throws Exception {
        return lines("messageBox");
    }

    /** The lines of the dialog box over a speaker. */
    public static String dialog() throws Exception {
        return lines("dialogBox");
    }

    private static String lines(String box) throws Exception {
        String[] lines = (String[]) field(get("GameScreen", box), "lines");
        return lines == null ? "" : String.join("", lines);
    }

    public static int state() throws Exception {
        return getInt("GameScreen", "state");
    }
}
