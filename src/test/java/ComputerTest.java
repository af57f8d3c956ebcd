import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 5: against the computer, whose level a won match raises, and which plans its shot and then plays the player's key steps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComputerTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    /** From the main menu to the player's first aim against the computer. */
    static void startAgainstTheComputer() throws Exception {
        Phone.openMenuItem(0);
        Phone.waitState(131073);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 720910);
        Phone.press(Phone.FIRE, 720898);
        Phone.press(Phone.FIRE, 720899);
    }

    @Test
    public void job05aWinningTheMatchRaisesTheComputersLevelAndTheStoreKeepsIt() throws Exception {
        startAgainstTheComputer();
        // Two racks cleared in a row make up the won match.
        for (int rack = 0; rack < 2; rack++) {
            if (rack == 1) {
                // From the second rack on, the first screen of the opening sequence is skipped.
                Phone.press(Phone.FIRE, 720898);
                Phone.press(Phone.FIRE, 720899);
            }
            // the 1 touching the cue ball at the lip of a side pocket, the rest, the 9 too, past a corner pocket's line
            BilliardsGame board = Phone.board();
            board.placePuck(0, Phone.fixed(14), Phone.fixed(60), 0);
            board.placePuck(1, Phone.fixed(9.5), Phone.fixed(60), 0);
            Phone.pastTheCorner(board, 2);
            Phone.pad().setPosition(Phone.fixed(14), Phone.fixed(112));
            Phone.press(Phone.SOFT_LEFT, 720901);
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitState(720906);
        }
        Phone.press(Phone.FIRE, 720912);
        Phone.press(Phone.FIRE, Phone.MAIN_MENU);
        assertEquals(1, Phone.getInt(GameScreen.class, "levelIndex"));
        DataInputStream saved = Phone.record(3);
        // The first int is the best stage; the computer level follows it.
        saved.readInt();
        assertEquals("kept in the store at the match's end", 1, saved.readInt());
    }

    @Test
    public void job05bAfterThePlayersMissTheComputerPlansAndShootsThroughTheSameSteps() throws Exception {
        startAgainstTheComputer();
        // at a side pocket, far from the rack: short of it no ball is hit, in it the cue ball is: a foul
        Phone.pad().setPosition(Phone.fixed(8), Phone.fixed(58.5));
        Phone.press(Phone.SOFT_LEFT, 720901);
        Phone.press(Phone.SOFT_LEFT);

        final Hashtable seen = new Hashtable();
        // This collects every state the computer's turn passes through, until it reaches 720903.
        Phone.waitFor("the computer's shot", new Phone.Condition() {
            public boolean holds() {
                int state = Phone.state();
                if (Phone.getInt(GameScreen.class, "currentPlayer") == 1) {
                    // A Hashtable only takes objects, so the state is boxed.
                    seen.put(new Integer(state), Boolean.TRUE);
                }
                return seen.containsKey(new Integer(720903));
            }
        });
        assertEquals("the computer's turn", 1, Phone.ints("playerType")[1]);
        int[] steps = {720914, 720899, 720900, 720901};
        for (int i = 0; i < steps.length; i++) {
            assertTrue("went through " + steps[i], seen.containsKey(new Integer(steps[i])));
        }
        SteeringController computer = (SteeringController) Phone.get(GameScreen.class, "computer");
        // The pad has to end up on the target the computer planned, in both components.
        assertEquals("aimed where it planned", computer.getTarget()[0], Phone.pad().getTarget()[0]);
        assertEquals(computer.getTarget()[1], Phone.pad().getTarget()[1]);
    }
}
