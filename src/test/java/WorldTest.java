/*
 * Plays a new game in the emulator and checks the world: the first map, walking and the camera,
 * tile blocking and corner sliding, talking, trigger tiles and map changes, the bridge, the shop
 * and script errors. Tests move the hero with timed key holds and jump it with script "j"
 * commands, then read private state by reflection. Positions in fields are fixed point with eight
 * fraction bits, so pixel 75 is written 75 << 8.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest {

    private static Object map() throws Exception {
        return Phone.get("GameScreen", "map");
    }

    @Test
    public void newGamePlaysTheOpeningThenWalksOnTheFirstMap() throws Exception {
        Phone.newGame();
        assertEquals(0, Phone.mapIndex());
        assertEquals("小角村", Phone.field(map(), "mapName"));
        assertEquals(6, Phone.actors().length);
        assertEquals(1, Phone.flag(6));
        assertArrayEquals(new int[] {112, 96}, Phone.heroAt());
    }

    @Test
    public void walkingMovesTheHeroAndTheCameraWhileWanderersMove() throws Exception {
        Phone.newGame();
        Object dog = Phone.actors()[2];
        int dogX = (Integer) Phone.field(dog, "pixelX");
        Phone.hold(Phone.UP, 1500);
        int[] at = Phone.heroAt();
        assertEquals(112, at[0]);
        assertTrue(at[1] < 96);
        // The expected camera comes from the map's own clampScroll, fed the hero's position back
        // in fixed point, so only scrollY following it is checked.
        int[] scroll = (int[]) Phone.type("TileMap").getMethod("clampScroll", int.class, int.class)
                .invoke(map(), at[0] << 8, at[1] << 8);
        assertEquals(scroll[1], Phone.field(map(), "scrollY"));
        Phone.waitFor(() -> (Integer) Phone.field(dog, "pixelX") != dogX, 10000);
    }

    @Test
    public void tilesOfFlagsOneTwoAndThreeBlock() throws Exception {
        Phone.newGame();
        // Flag 3 at (5, 8) blocks the left half of its tile: walking left stops at its middle.
        Phone.hold(Phone.LEFT, 1500);
        // Tiles are 16 pixels, so tile 5 starts at 80 and its left half ends at 88, where the hero
        // stops.
        assertArrayEquals(new int[] {88, 96}, Phone.heroAt());
        // Flag 2 at (2, 8) blocks the right half: walking right stops with the box at its middle.
        Phone.script("j 1 8 U");
        Phone.hold(Phone.RIGHT, 1000);
        // Tile 2 spans 32 to 48 and its right half starts at 40, so the 14 wide box stops at x 26,
        // since 26 + 14 = 40.
        assertArrayEquals(new int[] {26, 96}, Phone.heroAt());
        // Flag 1, the house wall from (2, 3) to (4, 4), blocks the whole tile.
        Phone.script("j 5 3 U");
        Phone.hold(Phone.LEFT, 1000);
        // The wall's last column ends at (4 + 1) × 16 = 80, so a hero put in column 5 cannot move
        // left at all.
        assertArrayEquals(new int[] {80, 36}, Phone.heroAt());
    }

    @Test
    public void aSpriteOverTheCornerOfABlockSlidesPastIt() throws Exception {
        Phone.newGame();
        // The hero, 14 wide, 5 pixels over the wall's last column, slides right and walks on up.
        Phone.script("j 4 5 U");
        Phone.waitFor(() -> Phone.state() == 1, 3000);
        Phone.setField(Phone.hero(), "pixelX", 75 << 8);
        Phone.hold(Phone.UP, 1000);
        // The slide ends flush with the wall at x 80, and y below 60 shows the hero went on up.
        assertEquals(80, Phone.heroAt()[0]);
        assertTrue(Phone.heroAt()[1] < 60);
        // A sprite 10 high stepping left, its top 4 pixels over the wall's lower row, slides down.
        Object sprite = Phone.type("Sprite").getConstructor(int.class).newInstance(10);
        Phone.setField(sprite, "frameWidth", 16);
        Phone.setField(sprite, "pixelX", 79 << 8);
        Phone.setField(sprite, "pixelY", 56 << 8);
        Phone.setField(sprite, "direction", (byte) 2);
        Phone.invoke(sprite, "alignToGrid", map());
        // alignToGrid moves the bare sprite 1 right, from 79 to 80, and 4 down, from 56 to 60.
        assertArrayEquals(new int[] {80, 60}, Phone.at(sprite));
    }

    @Test
    public void talkingRunsTheActorsScriptWithItsBranches() throws Exception {
        Phone.newGame();
        Phone.script("j 4 8 u 99 0 U");
        Phone.waitFor(() -> Phone.state() == 1, 3000);
        Phone.press(Phone.FIVE);
        Phone.waitFor(() -> Phone.state() == 6 && Phone.getInt("GameScreen", "nextState") == 3, 3000);
        Object box = Phone.get("GameScreen", "dialogBox");
        assertEquals("小虎", Phone.field(box, "tip"));
        assertEquals("我叫小虎。", Phone.dialog());
        Phone.advance();
        // flagValue rises with each talk, 1 then 2, so the script takes a different branch each
        // time.
        assertEquals(1, Phone.getInt("GameScreen", "flagValue"));
        Phone.press(Phone.FIVE);
        Phone.advance();
        assertEquals(2, Phone.getInt("GameScreen", "flagValue"));
        // Without ten coins he asks for none; with them, the choice box decides.
        Phone.press(Phone.FIVE);
        Phone.advance();
        assertEquals(0, Phone.gold());
        Phone.set("Player", "gold", 25);
        Phone.press(Phone.FIVE);
        Phone.advance();
        Phone.press(Phone.LEFT_SOFT);
        Phone.advance();
        // With 25 coins the choice box appears, LEFT_SOFT accepts, and ten coins go: 25 − 10 = 15.
        assertEquals(15, Phone.gold());
    }

    @Test
    public void walkingIntoASolidActorRunsItsScript() throws Exception {
        Phone.newGame();
        Phone.script("j 4 8 U");
        Phone.hold(Phone.UP, 600);
        // Walking into the actor, with no key to talk, opens the same dialog.
        Phone.waitFor(() -> Phone.waiting() == 3, 3000);
        assertEquals("我叫小虎。", Phone.dialog());
    }

    @Test
    public void triggerTilesRunCkwayAndTheWaysBetweenMapsWithTheSnow() throws Exception {
        Phone.newGame();
        Phone.script("j 4 8 U");
        Phone.hold(Phone.DOWN, 400);
        Phone.waitFor(() -> Phone.waiting() == 5, 3000);
        assertEquals(1, Phone.getInt("GameScreen", "wayIndex"));
        assertTrue(Phone.message().startsWith("告示"));
        Phone.advance();
        // Stepping down from (4, 8) hits a trigger tile running way 1, which shows a notice and,
        // once advanced, puts the hero at (64, 120).
        assertArrayEquals(new int[] {64, 120}, Phone.heroAt());

        Phone.script("j 7 1 U");
        Phone.hold(Phone.UP, 400);
        Phone.advance();
        // Going up from (7, 1) leads to map 5 and starts a weather effect. Walking back down
        // returns to map 0 at (112, 12), clears it and restores the 6 actors.
        assertEquals(5, Phone.mapIndex());
        assertEquals("雪原", Phone.field(map(), "mapName"));
        assertArrayEquals(new int[] {80, 144}, Phone.heroAt());
        assertNotNull(Phone.get("GameScreen", "weatherEffect"));

        Phone.hold(Phone.DOWN, 400);
        Phone.advance();
        assertEquals(0, Phone.mapIndex());
        assertArrayEquals(new int[] {112, 12}, Phone.heroAt());
        assertNull(Phone.get("GameScreen", "weatherEffect"));
        assertEquals(6, Phone.actors().length);
    }

    @Test
    public void theBridgeBlocksUntilTheChiefOpensItThenRaisesTheHero() throws Exception {
        Phone.newGame();
        Phone.script("j 6 10 U");
        Phone.hold(Phone.DOWN, 800);
        assertArrayEquals(new int[] {96, 120}, Phone.heroAt());
        Phone.talk(3, 6, 0);
        assertEquals(1, Phone.getInt("Player", "highlightLevel"));
        Phone.script("j 6 10 U");
        Phone.hold(Phone.DOWN, 250);
        // The short first hold reaches the bridge, which now lets the hero on highlighted. The
        // rest of the walk crosses to y 144, where the highlight ends.
        Phone.waitFor(() -> (Boolean) Phone.get("Player", "highlighted"), 2000);
        Phone.hold(Phone.DOWN, 1000);
        assertArrayEquals(new int[] {96, 144}, Phone.heroAt());
        assertFalse((Boolean) Phone.get("Player", "highlighted"));
    }

    @Test
    public void theShopSellsWhatGoldPays() throws Exception {
        Phone.newGame();
        Phone.talk(12, 6, 0);
        // The shop opens on waiting 7, the value the choice box gives in the script tests.
        // LEFT_SOFT takes the first entry into the item list on waiting 8.
        assertEquals(7, Phone.waiting());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.waiting() == 8, 3000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.state() == 8, 3000);
        assertEquals("钱不够", Phone.message());
        Phone.press(Phone.FIVE);
        Phone.waitFor(() -> Phone.waiting() == 8, 3000);
        Phone.set("Player", "gold", 100);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.state() == 8, 3000);
        assertEquals("购买木刀", Phone.message());
        // At 0 coins the first item fails, while at 100 it sells for 20, leaving 80 and one item
        // in the inventory.
        assertEquals(80, Phone.gold());
        assertEquals(1, Phone.getInt("Player", "inventoryCount"));
        Phone.press(Phone.FIVE);
        Phone.waitFor(() -> Phone.waiting() == 8, 3000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.advance();
        assertEquals(1, Phone.state());

        // The better goods wait for level 3.
        Phone.talk(12, 6, 0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.waiting() == 3, 3000);
        // Below level 3 the second entry answers only with this line.
        assertEquals("等你升到3级再来吧。", Phone.dialog());
        Phone.advance();
        Phone.setField(Phone.hero(), "level", 3);
        Phone.talk(12, 6, 0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.waiting() == 8, 3000);
        int[] offered = (int[]) Phone.field(Phone.get("GameScreen", "itemList"), "items");
        assertEquals(17, offered[0]);
        // At level 3 the list starts at item 17, and its seventeenth entry is item 33.
        assertEquals(33, offered[16]);
    }

    @Test
    public void theShopBuysEquipmentAtHalfPrice() throws Exception {
        Phone.newGame();
        Phone.script("I 3 U");
        Phone.talk(12, 6, 0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.waiting() == 9, 3000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.state() == 8, 3000);
        // Two DOWN presses pick selling. The item from "I 3" sells for 60 coins, half a price of
        // 120, and leaves the inventory empty.
        assertEquals("卖出长剑,得到60个银币", Phone.message());
        assertEquals(60, Phone.gold());
        assertEquals(0, Phone.getInt("Player", "inventoryCount"));
    }

    @Test
    public void theUnknownWordIsReportedAndTheScriptGoesOn() throws Exception {
        Phone.newGame();
        Phone.script("W b $m 5 U");
        Phone.waitFor(() -> Phone.waiting() == 5, 3000);
        assertEquals("脚本错误：W不可识别！", Phone.message());
        Phone.advance();
        // The script goes on past the reported word, so b $m 5 still raises gold from 0 to 5.
        assertEquals(5, Phone.gold());
    }
}
