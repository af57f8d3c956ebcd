/*
 * Plays challenge mode in one shared game: a full rack to its stage clear and score, the pause
 * menu's resume and save-and-quit, the host's pause and resume, and the shot track with sound on.
 * The methods run in name order and hand the game from one to the next, so job08 starts wherever
 * job04's stage clear left it, job13 starts from the main menu that job08 ends on, and job15
 * shoots at once from the aim that job13 returns to. Each step presses a key through Phone and
 * then waits for a state code on GameScreen's stack or for a polled condition.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The challenge mode, and in it the pause menu, the host's pause and resume, and the shot sounds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {
    /**
     * State codes compared by Phone.waitState with the top of GameScreen's stack; AIM and POWER
     * bracket a shot, and PAUSE_MENU is where the right soft key leads from the aim.
     */
    static final int AIM = 524291;
    static final int POWER = 524293;
    static final int RESULT = 524296;
    static final int STAGE_CLEAR = 524298;
    static final int PAUSE_MENU = 196611;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    /**
     * Element 0 of GameScreen's energy array, which is 10 at the challenge's start as job04
     * asserts.
     */
    static int energy() {
        return Phone.ints("energy")[0];
    }

    /** From the main menu through the challenge intro and stage map to the first aim of a rack. */
    static void startChallenge() throws Exception {
        Phone.openMenuItem(0);
        // The mode select screen; its first item is the challenge, whose first screen is 524299,
        // the same state that MenuJobsTest's job03 expects for mode 0.
        Phone.waitState(131073);
        Phone.press(Phone.FIRE, 524299);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(AIM);
    }

    /** Power, then shoot once the gauge has reached the given power. */
    static void shoot(int minimumPower) throws Exception {
        Phone.press(Phone.SOFT_LEFT, POWER);
        // Copied into a final local so that the anonymous Condition can read it; the gauge is
        // polled every 20 ms, so the shot goes at the first poll whose power component 0 is at
        // least this, and the power may then be well above it.
        final int power = minimumPower;
        Phone.waitFor("the power gauge", new Phone.Condition() {
            public boolean holds() {
                return Phone.pad().getPower()[0] >= power;
            }
        });
        // The second left soft key, pressed now in the power state, takes the shot.
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void job04ARackPlaysToTheStageClearAndItsScore() throws Exception {
        startChallenge();
        BilliardsGame board = Phone.board();
        assertEquals(10, energy());
        // The positions are cloned before the shot, so the comparison after it does not depend on
        // whether getPuckState hands out the board's live array.
        int[][] before = new int[10][];
        for (int i = 0; i < 10; i++) {
            before[i] = (int[]) board.getPuckState(i).clone();
        }
        // Phone.fixed(100) is 100 × 65536 = 6553600 in 16.16 units, so the break goes off once the
        // gauge reaches that value.
        shoot(Phone.fixed(100));
        Phone.waitState(RESULT);
        int moved = 0;
        int potted = 0;
        for (int i = 0; i < 10; i++) {
            int[] now = board.getPuckState(i);
            // A ball counts as moved when either of its first two state components changed; index
            // 0, the cue ball, counts too, so moved > 1 needs at least one more ball to move.
            if (now[0] != before[i][0] || now[1] != before[i][1]) {
                moved++;
            }
            // Index 0 is left out, so only object balls that left play count as potted.
            if (i > 0 && !board.isPuckActive(i)) {
                potted++;
            }
        }
        assertTrue("the break moves the rack", moved > 1);
        MoveHistory rules = (MoveHistory) Phone.get(GameScreen.class, "rules");
        int bonus = board.getBonusPayout();
        // One energy is lost on a foul or an empty break, twice a bonus from 1 to 999 is gained,
        // and the result is capped at 16: no foul, two potted and bonus 3 give 10 + 6 = 16, while
        // bonus 5 would give 20 and still read 16.
        int expected = 10 - (rules.isFoul() || potted == 0 ? 1 : 0) + (bonus > 0 && bonus < 1000 ? bonus * 2 : 0);
        assertEquals("energy after the break", Math.min(expected, 16), energy());

        // The last balls: the lowest one touching the cue ball at the lip of a side pocket, the rest past a
        // corner pocket's line; the cue ball is shot along the cushion, away from every pocket.
        Phone.waitState(AIM);
        int lowest = board.getTargetPuck();
        // Both balls sit at y 60, 4.5 units apart; pastTheCorner then sets each higher ball at x
        // -50 and y -10 - 10i, for example ball 9 at (-50, -100), so no two balls share a spot.
        board.placePuck(0, Phone.fixed(14), Phone.fixed(60), 0);
        board.placePuck(lowest, Phone.fixed(9.5), Phone.fixed(60), 0);
        Phone.pastTheCorner(board, lowest + 1);
        // The pad is pointed at (14, 112), 52 units from the cue ball along x = 14.
        Phone.pad().setPosition(Phone.fixed(14), Phone.fixed(112));
        shoot(0);
        // STAGE_CLEAR is awaited only after this last shot, and the board must then report no
        // other active ball.
        Phone.waitState(STAGE_CLEAR);
        assertFalse(board.hasOtherActivePuck());
        // The totals are read only after phase reaches 8, so the sum and the counted-up panel are
        // compared at rest.
        Phone.waitFor("the score to add up", new Phone.Condition() {
            public boolean holds() {
                return Phone.getInt(GameScreen.class, "phase") == 8;
            }
        });
        int total = Phone.getInt(GameScreen.class, "totalScore");
        // For example, a first row of 500, a second row of 300 and an extra of 0 give 1700, which
        // is below 2000, so the FIRE below leaves roundIndex at 1 rather than 2.
        assertEquals(900 + rules.scoreFirstRow() + rules.scoreSecondRow()
                + Phone.getInt(GameScreen.class, "bonusExtra"), total);
        assertEquals("the panel counted up to the total", total, Phone.getInt(GameScreen.class, "valueC"));
        assertTrue("all pots in a row", rules.scoreFirstRow() >= 500);
        Phone.press(Phone.FIRE);
        assertEquals(total >= 2000 ? 2 : 1, Phone.getInt(GameScreen.class, "roundIndex"));
    }

    static boolean inDialog() {
        return ((Boolean) Phone.get(Phone.screen(), "inDialog")).booleanValue();
    }

    @Test
    public void job08PauseMenuReturnsToTheShotAndMainMenuSavesProgress() throws Exception {
        // Confirms through whatever screens job04's stage clear left open, until the next rack's
        // aim comes up.
        while (Phone.state() != AIM) {
            Phone.press(Phone.FIRE);
        }
        // Cloned because getTarget returns the pad's own array, which would follow any change made
        // while the game is paused.
        int[] aim = (int[]) Phone.pad().getTarget().clone();
        Phone.press(Phone.SOFT_RIGHT, PAUSE_MENU);
        Phone.press(Phone.FIRE, AIM);
        assertEquals("the same shot", aim[1], Phone.pad().getTarget()[1]);

        // Twenty zero bytes go into record 3, so a first int that is still 0 after the cancelled
        // dialog shows that nothing was saved, and the ints read later must come from the
        // confirmed quit.
        Phone.setRecord(3, new byte[20]);
        Phone.press(Phone.SOFT_RIGHT, PAUSE_MENU);
        Phone.press(Phone.UP);
        assertEquals("wraps to the main menu item", 3, Phone.getInt(GameScreen.class, "selectedIndex"));
        Phone.press(Phone.FIRE);
        assertTrue("asks first", inDialog());
        // The right soft key cancels the dialog and leaves the pause menu on the same item, so the
        // next FIRE opens the dialog again and the FIRE after it confirms.
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(inDialog());
        assertEquals("cancelled: nothing saved", 0, Phone.record(3).readInt());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE, Phone.MAIN_MENU);
        // Record 3 holds ints in this order: best round, computer level, then maxLevelGroup, each
        // checked against GameScreen's field after the save.
        DataInputStream saved = Phone.record(3);
        int best = Phone.getInt(GameScreen.class, "maxRound");
        assertTrue(best >= Phone.getInt(GameScreen.class, "roundIndex"));
        assertEquals(best, saved.readInt());
        assertEquals(Phone.getInt(GameScreen.class, "levelIndex"), saved.readInt());
        assertEquals(Phone.getInt(GameScreen.class, "maxLevelGroup"), saved.readInt());
    }

    /**
     * Reads one pixel of GameScreen's frameImage and masks off the alpha byte, so comparisons use
     * plain 0xRRGGBB values such as 0x707070.
     */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) Phone.get(GameScreen.class, "frameImage")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void job13HostPauseShowsTheContinueScreenAndTheLeftSoftKeyResumes() throws Exception {
        startChallenge();
        // The table's colour at (30, 200) while aiming, kept so that a later check can tell when
        // the table is drawn again.
        final int table = pixel(30, 200);
        MIDletBridge.getMIDletAccess(GameEngine.midlet).pauseApp();
        assertTrue(GmodeBoot.paused);
        Phone.waitFor("the continue screen", new Phone.Condition() {
            public boolean holds() {
                // The continue screen shows black at the table point and grey 0x707070 at (10,
                // 300).
                return pixel(30, 200) == 0 && pixel(10, 300) == 0x707070;
            }
        });
        // GmodeBoot.paused is checked only after the left soft key has moved on to the pause menu,
        // not right after startApp.
        MIDletBridge.getMIDletAccess(GameEngine.midlet).startApp();
        Phone.press(Phone.SOFT_LEFT, PAUSE_MENU);
        assertFalse(GmodeBoot.paused);
        Phone.press(Phone.FIRE, AIM);
        Phone.waitFor("the table again", new Phone.Condition() {
            public boolean holds() {
                return pixel(30, 200) == table;
            }
        });
    }

    /**
     * Assets' current Player, which is null with sound off, as job15 and MenuJobsTest's job09
     * check.
     */
    static Player player() {
        return (Player) Phone.get(Assets.class, "player");
    }

    @Test
    public void job15AShotPlaysItsTrackOnlyWithSoundOn() throws Exception {
        // optionValues[0] is 1 for sound off and 0 for sound on.
        assertEquals("sound off", 1, GameScreen.optionValues[0]);
        shoot(0);
        Phone.waitState(RESULT);
        assertNull(player());
        Phone.waitState(AIM);
        Phone.press(Phone.SOFT_RIGHT, PAUSE_MENU);
        Phone.press(Phone.DOWN);
        // DOWN then FIRE on the pause menu opens the same settings state, 327681, that the main
        // menu's settings item opens.
        Phone.press(Phone.FIRE, 327681);
        Phone.press(Phone.RIGHT);
        assertEquals("sound on", 0, GameScreen.optionValues[0]);
        // Turning sound on here starts no track, unlike the main menu's settings, where job09 in
        // MenuJobsTest sees track 0 start at once.
        assertNull("no menu music in a game", player());
        Phone.press(Phone.SOFT_RIGHT, PAUSE_MENU);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, AIM);
        shoot(0);
        Phone.waitFor("the shot's track", new Phone.Condition() {
            public boolean holds() {
                // The wait ends only once track 12 is the current one and its player reports
                // STARTED.
                return Phone.getInt(Assets.class, "currentMidi") == 12 && player().getState() == Player.STARTED;
            }
        });
    }
}
