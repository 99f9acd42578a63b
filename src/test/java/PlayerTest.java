/*
 * Tests Player's equipment slots, stacks, purchases and save record on one running game. The
 * emulator starts once per class. Before each test, the static counts and gold are reset and a new
 * Player is built with the argument 12, so every test begins with an empty shared inventory.
 * equipNew adds an item to the end of the inventory and equips that last entry.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Player's equipment slots and its shared inventory, with the game's tables from "init".
 */
public class PlayerTest {

    private Object player;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.title();
    }

    @Before
    public void emptyInventory() throws Exception {
        // Zeroing the counts is enough: every read goes through them, and Phone.inventory copies
        // only inventoryCount entries.
        Phone.set("Player", "inventoryCount", 0);
        Phone.set("Player", "stackCount", 0);
        Phone.set("Player", "gold", 0);
        player = Phone.type("Player").getConstructor(int.class).newInstance(12);
    }

    private int slot(String name) throws Exception {
        return (Integer) Phone.field(player, name);
    }

    private void equipNew(int id) throws Exception {
        Phone.call("Player", "addToInventory", id);
        Phone.invoke(player, "equip", Phone.getInt("Player", "inventoryCount") - 1);
    }

    @Test
    public void equipmentTakesItsSlotAndGivesBackWhatItDisplaces() throws Exception {
        equipNew(0);
        assertEquals(0, slot("weaponSlot"));
        // Equipping takes the item out of the inventory.
        assertArrayEquals(new int[0], Phone.inventory());
        equipNew(10);
        assertEquals(10, slot("offhandSlot"));
        // A two-handed sword takes the weapon's place and hands the shield back too.
        equipNew(5);
        assertEquals(5, slot("weaponSlot"));
        assertEquals(-1, slot("offhandSlot"));
        // Both displaced pieces go back in the order weapon, then shield. Attack is the base 2
        // plus the two-handed sword's 10.
        assertArrayEquals(new int[] {0, 10}, Phone.inventory());
        assertEquals(2 + 10, slot("attack"));
        // A shield displaces the two-handed sword.
        Phone.invoke(player, "equip", 1);
        assertEquals(10, slot("offhandSlot"));
        assertEquals(-1, slot("weaponSlot"));
        assertArrayEquals(new int[] {0, 5}, Phone.inventory());
        assertEquals(2, slot("attack"));
        equipNew(7);
        equipNew(9);
        assertEquals(7, slot("armorSlot"));
        assertEquals(9, slot("accessorySlot"));
        equipNew(12);
        assertEquals(12, slot("armorSlot"));
        // The new armor 12 displaces armor 7, which is appended to give {0, 5, 7}. Defense then
        // sums four parts.
        assertArrayEquals(new int[] {0, 5, 7}, Phone.inventory());
        assertEquals(2 + 3 + 4 + 1, slot("defense"));
    }

    @Test
    public void stacksMergeCountDownAndCloseUp() throws Exception {
        Phone.call("Player", "addItem", 13, 2);
        Phone.call("Player", "addItem", 15, 1);
        Phone.call("Player", "addItem", 13, 1);
        assertEquals(2, Phone.getInt("Player", "stackCount"));
        // Adding an id that already has a stack merges into it: 2 + 1 gives 3 in stack 0.
        assertEquals(3, ((int[]) Phone.get("Player", "stackQuantities"))[0]);
        Phone.call("Player", "consumeStack", 0);
        assertEquals(2, ((int[]) Phone.get("Player", "stackQuantities"))[0]);
        Phone.call("Player", "consumeStack", 1);
        // A stack used down to 0 is removed.
        assertEquals(1, Phone.getInt("Player", "stackCount"));
        Phone.call("Player", "addItem", 15, 1);
        Phone.call("Player", "consumeStack", 0);
        Phone.call("Player", "consumeStack", 0);
        assertEquals(1, Phone.getInt("Player", "stackCount"));
        // Stacks shift down when one closes. After 13 runs out, stack 15 moves from index 1 to
        // index 0.
        assertEquals(15, ((int[]) Phone.get("Player", "stackIds"))[0]);
    }

    @Test
    public void acquiringChargesOnlyForWhatIsStored() throws Exception {
        Phone.set("Player", "gold", 100);
        assertTrue((Boolean) Phone.call("Player", "acquireItem", 0));
        assertTrue((Boolean) Phone.call("Player", "acquireItem", 13));
        // Item 0 costs 20 and item 13 costs 10 here, leaving 70 of the 100.
        assertEquals(100 - 20 - 10, Phone.gold());
        assertArrayEquals(new int[] {0}, Phone.inventory());
        assertEquals(13, ((int[]) Phone.get("Player", "stackIds"))[0]);
        Phone.set("Player", "inventoryCount", 100);
        // With inventoryCount forced to 100, acquireItem fails and gold stays at 70.
        assertFalse((Boolean) Phone.call("Player", "acquireItem", 1));
        assertEquals(70, Phone.gold());
    }

    @Test
    public void theSaveRecordReadsBackAsWritten() throws Exception {
        equipNew(3);
        equipNew(7);
        Phone.invoke(player, "addSkill", 4);
        Phone.call("Player", "addToInventory", 34);
        Phone.call("Player", "addItem", 15, 2);
        Phone.set("Player", "gold", 321);
        Phone.set("Player", "highlightLevel", (byte) 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The static inventory part is written first and the instance state after it. Loading must
        // read them in the same order.
        Phone.call("Player", "saveInventory", out);
        Phone.invoke(player, "saveState", out);

        // Reuses the @Before reset, so the load fills a fresh Player and emptied statics.
        emptyInventory();
        Phone.set("Player", "highlightLevel", (byte) 0);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Phone.call("Player", "loadInventory", in);
        Phone.invoke(player, "loadState", in);
        assertArrayEquals(new int[] {34}, Phone.inventory());
        assertEquals(2, ((int[]) Phone.get("Player", "stackQuantities"))[0]);
        assertEquals(321, Phone.gold());
        assertEquals((byte) 1, Phone.get("Player", "highlightLevel"));
        assertEquals(3, slot("weaponSlot"));
        assertEquals(7, slot("armorSlot"));
        // Attack is rebuilt from the loaded weapon 3: base 2 plus 6.
        assertEquals(2 + 6, slot("attack"));
        assertEquals(4, ((int[]) Phone.field(player, "skillIds"))[slot("skillCount") - 1]);
    }
}
