import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** Job 5: against the computer, which plans its shot and then plays the player's key steps. */
public class ComputerTest {

    @Test
    public void afterThePlayersMissTheComputerPlansAndShootsThroughTheSameSteps() throws Exception {
        Phone.start();
        Phone.openMenuItem(0);
        Phone.waitState(131073);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 720910);
        Phone.press(Phone.FIRE, 720898);
        Phone.press(Phone.FIRE, 720899);
        // at a side pocket, far from the rack: short of it no ball is hit, in it the cue ball is: a foul
        Phone.camera().setPosition(Phone.fixed(8), Phone.fixed(58.5));
        Phone.press(Phone.SOFT_LEFT, 720901);
        Phone.press(Phone.SOFT_LEFT);

        final Hashtable seen = new Hashtable();
        Phone.waitFor("the computer's shot", new Phone.Condition() {
            public boolean holds() {
                int state = Phone.state();
                if (Phone.getInt(GameScreen.class, "currentPlayer") == 1) {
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
        SteeringController solver = (SteeringController) Phone.get(GameScreen.class, "solver");
        assertEquals("aimed where it planned", solver.getResetTarget()[0], Phone.camera().getTarget()[0]);
        assertEquals(solver.getResetTarget()[1], Phone.camera().getTarget()[1]);
    }
}
