import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: more games asks the platform to open the link and the game exits; back returns to the menu. */
public class MoreGamesTest {

    @Test
    public void confirmOpensTheLinkAndExitsBackReturns() throws Exception {
        Phone.start();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE, 851969);
        Phone.press(Phone.SOFT_RIGHT, Phone.MAIN_MENU);
        // Backing out of the screen made no host call.
        assertEquals(0, Phone.hostCalls.size());
        Phone.press(Phone.FIRE, 851969);
        // Pressed directly with no frame wait, because the MIDlet exits.
        Phone.engine.keyPressed(Phone.SOFT_LEFT);
        Phone.waitHostCall("platformRequest http://games.example/go/link");
        Phone.waitHostCall("notifyDestroyed");
    }
}
