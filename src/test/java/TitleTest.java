/*
 * Drives the title screen in the emulator: the splash and menu after start, the help, about and
 * load texts and the keys that leave them, pausing and resuming, and exit. Most tests pick an
 * entry with choose, wait for state 8 and read the shown text through message.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest {

    @Test
    public void startShowsSplashThenTitleMenu() throws Exception {
        Phone.start();
        Phone.waitFor(() -> Phone.state() == 3 && Phone.get("GameScreen", "titleImage") != null, 5000);
        // The menu, state 4, gets up to 15 seconds to appear after the splash.
        Phone.waitFor(() -> Phone.state() == 4, 15000);
        Object menu = Phone.get("GameScreen", "titleMenu");
        assertArrayEquals(new String[] {"新的游戏", "读取存档", "游戏帮助", "关于游戏", "离开游戏"}, (String[]) Phone.field(menu, "labels"));
    }

    /** The game's loops in this JVM: threads running GameScreen.run. */
    private static long loops() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(e -> e.getClassName().equals("GameScreen") && e.getMethodName().equals("run"))).count();
    }

    @Test
    public void aPausedGameResumesOnItsOneLoop() throws Exception {
        Phone.title();
        long before = loops();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(300);
        // The same count after pauseApp and startApp shows that resuming started no second
        // GameScreen.run thread, and the menu still answers afterwards.
        assertEquals(before, loops());
        Phone.choose(2);
        Phone.waitFor(() -> Phone.state() == 8, 2000);
    }

    @Test
    public void helpAndAboutShowTheirTextThenTheTitle() throws Exception {
        Phone.title();
        Phone.choose(2);
        Phone.waitFor(() -> Phone.state() == 8, 2000);
        assertTrue(Phone.message().startsWith("方向键或2468键控制行走"));
        Phone.press(Phone.FIVE);
        Phone.waitFor(() -> Phone.state() == 4, 2000);
        // From where help left the cursor, this step opens the about text.
        Phone.choose(1);
        Phone.waitFor(() -> Phone.state() == 8, 2000);
        assertTrue(Phone.message().startsWith("晨曦工作室荣誉出品"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.state() == 4, 2000);
    }

    @Test
    public void loadWithoutSaveSaysSo() throws Exception {
        Phone.title();
        Phone.choose(1);
        Phone.waitFor(() -> Phone.state() == 8, 2000);
        assertEquals("没有存档", Phone.message());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.state() == 4, 2000);
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Phone.title();
        Phone.choose(4);
        // Passes once the emulator's current MIDlet is no longer the RPG class.
        Phone.waitFor(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("RPG"), 3000);
    }
}
