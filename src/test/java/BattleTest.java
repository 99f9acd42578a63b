/*
 * Plays battles end to end through Phone. Each test starts a fresh game and opens a fight from a
 * script, then plays turns by pressing keys and reading the game's static fields back. The helpers
 * build on each other: fight waits for the first member's turn, and command opens the command
 * wheel and moves to one command. Attack and skill add the target or list choice, resolve waits
 * out a round, and win loops until the battle is left. Tests set stats by reflection before
 * acting, so damage, rewards and enemy choices can be checked with exact numbers.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {

    /**
     * Read again on every call, because the waits below poll it while the game keeps running
     * between presses.
     */
    private static int menuState() throws Exception {
        return Phone.getInt("GameScreen", "menuState");
    }

    /**
     * Tests hold these member references across rounds, so assertSame can check who remains after
     * a member leaves.
     */
    private static Object[] party() throws Exception {
        return (Object[]) Phone.get("GameScreen", "party");
    }

    /** Starts a battle from a script and waits for the first member's turn. */
    private static void fight(String script) throws Exception {
        Phone.script(script);
        // Returns only once the battle state (7) shows a member's turn (menuState 1), so callers
        // can issue commands at once.
        Phone.waitFor(() -> Phone.state() == 7 && menuState() == 1, 5000);
    }

    /** Opens the command wheel for the member whose turn it is and picks a command. */
    private static void command(int command) throws Exception {
        // The longer limit covers the enemy's actions between one member's command and the next
        // turn.
        Phone.waitFor(() -> Phone.state() == 7 && menuState() == 1, 15000);
        Phone.press(Phone.LEFT_SOFT);
        // The wheel must be open (menuState 2) before the cursor keys mean anything.
        Phone.waitFor(() -> menuState() == 2, 3000);
        // Brings the cursor back to entry 0 from wherever it was left, so the key table below can
        // assume that start.
        while (Phone.getInt("GameScreen", "menuCursor") != 0) {
            Phone.press(Phone.UP);
        }
        // Keys from entry 0 for each command index: 0 needs none, 1 two DOWNs, 2 RIGHT, 3 LEFT, 4
        // one DOWN. The tests use 1 to rest, 2 for items (menuState 3), 3 for skills (menuState 4)
        // and 4 for equipment (menuState 10).
        int[][] keys = {{}, {Phone.DOWN, Phone.DOWN}, {Phone.RIGHT}, {Phone.LEFT}, {Phone.DOWN}};
        for (int key : keys[command]) {
            Phone.press(key);
        }
        Phone.press(Phone.LEFT_SOFT);
    }

    private static void attack(int enemy) throws Exception {
        command(0);
        Phone.waitFor(() -> menuState() == 5, 3000);
        // Steps the enemy cursor right until enemyIndex equals the wanted enemy; for example,
        // attack(1) from index 0 takes one press.
        while (Phone.getInt("GameScreen", "enemyIndex") != enemy) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.LEFT_SOFT);
    }

    /** Picks the skill at a list position and, for a single target, the first enemy. */
    private static void skill(int position) throws Exception {
        command(3);
        Phone.waitFor(() -> menuState() == 4, 3000);
        // The skill list cursor starts at the top, so position 2 takes two DOWN presses. Nothing
        // is awaited after the confirm, so callers wait for a message (state 8) when a skill is
        // refused.
        for (int i = 0; i < position; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
    }

    /** Waits for the round to play out, up to the next turn of the party or the battle's end. */
    private static void resolve() throws Exception {
        // Stops on any of three conditions: the battle state is left, a member's turn comes round
        // (menuState 1), or menuState is 8. The 30-second limit covers a whole round.
        Phone.waitFor(() -> Phone.state() != 7 || menuState() == 1 || menuState() == 8, 30000);
    }

    /** Attacks the first enemy each turn and confirms the messages until the script goes on. */
    private static void win() throws Exception {
        while (true) {
            // State is read once per pass, so every branch below judges the same value.
            int state = Phone.state();
            if (state == 7 && menuState() == 1) {
                attack(0);
            } else if (state == 8) {
                // State 8 is a message box, which 5 confirms.
                Phone.press(Phone.FIVE);
            } else if (state != 7) {
                // Outside battle and messages, advance runs the rest of the script, so callers
                // check map and flags after it has finished.
                Phone.advance();
                return;
            } else {
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void walkingIntoAMonsterFightsItAndWinning() throws Exception {
        Phone.newGame();
        Phone.script("i 5 10 10 2 T \"m5\"");
        Phone.advance();
        // Holding LEFT for 1.5 seconds walks the hero into the monster. The battle is shown on map
        // 90, as asserted next.
        Phone.hold(Phone.LEFT, 1500);
        Phone.waitFor(() -> Phone.state() == 7, 5000);
        assertEquals(90, Phone.mapIndex());
        assertEquals(1, Phone.stat(Phone.actors()[0], "level"));
        win();
        // After the win, the script returns the hero to map 5 with flag 5 set. The beaten monster
        // is no longer among the map's actors.
        assertEquals(5, Phone.mapIndex());
        assertEquals(1, Phone.flag(5));
        for (Object actor : Phone.actors()) {
            assertNotEquals("雪狼", Phone.field(actor, "name"));
        }
        assertTrue(Phone.gold() >= 8);
        int drop = ((int[]) Phone.get("Player", "stackIds"))[0];
        // The drop is one of two stack ids, 13 or 15, so both are accepted.
        assertTrue(drop == 13 || drop == 15);
        assertEquals(16, Phone.stat(Phone.hero(), "experience"));
    }

    @Test
    public void aDefeatEndsAtTheTitle() throws Exception {
        Phone.newGame();
        // With 1 HP, resting (command 1) leaves the hero to the enemy's attack, and the defeat
        // message follows.
        Phone.setField(Phone.hero(), "hp", 1);
        fight("C 90 k 1 n 0 1 5 6 0 D E U");
        command(1);
        Phone.waitFor(() -> Phone.state() == 8, 15000);
        assertEquals("战斗失败", Phone.message());
        Phone.press(Phone.FIVE);
        // Confirming the defeat message leads to the title state (4).
        Phone.waitFor(() -> Phone.state() == 4, 5000);
    }

    @Test
    public void attackRestItemAndTheFallenMemberLeaving() throws Exception {
        Phone.newGame();
        Phone.script("a $H 1 H 13 2 U");
        fight("C 90 k 1 n 0 1 1 2 0 D E U");
        Object hero = party()[0];
        Object ally = party()[1];
        Object enemy = Phone.actors()[0];
        // Enemy HP 500 keeps it alive for every round. Ally MP 0 makes the rest's regain visible,
        // and ally HP 30 leaves room for the potion to heal.
        Phone.setField(enemy, "hp", 500);
        Phone.setField(ally, "mp", 0);
        Phone.setField(ally, "hp", 30);
        // The hero's attack: ((2 - 4) floored to 0 + (2 - 0) + (2 - 0)) * 3 / 5 = 2.
        attack(0);
        // The party is the hero and then the ally, so each round takes two commands before
        // resolve.
        command(1);
        resolve();
        assertEquals(498, Phone.stat(enemy, "hp"));
        // Rest restores 2 + maxMp / 5 from 0; for example, maxMp 20 gives 6.
        assertEquals(2 + Phone.stat(ally, "maxMp") / 5, Phone.stat(ally, "mp"));
        // An item is taken from its stack when chosen and heals the chosen member.
        int allyHp = Phone.stat(ally, "hp");
        command(2);
        // The item list is menuState 3 and the member choice is menuState 9. RIGHT moves the
        // choice from the hero to the ally.
        Phone.waitFor(() -> menuState() == 3, 3000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> menuState() == 9, 3000);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> ((int[]) Phone.get("Player", "stackQuantities"))[0] == 1, 3000);
        command(1);
        resolve();
        // Allows the 20-point heal minus up to 4 points of enemy damage, capped at maxHp. For
        // example, HP 30 with maxHp 60 must reach at least min(48, 60) - 2 = 46.
        assertTrue(Phone.stat(ally, "hp") >= Math.min(allyHp + 20 - 2, Phone.stat(ally, "maxHp")) - 2);
        // A member at 1 HP falls to the enemy and leaves the party with 1 HP.
        Phone.setField(ally, "hp", 1);
        // At 500 HP the hero cannot fall, so only the ally can leave. Each loop pass is one round
        // of two rests.
        Phone.setField(hero, "hp", 500);
        Phone.setField(hero, "maxHp", 500);
        while (party().length == 2) {
            command(1);
            command(1);
            resolve();
        }
        assertSame(hero, party()[0]);
        assertEquals(1, Phone.stat(ally, "hp"));
        assertEquals(1, Phone.getInt("GameScreen", "partySize"));
    }

    @Test
    public void skillsNeedTheirWeaponAndMagicThenHitOneOrEveryEnemy() throws Exception {
        Phone.newGame();
        Phone.script("a $H 1 J 0 3 J 0 0 U");
        fight("C 90 k 2 n 0 1 1 2 0 n 1 100 1 2 0 D E U");
        Object hero = party()[0];
        Object ally = party()[1];
        Object[] enemies = Phone.actors();
        for (Object enemy : enemies) {
            Phone.setField(enemy, "hp", 500);
        }
        skill(0);
        // The first skill is refused, and its message is shown in state 8.
        Phone.waitFor(() -> Phone.state() == 8, 3000);
        assertEquals("大青山没有装备刀", Phone.message());
        Phone.press(Phone.FIVE);
        Phone.setField(hero, "mp", 1);
        // After the message, the skill list is still open, so DOWN moves straight to the next
        // skill.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.state() == 8, 3000);
        assertEquals("魔法不足", Phone.message());
        Phone.press(Phone.FIVE);
        // The two right soft presses close the list and the wheel, so the hero's turn is spent
        // resting.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        command(1);
        // The ally's area skill 雷暴 (skill 2) hits both enemies with its own stats added.
        int expected = Math.max(0, Phone.stat(ally, "attack") + 1 - 4) + Phone.stat(ally, "agility") + 2 + Phone.stat(ally, "luck") + 1;
        skill(2);
        resolve();
        // For example, attack 5, agility 3 and luck 2 give max(0, 2) + 5 + 3 = 10, which leaves
        // each enemy at 490.
        assertEquals(500 - expected, Phone.stat(enemies[0], "hp"));
        assertEquals(500 - expected, Phone.stat(enemies[1], "hp"));
        // Assumes the ally entered the fight at full MP, so the area skill's cost of 6 is all that
        // is missing.
        assertEquals(Phone.stat(ally, "maxMp") - 6, Phone.stat(ally, "mp"));
    }

    @Test
    public void aQueuedAttackOnAFallenEnemyTurnsToTheFirstLeft() throws Exception {
        Phone.newGame();
        Phone.script("a $H 1 U");
        fight("C 90 k 2 n 0 1 1 2 0 n 1 100 1 2 0 D E U");
        Object[] enemies = Phone.actors();
        Phone.setField(enemies[0], "hp", 500);
        // At 1 HP the second enemy falls to the hero's attack. The ally's attack, queued on the
        // same enemy, then has to land on enemy 0.
        Phone.setField(enemies[1], "hp", 1);
        attack(1);
        attack(1);
        resolve();
        // The fallen enemy is removed from the actors array, not just left at 0 HP.
        assertEquals(1, Phone.actors().length);
        assertTrue(Phone.stat(enemies[0], "hp") < 500);
    }

    @Test
    public void equipInBattleAndTheAllysRefusal() throws Exception {
        Phone.newGame();
        Phone.script("a $H 1 I 0 U");
        fight("C 90 k 1 n 0 1 1 2 0 D E U");
        command(4);
        // The equipment list is menuState 10. Its first entry is the item the script added.
        Phone.waitFor(() -> menuState() == 10, 3000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.state() == 8, 3000);
        assertEquals("装备木刀", Phone.message());
        assertEquals(0, Phone.stat(Phone.hero(), "weaponSlot"));
        Phone.press(Phone.FIVE);
        // After the message, the right soft and RIGHT presses come before the ally's equip
        // command. That command answers with a refusal message instead of the list.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT);
        command(4);
        Phone.waitFor(() -> Phone.state() == 8, 3000);
        assertEquals("绿儿不能使用任何装备", Phone.message());
    }

    @Test
    public void victoryGivesSharesLevelsGoldAndTheStrongEnemysDrop() throws Exception {
        Phone.newGame();
        Object hero = Phone.hero();
        Phone.setField(hero, "experience", 200);
        // Attack 400 makes one hit kill the level-16 enemy. The starting experience adds to the
        // share so that several levels follow.
        Phone.setField(hero, "attack", 400);
        fight("C 91 k 1 n 0 13 16 17 1 D E U");
        Object enemy = Phone.actors()[0];
        assertEquals(16, Phone.stat(enemy, "level"));
        win();
        // Kill credit and share: 26 + 26 / 1 / 2; the levels then come one after another.
        assertTrue(Phone.stat(hero, "level") >= 3);
        assertTrue(Phone.stat(hero, "experience") < Phone.stat(hero, "expToNext"));
        // The range allows 8 gold per enemy level plus 0 to 9 more: 128 to 137 here.
        assertTrue(Phone.gold() >= 16 * 8 && Phone.gold() <= 16 * 8 + 9);
        assertEquals(40, ((int[]) Phone.get("Player", "stackIds"))[0]);
    }

    @Test
    public void enemiesChooseTheirActionsByLevel() throws Exception {
        Phone.newGame();
        fight("C 90 k 4 n 0 1 3 4 0 n 1 1 10 11 0 n 2 1 20 21 0 n 3 1 70 71 0 D E U");
        Object[] enemies = Phone.actors();
        java.util.Set<Integer>[] seen = new java.util.Set[4];
        for (int e = 0; e < 4; e++) {
            seen[e] = new java.util.TreeSet<>();
            for (int i = 0; i < 400; i++) {
                // Each enemy is asked 400 times, so every action its level allows shows up in its
                // set with near certainty.
                Phone.call("GameScreen", "aiAction", enemies[e]);
                seen[e].add(Phone.stat(enemies[e], "action"));
            }
        }
        // The first enemy only ever picks action 0. Each later enemy adds its own action codes,
        // and the last never picks 0.
        assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList(0)), seen[0]);
        assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList(0, 2000, 2005)), seen[1]);
        assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList(0, 2003, 2008)), seen[2]);
        assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList(2004, 2006, 2013, 2021)), seen[3]);
    }
}
