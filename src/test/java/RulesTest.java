/*
 * Checks the game's rules against single boards built directly, with no screen in between. Most
 * tests start a muted BilliardsGame under one of two rule sets, place balls by number at
 * fixed-point coordinates, and fire a shot with a prepared PadController. They then step the board
 * until it settles and read back ball states, the first ball hit, fouls and scores. The last three
 * tests drive PadController, SteeringController and KeyNavigator with raw key bits in the same
 * way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on: the table's physics, both rule sets, the player's cue, the computer, menus. */
public class RulesTest {
    /**
     * Each key is a distinct single bit, passed as the key value to PadController.update and
     * KeyNavigator.handleKey.
     */
    static final int UP = 1 << 12;
    static final int LEFT = 1 << 13;
    static final int RIGHT = 1 << 14;
    static final int DOWN = 1 << 15;

    /**
     * Every board here is muted before start, so a test only has to pick the rule set.
     */
    static BilliardsGame table(MoveHistory rules) {
        BilliardsGame board = new BilliardsGame();
        board.setMuted(true);
        board.start(rules);
        return board;
    }

    /** A cue with its aim point set and the power gauge run up for the given frames. */
    static PadController cue(double x, double y, int powerFrames) {
        PadController pad = new PadController();
        pad.setPosition(Phone.fixed(x), Phone.fixed(y));
        pad.resetSpin(0, 0);
        // Mode 1 is the power mode, where update(0, false) runs the gauge, as the gauge test below
        // also shows; resetSpin(0, 0) starts every test shot without spin.
        pad.setMode(1);
        for (int i = 0; i < powerFrames; i++) {
            pad.update(0, false);
        }
        return pad;
    }

