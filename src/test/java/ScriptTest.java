/*
 * Runs short scripts through the interpreter after a new game, then checks the flags or menu
 * choice they leave once state returns to 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The interpreter's branches, run as a trigger runs a script while walking.
 */
public class ScriptTest {

    @Test
    public void conditionsAndElseBlocksFollowEachVariable() throws Exception {
        Phone.newGame();
        Phone.script("a $M 5 b $m 30 a $F 2 4"
                + " d $M > 3 { a $F 7 1 } e { a $F 7 2 }"
                + " d $M < 3 { a $F 8 1 } e { a $F 8 2 }"
                + " d $m < 20 { a $F 9 1 } e { a $F 9 2 }"
                + " d $F 2 = 4 { a $F 10 1 }"
                + " d $F 2 <> 4 { a $F 11 1 }"
                + " d $L > 0 { a $F 12 1 } U");
        Phone.waitFor(() -> Phone.state() == 1, 3000);
        // With $M at 5 and $m at 30, flag 7 takes its if block and flags 8 and 9 their else
        // blocks. $F 2 equals 4, so the <> block never runs and flag 11 stays 0.
        assertArrayEquals(new byte[] {1, 2, 2, 1, 0, 1}, new byte[] {Phone.flag(7), Phone.flag(8), Phone.flag(9), Phone.flag(10), Phone.flag(11), Phone.flag(12)});
    }

    @Test
    public void casesRunOnlyTheMatchingOne() throws Exception {
        Phone.newGame();
        Phone.script("a $M 2 f $M g 1 a $F 7 1 h ; g 2 a $F 7 2 h ; g 3 a $F 7 3 h ; ]"
                + " f $M g 9 a $F 8 1 h ; ] a $F 9 1 U");
        Phone.waitFor(() -> Phone.state() == 1, 3000);
        // $M is 2, so only case 2 sets flag 7. The second switch has only case 9 and leaves flag 8
        // at 0, yet the line after it still sets flag 9.
        assertEquals(2, Phone.flag(7));
        assertEquals(0, Phone.flag(8));
        assertEquals(1, Phone.flag(9));
    }

    @Test
    public void theChoiceBoxAnswerPicksTheCase() throws Exception {
        Phone.newGame();
        Phone.script("x \"#\" 3 \"a\" \"b\" \"c\" f $u g 0 a $F 7 1 h ; g 2 a $F 7 3 h ; ] U");
        Phone.waitFor(() -> Phone.waiting() == 7, 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        Phone.waitFor(() -> Phone.state() == 1, 3000);
        // Two DOWN presses move the cursor from answer 0 to 2, and case 2 of the $u switch then
        // sets flag 7 to 3.
        assertEquals(2, Phone.getInt("GameScreen", "menuChoice"));
        assertEquals(3, Phone.flag(7));
    }
}
