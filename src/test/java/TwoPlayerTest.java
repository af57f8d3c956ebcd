/*
 * Drives one running copy of the game through Phone with key presses and checks the screen state
 * it reaches after each. The methods run in name order and share the app started once in boot, so
 * job07 begins from the ball in hand that job06 leaves to player 2, and job08 from the shot that
 * job07 fired. Each test reaches into GameScreen fields and into the live board and pad to check
 * what the keys did.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Two players, and in that game a whole shot with every control, its ball-in-hand refusal and the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPlayerTest {
    /**
     * These state codes are compared with Phone.state(), and the two-argument press is given the
     * state the test expects next.
     */
    static final int BALL_IN_HAND = 720898;
    static final int AIM = 720899;
    static final int SPIN = 720900;
    static final int POWER = 720901;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    static int currentPlayer() {
        // Reads the GameScreen field of this name, which is 0 for the first player and 1 for the
        // second.
        return Phone.getInt(GameScreen.class, "currentPlayer");
    }

    @Test
    public void job06BothPickATokenAndALengthAndTheTurnPassesAfterAMiss() throws Exception {
        Phone.openMenuItem(0);
        Phone.waitState(131073);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 720907);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE, 720908);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE, 720909);
        int[] tokens = Phone.ints("cursor");
        // The second player's cursor stays at 0, so both cannot hold the same token.
        assertEquals("player 1's token", 1, tokens[0]);
        assertEquals("player 2 cannot take it", 0, tokens[1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 720910);
        assertEquals("three racks", 3, Phone.getInt(GameScreen.class, "roundLimit"));
        Phone.press(Phone.FIRE, BALL_IN_HAND);
        assertEquals(0, currentPlayer());
        Phone.press(Phone.FIRE, AIM);
        // at a side pocket, far from the rack: short of it no ball is hit, in it the cue ball is: a foul
        Phone.pad().setPosition(Phone.fixed(8), Phone.fixed(58.5));
        Phone.press(Phone.SOFT_LEFT, POWER);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("player 2's ball in hand", new Phone.Condition() {
            public boolean holds() {
                return Phone.state() == BALL_IN_HAND && currentPlayer() == 1;
            }
        });
        // The foul gives player 2 no win.
        assertEquals(0, Phone.ints("wins")[1]);
    }

    @Test
    public void job07BallInHandAimSpinAndPowerSendTheCueBallWhereTheyWereSet() throws Exception {
        BilliardsGame board = Phone.board();
        PadController cue = Phone.pad();
        int[] start = (int[]) board.getPuckState(0).clone();
        Phone.hold(Phone.LEFT, 4);
        // Holding LEFT during ball in hand lowers the cue ball's y.
        assertTrue("the cue ball follows the keys", board.getPuckState(0)[1] < start[1]);

        int[] ball = board.getPuckState(board.getTargetPuck());
        int[] free = (int[]) board.getPuckState(0).clone();
        // Two units from the target ball, the spot overlaps it, so FIRE is refused and string 34
        // is expected to match the refusal text.
        cue.setCuePosition(ball[0], ball[1] + Phone.fixed(2));
        Phone.press(Phone.FIRE, 720915);
        assertEquals("母球不能放在这里", Assets.getString(34));
        Phone.waitState(BALL_IN_HAND);
        // The spot saved before the refusal is restored so the rest of the shot starts from a
        // legal place.
        cue.setCuePosition(free[0], free[1]);
        Phone.press(Phone.FIRE, AIM);

        int[] target = (int[]) cue.getTarget().clone();
        Phone.hold(Phone.UP, 3);
        assertTrue("the aim point follows the keys", cue.getTarget()[0] > target[0]);
        Phone.press(Phone.FIRE, SPIN);
        // These presses repeat the spin round trip from RulesTest, this time through the running
        // screen.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertFalse(cue.isSurfaceMode());
        Phone.press(Phone.UP);
        assertTrue("past the top: the 3x3 grid", cue.isSurfaceMode());
        Phone.press(Phone.DOWN);
        assertFalse("past the grid's bottom: the ball again", cue.isSurfaceMode());
        Phone.press(Phone.UP);
        assertTrue(cue.isSurfaceMode());
        Phone.press(Phone.FIRE, BALL_IN_HAND);
        Phone.press(Phone.FIRE, AIM);

        final int[] from = (int[]) board.getPuckState(0).clone();
        int[] aim = cue.getTarget();
        // Longs hold the differences, because a 100-unit gap is 6553600, and its square, about
        // 4.3e13, overflows an int.
        long aimX = aim[0] - from[0];
        long aimY = aim[1] - from[1];
        Phone.press(Phone.SOFT_LEFT, POWER);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the cue ball to roll", new Phone.Condition() {
            public boolean holds() {
                int[] now = Phone.board().getPuckState(0);
                return Math.abs(now[0] - from[0]) + Math.abs(now[1] - from[1]) > Phone.fixed(2);
            }
        });
        int[] now = board.getPuckState(0);
        long movedX = now[0] - from[0];
        long movedY = now[1] - from[1];
        // The long sums are cast to double before they are multiplied, because that product can
        // pass the long range.
        double cos = (movedX * aimX + movedY * aimY)
                / Math.sqrt((double) (movedX * movedX + movedY * movedY) * (aimX * aimX + aimY * aimY));
        // A cosine above 0.95 keeps the roll within about 18 degrees of the aim.
        assertTrue("toward the aim point: " + cos, cos > 0.95);
    }

    @Test
    public void job08BackToTheGameAfterACancelledMainMenuReturnsToTheSameShot() throws Exception {
        Phone.waitFor("a player's aim", new Phone.Condition() {
            public boolean holds() {
                int state = Phone.state();
                return state == AIM || state == BALL_IN_HAND;
            }
        });
        int shot = Phone.state();
        // SOFT_RIGHT opens the pause menu; the following keys go into the main menu, cancel it and
        // come back, and the final FIRE must restore the saved aim or ball-in-hand state.
        Phone.press(Phone.SOFT_RIGHT, 196611);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, shot);
    }
}
