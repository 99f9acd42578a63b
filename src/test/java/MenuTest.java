/*
 * Tests the field menu through its sub-screens. menu waits for walking (state 1), opens the menu
 * with the left soft key, waits for its top list (state 5, sceneStep 0) and chooses an entry. The
 * entries are used as 0 status, 1 equipment, 2 items, 3 save and 4 end game. The save and endGame
 * helpers chain with the title's load entry to round-trip a game through the record store, and one
 * test removes the record to check the failure messages.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

    private static int sceneStep() throws Exception {
        // sceneStep is the sub-screen within the menu, awaited below as 0 for the top list, 1
        // status, 2 equipment, 3 items and 5 the end-game question.
        return Phone.getInt("GameScreen", "sceneStep");
    }

    /** Opens the field menu and picks an entry. */
    private static void menu(int entry) throws Exception {
        // Only walking is awaited, so callers can follow newGame, or the presses that close the
        // menu, directly.
        Phone.waitFor(() -> Phone.state() == 1, 5000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.state() == 5 && sceneStep() == 0, 3000);
        Phone.choose(entry);
    }

    /** Saves from the field menu and gives the message that answers. */
    private static String save() throws Exception {
        menu(3);
        Phone.waitFor(() -> Phone.state() == 8, 3000);
        // Returns with the message still shown, so callers must press 5 before they go on.
        return Phone.message();
    }

    /** Ends the game from the field menu, confirmed, back to the title. */
    private static void endGame() throws Exception {
        menu(4);
        Phone.waitFor(() -> sceneStep() == 5, 3000);
        // At the question (sceneStep 5), the left soft key accepts the first answer, which ends at
        // the title (state 4).
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.state() == 4, 3000);
    }

    @Test
    public void statusShowsBothPagesAndTheMembersWhoJoined() throws Exception {
        Phone.newGame();
        menu(0);
        Phone.waitFor(() -> sceneStep() == 1, 3000);
        // targetY is the status page: DOWN shows page 1 and UP returns to page 0.
        assertEquals(0, Phone.getInt("GameScreen", "targetY"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.getInt("GameScreen", "targetY"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.getInt("GameScreen", "targetY"));
        Phone.press(Phone.RIGHT);
        // With the hero alone, RIGHT stays on the hero.
        assertSame(Phone.hero(), Phone.get("GameScreen", "activeSprite"));
        Phone.press(Phone.RIGHT_SOFT);
        // Both screens are closed so the state is back to walking, which Phone.script waits for.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.script("a $H 2 U");
        menu(0);
        Phone.waitFor(() -> sceneStep() == 1, 3000);
        Phone.press(Phone.RIGHT);
        // With three members, RIGHT steps hero, ally, mage, and LEFT steps back the same way.
        assertSame(Phone.get("GameScreen", "ally"), Phone.get("GameScreen", "activeSprite"));
        Phone.press(Phone.RIGHT);
        assertSame(Phone.get("GameScreen", "mage"), Phone.get("GameScreen", "activeSprite"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertSame(Phone.hero(), Phone.get("GameScreen", "activeSprite"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> sceneStep() == 0, 3000);
    }

    @Test
    public void equipSwapsPiecesAndChecksTheLevel() throws Exception {
        Phone.newGame();
        Phone.script("I 0 I 34 U");
        menu(1);
        Phone.waitFor(() -> sceneStep() == 2, 3000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.state() == 8, 3000);
        assertEquals("装备木刀", Phone.message());
        assertEquals(0, Phone.stat(Phone.hero(), "weaponSlot"));
        // Attack is the base 2 plus the equipped weapon's 2.
        assertEquals(2 + 2, Phone.stat(Phone.hero(), "attack"));
        // The equipped item leaves the inventory, so 34 becomes the list's first entry.
        assertArrayEquals(new int[] {34}, Phone.inventory());
        Phone.press(Phone.FIVE);
        Phone.waitFor(() -> Phone.state() == 5, 3000);
        // The same list is still open, so the left soft key now picks item 34, which the hero's
        // level is too low for.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.state() == 8, 3000);
        assertEquals("屠龙刀需要等级12", Phone.message());
        Phone.press(Phone.FIVE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> sceneStep() == 0, 3000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.script("I 1 U");
        menu(1);
        Phone.waitFor(() -> sceneStep() == 2, 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.state() == 8, 3000);
        // Swapping puts the displaced weapon at the inventory's end, giving {34, 0}, and attack
        // becomes 2 + 3.
        assertEquals("装备短剑  卸下木刀", Phone.message());
        assertArrayEquals(new int[] {34, 0}, Phone.inventory());
        assertEquals(2 + 3, Phone.stat(Phone.hero(), "attack"));
    }

    @Test
    public void aPotionHealsAMemberWhoNeedsIt() throws Exception {
        Phone.newGame();
        Phone.script("H 13 2 U");
        menu(2);
        Phone.waitFor(() -> sceneStep() == 3, 3000);
        Phone.press(Phone.LEFT_SOFT);
        // Choosing the stack alone takes nothing; the potion is used only once a member is chosen.
        assertEquals(2, ((int[]) Phone.get("Player", "stackQuantities"))[0]);
        Phone.setField(Phone.hero(), "hp", 3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> ((int[]) Phone.get("Player", "stackQuantities"))[0] == 1, 3000);
        // HP ends at 10 after each use from 3, so the heal does not go past that value.
        assertEquals(10, Phone.stat(Phone.hero(), "hp"));
        Phone.setField(Phone.hero(), "hp", 3);
        Phone.press(Phone.FIVE);
        // The FIVE press uses the last potion, and the emptied stack is closed (stackCount 0).
        Phone.waitFor(() -> Phone.getInt("Player", "stackCount") == 0, 3000);
        assertEquals(10, Phone.stat(Phone.hero(), "hp"));
    }

    @Test
    public void aSaveLoadsBackWithTheMapsActors() throws Exception {
        Phone.newGame();
        // The script sets party, gold, an item, a stack and a flag, then moves to map 5, so every
        // part of the save record can be checked.
        Phone.script("a $H 1 b $m 123 I 3 H 13 2 a $F 4 1 i 5 4 9 1 T \"m5\"");
        Phone.advance();
        assertEquals("存档成功", save());
        Phone.advance();
        endGame();
        // Entry 1 of the title menu loads the save.
        Phone.choose(1);
        Phone.waitFor(() -> Phone.state() == 1, 5000);
        assertEquals(5, Phone.mapIndex());
        assertArrayEquals(new int[] {64, 108}, Phone.heroAt());
        assertEquals(1, Phone.getInt("GameScreen", "partyLevel"));
        assertEquals(123, Phone.gold());
        assertArrayEquals(new int[] {3}, Phone.inventory());
        assertEquals(13, ((int[]) Phone.get("Player", "stackIds"))[0]);
        assertEquals(1, Phone.flag(4));
        assertEquals(6, Phone.actors().length);
        // Six actors and a weather effect on load show that the map is rebuilt with its actors and
        // effect, not only Player's fields.
        assertNotNull(Phone.get("GameScreen", "weatherEffect"));
    }

    @Test
    public void aSaveOrLoadThatFailsSaysSo() throws Exception {
        Phone.newGame();
        assertEquals("存档成功", save());
        Phone.press(Phone.FIVE);
        // The record is gone from the store: a save can't write it, nor a load read it.
        RecordStore store = RecordStore.openRecordStore("rs", false);
        store.deleteRecord(1);
        store.closeRecordStore();
        assertEquals("存档失败", save());
        Phone.press(Phone.FIVE);
        endGame();
        Phone.choose(1);
        Phone.waitFor(() -> Phone.state() == 8, 3000);
        // A load with no record gives a message and then the title again, with its menu rebuilt.
        assertEquals("没有存档", Phone.message());
        Phone.press(Phone.FIVE);
        Phone.waitFor(() -> Phone.state() == 4, 3000);
        assertNotNull(Phone.get("GameScreen", "titleMenu"));
    }

    @Test
    public void endGameAsksFirst() throws Exception {
        Phone.newGame();
        menu(4);
        Phone.waitFor(() -> sceneStep() == 5, 3000);
        // DOWN picks the second answer, which closes the question and leaves the top list open at
        // the same entry.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> sceneStep() == 0, 3000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> sceneStep() == 5, 3000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.state() == 4, 3000);
        // Accepting ends the game, and the hero reference is cleared.
        assertNull(Phone.hero());
    }
}
