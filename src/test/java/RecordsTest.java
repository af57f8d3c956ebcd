import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** Job 10: progress in the record store shows on the records screen after a new start. */
public class RecordsTest {

    static void delete(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        // Children are deleted first, because a directory has to be empty before it can be
        // deleted.
        file.delete();
    }

    @Test
    public void progressInTheStoreShowsAfterANewStart() throws Exception {
        // record stores on disk, in a home of this test's own, so that they outlive the first start
        File home = new File("target/records-home").getAbsoluteFile();
        delete(home);
        // Set before start so the file-backed record store is created under this home.
        System.setProperty("user.home", home.getPath());
        Phone.start("--rms", "file");
        // Five ints: best stage 3, computer level 12, then 3, then the two-player wins 4 and 1.
        Phone.setRecord(3, new byte[]{0, 0, 0, 3, 0, 0, 0, 12, 0, 0, 0, 3, 0, 0, 0, 4, 0, 0, 0, 1});
        // Two backs reach the last exit screen, and the third press, sent directly, ends the
        // MIDlet.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.engine.keyPressed(Phone.SOFT_RIGHT);
        Phone.waitHostCall("notifyDestroyed");

        // a phone starts each launch in a new VM: the pause flag that the first launch's canvas left set goes
        GmodeBoot.paused = false;
        Phone.start("--rms", "file");
        Phone.openMenuItem(3);
        Phone.waitState(262145);
        assertEquals("best stage", 3, Phone.getInt(GameScreen.class, "maxRound"));
        assertEquals("computer level", 12, Phone.getInt(GameScreen.class, "levelIndex"));
        assertEquals("two-player wins", 4, Phone.ints("wins")[0]);
        assertEquals(1, Phone.ints("wins")[1]);
    }
}
