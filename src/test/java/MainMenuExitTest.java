/*
 * Walks the main menu's focus with RIGHT and LEFT, opens and leaves the about screen, then steps
 * through the exit screens by logoState until the last right soft key makes the MIDlet ask the
 * host to destroy it. The test starts its own game, reads the menu's focus from stateStackA and
 * reads the exit step from the screen object.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: the main menu's six items, and back, back again and back ending the MIDlet. */
public class MainMenuExitTest {

    static int focus() {
        return ((KeyNavigator) Phone.get(GameScreen.class, "stateStackA")).getFocus();
    }

    static int logoState() {
        return ((Integer) Phone.get(Phone.screen(), "logoState")).intValue();
    }

    @Test
    public void sixItemsWrapConfirmOpensOneAndBackThriceExits() throws Exception {
        Phone.start();
        for (int i = 1; i <= 6; i++) {
            Phone.press(Phone.RIGHT);
            // Six RIGHT presses visit items 1 to 5 and then wrap to 0, which i % 6 gives for i =
            // 6.
            assertEquals(i % 6, focus());
        }
        Phone.press(Phone.LEFT);
        assertEquals("LEFT wraps to about", 5, focus());
        Phone.press(Phone.FIRE, 786433);
        Phone.press(Phone.SOFT_RIGHT, Phone.MAIN_MENU);

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("asks to exit", 1, logoState());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("confirm stays", 0, logoState());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("the last exit screen", 2, logoState());
        // Only the key press is sent here, because Phone.press would also wait on frames and
        // release the key while the MIDlet is ending.
        Phone.engine.keyPressed(Phone.SOFT_RIGHT);
        Phone.waitHostCall("notifyDestroyed");
        assertEquals("no link", 1, Phone.hostCalls.size());
    }
}