    /** Shoots and steps until every ball stops; false if they never do. */
    static boolean shoot(BilliardsGame board, Aim aim) {
        board.aimShot(false, aim);
        for (int i = 0; i < 3000; i++) {
            board.step();
            // Moving balls are not checked during the first three steps, so a shot is only
            // reported as stopped from the fourth step on; after 3000 steps the helper gives up.
            if (i > 2 && !board.hasMovingPuck()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aBallPastAnyOfTheSixPocketLinesIsPotted() {
        BilliardsGame board = table(new HintMoveStrategy());
        // Each point lies outside the table, one beyond each of the six pocket lines, so a single
        // step should pot balls 1 to 6.
        double[][] pockets = {{-20, -20}, {80, -20}, {-20, 60}, {80, 60}, {-20, 130}, {80, 130}};
        for (int i = 0; i < 6; i++) {
            board.placePuck(i + 1, Phone.fixed(pockets[i][0]), Phone.fixed(pockets[i][1]), 0);
        }
        board.step();
        for (int i = 1; i <= 6; i++) {
            assertFalse("ball " + i, board.isPuckActive(i));
        }
        // Ball 7 was never moved, so it shows the step potted only the balls that were placed.
        assertTrue(board.isPuckActive(7));
        assertEquals(6, board.getPottedCount());
    }

    @Test
    public void theCueBallHitsTheLowestBallWhichRollsOnAndEveryBallStops() {
        BilliardsGame board = table(new HintMoveStrategy());
        // The clone keeps the starting spot fixed even if getPuckState hands back the same array
        // on later calls.
        int[] ball = (int[]) board.getPuckState(1).clone();
        // Dividing by 65536.0 turns the stored coordinates back into the units that cue() passes
        // to Phone.fixed, so the aim point is the centre of ball 1.
        assertTrue(shoot(board, cue(ball[0] / 65536.0, ball[1] / 65536.0, 6)));
        assertEquals("first ball hit", 1, board.getFirstHit());
        int[] now = board.getPuckState(1);
        assertTrue("set rolling", now[0] != ball[0] || now[1] != ball[1]);
    }

    @Test
    public void aCushionTurnsTheBallBack() {
        BilliardsGame board = table(new HintMoveStrategy());
        board.placePuck(0, Phone.fixed(45), Phone.fixed(80), 0);
        // From the cue ball at (45, 80), an aim point at (45, 112) sends it straight along y
        // toward the far cushion.
        board.aimShot(false, cue(45, 112, 8));
        int deepest = 0;
        for (int i = 0; i < 400; i++) {
            board.step();
            deepest = Math.max(deepest, board.getPuckState(0)[1]);
        }
        assertTrue("reached the cushion", deepest > Phone.fixed(105));
        // 7176192 is 109.5 * 65536, a y bound that the cue ball's furthest point must not pass.
        assertTrue("and stayed on the table", deepest <= 7176192);
        assertTrue("came back", board.getPuckState(0)[1] < deepest - Phone.fixed(5));
    }

    static MoveHistory rules(int nineBall) {
        // The cast gives the conditional a common type: 1 selects HintMoveStrategy (the nine-ball
        // rules in these tests), and any other value selects SimpleMoveStrategy (the challenge).
        return nineBall == 1 ? (MoveHistory) new HintMoveStrategy() : new SimpleMoveStrategy();
    }

    @Test
    public void foulsAndTheWinningShotUnderBothRuleSets() {
        for (int nineBall = 0; nineBall < 2; nineBall++) {
            // the lowest ball hit first, then the cue ball follows it into the pocket
            BilliardsGame board = table(rules(nineBall));
            // Ball 1 at x 14, the cue ball at x 20 and the aim point at x 5 all lie on y 60, so
            // the cue ball meets ball 1 first and rolls on after it.
            board.placePuck(1, Phone.fixed(14), Phone.fixed(60), 0);
            board.placePuck(0, Phone.fixed(20), Phone.fixed(60), 0);
            shoot(board, cue(5, 60, 26));
            assertEquals(1, board.getFirstHit());
            assertFalse(board.isPuckActive(0));
            assertTrue("the cue ball pocketed", board.checkFoul());
            // no ball hit
            board = table(rules(nineBall));
            shoot(board, cue(33.5, 112, 5));
            assertTrue("no ball hit", board.checkFoul());
            // the 9 hit before the lowest ball: a foul in nine-ball only
            board = table(rules(nineBall));
            // The 9 sits on the aim line at (33.5, 70), so it is the first ball hit.
            board.placePuck(9, Phone.fixed(33.5), Phone.fixed(70), 0);
            shoot(board, cue(33.5, 70, 5));
            assertEquals(9, board.getFirstHit());
            assertEquals("the 9 first", nineBall == 1, board.checkFoul());
            // the lowest ball hit first and the 9 down: nine-ball's rack is won, the challenge's is not
            MoveHistory rules = rules(nineBall);
            board = table(rules);
            // (-20, -20) is past a pocket line, so the 9 drops on the next step, before ball 1 is
            // struck.
            board.placePuck(9, Phone.fixed(-20), Phone.fixed(-20), 0);
            int[] one = board.getPuckState(1);
            shoot(board, cue(one[0] / 65536.0, one[1] / 65536.0, 6));
            assertEquals(1, board.getFirstHit());
            assertFalse(board.checkFoul());
            assertEquals("the 9 legally down", nineBall == 1, rules.isRackWon(board));
        }
    }

    @Test
    public void afterAShotTheRulesPutBallsBack() {
        for (int r = 0; r < 2; r++) {
            // r 0 uses the nine-ball rules and r 1 the challenge, so the last assertion expects
            // ball 2 back only when r is 1.
            BilliardsGame board = table(rules(1 - r));
            board.placePuck(2, Phone.fixed(-20), Phone.fixed(-20), 0);
            board.placePuck(9, Phone.fixed(80), Phone.fixed(-20), 0);
            board.placePuck(0, Phone.fixed(14), Phone.fixed(60), 0);
            shoot(board, cue(5, 60, 10));
            board.finishTurn();
            assertTrue("the cue ball", board.isPuckActive(0));
            // finishTurn puts the pocketed cue ball back within 6 units of y 5570560, which is 85
            // * 65536.
            assertTrue(Math.abs(board.getPuckState(0)[1] - 5570560) < Phone.fixed(6));
            assertTrue("the 9", board.isPuckActive(9));
            assertEquals("the 2 only in the challenge", r == 1, board.isPuckActive(2));
        }
    }

    @Test
    public void runsAndNumberOrderEachPay500APair() {
        SimpleMoveStrategy rules = new SimpleMoveStrategy();
        BilliardsGame board = table(rules);
        // Each row lists the balls potted on one shot, placed at x -50 beyond the pocket lines;
        // the empty row is a shot that pots nothing and so splits the sequence.
        int[][] shots = {{3, 4}, {6}, {}, {7}};
        for (int s = 0; s < shots.length; s++) {
            for (int i = 0; i < shots[s].length; i++) {
                board.placePuck(shots[s][i], Phone.fixed(-50), Phone.fixed(-10 * i), 0);
            }
            shoot(board, cue(33.5, 112, 0));
            board.settle();
        }
        // At 500 a pair, each total of 1000 is two pairs, in the groupings the messages give.
        assertEquals("3 4 6, then 7", 1000, rules.scoreFirstRow());
        assertEquals("3 4, then 6 7", 1000, rules.scoreSecondRow());
    }

    /** Holds a key for some frames, then lets it go. */
    static void press(PadController pad, int key, int frames, boolean behindTheLine) {
        for (int i = 0; i < frames; i++) {
            pad.update(key, behindTheLine);
        }
        // The final zero update lets the key go, so the next press starts fresh.
        pad.update(0, behindTheLine);
    }

    @Test
    public void thePlayersCueKeepsEachModeInItsBounds() {
        PadController pad = new PadController();
        pad.setPosition(Phone.fixed(30), Phone.fixed(60));
        press(pad, UP, 40, false);
        press(pad, LEFT, 40, false);
        // UP raises x and LEFT lowers y, so the aim point stops at its bounds: 3932160 is 60 *
        // 65536 and 524288 is 8 * 65536.
        assertEquals(3932160, pad.getTarget()[0]);
        assertEquals(524288, pad.getTarget()[1]);
        press(pad, DOWN, 40, false);
        press(pad, RIGHT, 40, false);
        // The opposite keys drive it to the other corner, x 8 and y 112 (7340032 / 65536).
        assertEquals(524288, pad.getTarget()[0]);
        assertEquals(7340032, pad.getTarget()[1]);

        pad.setMode(3);
        pad.setCuePosition(Phone.fixed(30), Phone.fixed(90));
        press(pad, DOWN, 40, true);
        press(pad, LEFT, 40, true);
        assertEquals(688128, pad.getCuePosition()[0]);
        // With behindTheLine true, the cue ball stops at x 10.5 (688128) and cannot pass y 85
        // (5570560).
        assertEquals("behind the line on the break", 5570560, pad.getCuePosition()[1]);
        press(pad, LEFT, 40, false);
        // Without the line, the same LEFT presses carry y down to the same 10.5 bound as x.
        assertEquals(688128, pad.getCuePosition()[1]);

        pad.setMode(2);
        pad.resetSpin(0, 0);
        press(pad, RIGHT, 10, false);
        // Ten frames of RIGHT in spin mode move the spin x by 4 units (262144).
        assertEquals(262144, pad.getSpin()[0]);

        pad.setMode(1);
        int top = 0;
        // The array is fetched once and read after each update, so the test expects getPower to
        // return the array the pad keeps changing.
        int[] power = pad.getPower();
        for (int i = 0; i < 26; i++) {
            pad.update(0, false);
            top = Math.max(top, power[0]);
        }
        // The gauge peaks at 128 * 65536 within 26 frames, then falls back to 0, and the next
        // frame starts it rising again.
        assertEquals("the gauge's top", 8388608, top);
        for (int i = 0; i < 30 && power[0] > 0; i++) {
            pad.update(0, false);
        }
        assertEquals("turned down to empty", 0, power[0]);
        pad.update(0, false);
        assertTrue("and up again", power[0] > 0);
    }

    @Test
    public void spinPastTheTopFlipsToTheGridAndBack() {
        PadController pad = new PadController();
        pad.setMode(2);
        pad.resetSpin(0, 0);
        // From the centre, two UP presses stay on the ball; the third goes past its top and
        // switches to surface mode.
        press(pad, UP, 1, false);
        press(pad, UP, 1, false);
        assertFalse(pad.isSurfaceMode());
        press(pad, UP, 1, false);
        assertTrue(pad.isSurfaceMode());
        assertTrue(pad.isSurfaceMode());
        // On entry, the grid spin is column 1, row 2 (65536 and 131072); DOWN leaves the grid and
        // puts the spin at x 2 and y 0.
        assertEquals("middle column", 65536, pad.getSpin()[0]);
        assertEquals("bottom row", 131072, pad.getSpin()[1]);
        press(pad, DOWN, 1, false);
        assertFalse(pad.isSurfaceMode());
        assertEquals("the ball's centre column", 131072, pad.getSpin()[0]);
        assertEquals("its top", 0, pad.getSpin()[1]);
    }

    @Test
    public void theComputerPlansAShotThatPots() {
        HintMoveStrategy rules = new HintMoveStrategy();
        BilliardsGame board = table(rules);
        Phone.pastTheCorner(board, 2);
        board.step();
        board.placePuck(1, Phone.fixed(16), Phone.fixed(16), 0);
        // Ball 1 at (16, 16) and the cue ball at (30, 30) lie on one diagonal with the pocket
        // point (-20, -20).
        board.placePuck(0, Phone.fixed(30), Phone.fixed(30), 0);
        SteeringController computer = new SteeringController();
        computer.setDifficulty(19);
        int state = computer.step(0, false, board);
        // The state returned by one step is fed back into the next; after two steps its low 16
        // bits must be 2.
        state = computer.step(state, false, board);
        assertEquals(2, state & 0xFFFF);
        // The SteeringController is passed as the Aim, so the planned shot is fired exactly as a
        // player's cue would be.
        assertTrue(shoot(board, computer));
        assertFalse("the 1 is down", board.isPuckActive(1));
    }

    @Test
    public void menusWrapAround() {
        KeyNavigator list = new KeyNavigator();
        list.setMode(0);
        for (int i = 0; i < 4; i++) {
            list.addItem(100 + i);
        }
        // UP from focus 0 wraps to the last of the four items, whose value is 103.
        list.handleKey(UP);
        assertEquals(3, list.getFocus());
        assertEquals(103, list.getSelected());
        list.handleKey(DOWN);
        assertEquals(0, list.getFocus());
        KeyNavigator row = new KeyNavigator();
        row.setMode(1);
        for (int i = 0; i < 6; i++) {
            row.addItem(200 + i);
        }
        // In mode 1, LEFT and RIGHT wrap the same way across the six items.
        row.handleKey(LEFT);
        assertEquals(5, row.getFocus());
        row.handleKey(RIGHT);
        assertEquals(0, row.getFocus());
        assertEquals(200, row.getSelected());
    }
}
