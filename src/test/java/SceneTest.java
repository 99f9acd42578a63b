/*
 * Plays the scripted scenes through Phone: the opening, members joining, villagers giving and
 * buying items, and an ending. Each test walks or warps the hero with a script, talks to a tile
 * with Phone.talk, and confirms what follows with advance. It then checks party, inventory, gold,
 * stacks or actor positions.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SceneTest {

    @Test
    public void theOpeningMovesPansAndTurnsItsActors() throws Exception {
        Phone.title();
        Phone.choose(0);
        // The chief's mark shows over him while the opening waits.
        Phone.waitFor(() -> Phone.field(Phone.actors()[0], "overlayIcon").equals(1), 5000);
        // Wait 3 is a dialog. Its tip names the speaker, and the camera's focus is on the chief's
        // sprite.
        Phone.waitFor(() -> Phone.waiting() == 3, 5000);
        assertEquals("村长", Phone.field(Phone.get("GameScreen", "dialogBox"), "tip"));
        assertSame(Phone.actors()[0], Phone.get("GameScreen", "focusSprite"));
        Phone.advance();
        // Positions are pixels after the opening's moves. The chief's icon is cleared and the hero
        // is turned to direction 2.
        assertArrayEquals(new int[] {64, 84}, Phone.at(Phone.actors()[3]));
        assertArrayEquals(new int[] {160, 84}, Phone.at(Phone.actors()[4]));
        assertEquals(0, Phone.field(Phone.actors()[0], "overlayIcon"));
        assertEquals((byte) 2, Phone.field(Phone.hero(), "direction"));
    }

    @Test
    public void membersJoinAndLearnSkills() throws Exception {
        Phone.newGame();
        Phone.talk(3, 6, 0);
        // Two talks to the same tile give partyLevel 1 and a second hero skill.
        Phone.talk(3, 6, 0);
        assertEquals(1, Phone.getInt("GameScreen", "partyLevel"));
        assertEquals(2, Phone.field(Phone.hero(), "skillCount"));
        assertEquals(3, ((int[]) Phone.field(Phone.hero(), "skillIds"))[0]);
        // The mage waits on the snow field, then joins at the chief's.
        Phone.script("i 5 6 9 0 T \"m5\"");
        Phone.advance();
        Phone.talk(6, 9, 0);
        // After that talk, the actor named 艾米 is no longer on the snow field.
        for (Object actor : Phone.actors()) {
            assertNotEquals("艾米", Phone.field(actor, "name"));
        }
        Phone.script("i 0 3 6 0 T \"m0\"");
        Phone.advance();
        Phone.press(Phone.FIVE);
        Phone.advance();
        // Back on map 0, the join raises partyLevel to 2, and the mage's newest skill is 25.
        assertEquals(2, Phone.getInt("GameScreen", "partyLevel"));
        Object mage = Phone.get("GameScreen", "mage");
        assertEquals(25, ((int[]) Phone.field(mage, "skillIds"))[(Integer) Phone.field(mage, "skillCount") - 1]);
    }

    @Test
    public void theFishermanGivesItemsOnce() throws Exception {
        Phone.newGame();
        Phone.talk(4, 12, 2);
        assertEquals(2, Phone.getInt("Player", "stackCount"));
        // The first talk gives two stacks, the first holding 3, and three inventory items starting
        // 7, 0.
        assertEquals(3, ((int[]) Phone.get("Player", "stackQuantities"))[0]);
        assertEquals(3, Phone.getInt("Player", "inventoryCount"));
        int[] inventory = (int[]) Phone.get("Player", "inventory");
        assertEquals(7, inventory[0]);
        assertEquals(0, inventory[1]);
        Phone.talk(4, 12, 2);
        // A second talk adds nothing.
        assertEquals(3, Phone.getInt("Player", "inventoryCount"));
    }

    @Test
    public void theCollectorBuysEveryDragonTooth() throws Exception {
        Phone.newGame();
        Phone.script("i 5 9 3 0 T \"m5\"");
        Phone.advance();
        Phone.call("Player", "addItem", 40, 2);
        Phone.talk(9, 3, 0);
        Phone.advance();
        // Both of item 40 are sold for 600 in all, and their stack is closed.
        assertEquals(600, Phone.gold());
        assertEquals(0, Phone.getInt("Player", "stackCount"));
    }

    @Test
    public void theStoneEndsAtTheTitle() throws Exception {
        Phone.newGame();
        Phone.script("i 5 2 3 0 T \"m5\"");
        Phone.advance();
        Phone.talk(2, 3, 0);
        // Wait 7 is a choice box, where the left soft key accepts.
        assertEquals(7, Phone.waiting());
        Phone.press(Phone.LEFT_SOFT);
        Phone.advance();
        assertEquals(4, Phone.state());
        // The ending returns to the title state (4), with the map cleared.
        assertNull(Phone.get("GameScreen", "map"));
    }
}
