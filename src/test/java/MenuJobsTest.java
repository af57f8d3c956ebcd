/*
 * Checks, in one shared game, the first run's record store and resource pack, the pack readers
 * against short reads, each start mode's first screen, the sound and reset settings, the help
 * pages, the about screen and the mapping of keys to action bits. The methods run in name order,
 * and each one ends back on the main menu that the next one's openMenuItem waits for. Values are
 * read from GameScreen, Assets and the record store SP_DATA through Phone's reflection helpers,
 * and the pack readers are called by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs of one first run: boot, mode select, settings, help, about, host pause, and the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Headless MicroEmulator keeps record stores in memory: every start here is a first run
        Phone.start();
    }

    @Test
    public void job01FirstRunCreatesTheRecordsAndLoadsThePack() throws Exception {
        RecordStore store = RecordStore.openRecordStore("SP_DATA", false);
        // A first run writes three records; record 3 begins with best stage 1 and computer level
        // 0, and record 2 holds the sound setting that job09 reads.
        assertEquals(3, store.getNumRecords());
        store.closeRecordStore();
        DataInputStream progress = Phone.record(3);
        assertEquals("best stage", 1, progress.readInt());
        assertEquals("computer level", 0, progress.readInt());
        for (int i = 0; i < 77; i++) {
            assertNotNull("image " + i, Assets.getImage(i));
        }
        // The strings are compared exactly, so the text must decode from the pack character for
        // character.
        assertEquals("闯关模式", Assets.getString(6));
        assertEquals("【设置与战绩】", Assets.getString(177));
        byte[][] tracks = (byte[][]) Phone.get(Assets.class, "midiData");
        // Each of the 16 tracks must begin with the bytes MThd, the standard MIDI file header, so
        // a wrong offset or size in the pack shows here.
        for (int i = 0; i < 16; i++) {
            assertEquals("track " + i, "MThd", new String(tracks[i], 0, 4, "US-ASCII"));
        }
        assertEquals(Phone.MAIN_MENU, Phone.state());
    }

    static DataInputStream trickle(byte[] data, int from) {
        // Wraps the pack from offset from to its end; the array read hands out at most 3 bytes per
        // call, so a reader that assumes one read fills its buffer gets short data, while the
        // single-byte read is left unchanged.
        return new DataInputStream(new ByteArrayInputStream(data, from, data.length - from) {
            public synchronized int read(byte[] buffer, int offset, int length) {
                // Math.min leaves smaller requests as they are; a request for 10 bytes gets 3
                // here.
                return super.read(buffer, offset, Math.min(length, 3));
            }
        });
    }

    /**
     * The timeout fails the test instead of letting it hang if a reader keeps looping on short
     * reads.
     */
    @Test(timeout = 60000)
    public void job01ThePackReadsWholeFromAStreamThatHandsOutAFewBytesAtATime() throws Exception {
        int[] offsets = (int[]) Phone.get(GameScreen.class, "resourceOffsets");
        int[] sizes = (int[]) Phone.get(GameScreen.class, "resourceSizes");
        // The pack is read from the build output, target/classes/pck.res, so the resources must
        // already be copied there.
        byte[] pack = Files.readAllBytes(Paths.get("target/classes/pck.res"));
        // Both readers are static, so they are invoked with a null receiver after setAccessible
        // opens them.
        Method readBytes = GameScreen.class.getDeclaredMethod("readBytes", DataInputStream.class, int.class);
        Method readImage = GameScreen.class.getDeclaredMethod("readImage", DataInputStream.class, int.class);
        readBytes.setAccessible(true);
        readImage.setAccessible(true);
        byte[][] tracks = (byte[][]) Phone.get(Assets.class, "midiData");
        // Entries 78 and 79 are tracks 0 and 1, back to back: the second read starts where the
        // first stopped, so readBytes must take exactly sizes[78] bytes across its 3-byte reads.
        DataInputStream in = trickle(pack, offsets[78]);
        assertArrayEquals("track 0", tracks[0], (byte[]) readBytes.invoke(null, in, sizes[78]));
        assertArrayEquals("then track 1", tracks[1], (byte[]) readBytes.invoke(null, in, sizes[79]));
        in = trickle(pack, offsets[0]);
        for (int i = 0; i < 2; i++) {
            Image image = (Image) readImage.invoke(null, in, sizes[i]);
            assertEquals("image " + i, Assets.getImage(i).getHeight(), image.getHeight());
        }
    }

    @Test
    public void job03EachModeStartsItsOwnFirstScreen() throws Exception {
        // Parallel tables per mode give the DOWN presses from the first item, the first screen's
        // state and the gameMode value that the screen must set; for example, two DOWNs give
        // 720907 and mode 655360.
        int[] downs = {0, 1, 2};
        int[] firstScreens = {524299, 720910, 720907};
        int[] modes = {524288, 589824, 655360};
        for (int m = 0; m < 3; m++) {
            Phone.openMenuItem(0);
            Phone.waitState(131073);
            for (int i = 0; i < downs[m]; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE, firstScreens[m]);
            assertEquals(modes[m], Phone.getInt(GameScreen.class, "gameMode"));
            // Back twice: first to mode select, then to the main menu, ready for the next mode's
            // openMenuItem.
            Phone.press(Phone.SOFT_RIGHT, 131073);
            Phone.press(Phone.SOFT_RIGHT, Phone.MAIN_MENU);
        }
    }

    @Test
    public void job09SoundPlaysAndStopsAtOnceAndResetNeedsConfirm() throws Exception {
        Phone.openMenuItem(2);
        Phone.waitState(327681);
        assertEquals("sound starts off", 1, GameScreen.optionValues[0]);
        // RIGHT turns sound on and starts the menu track, 0, at once, and a second RIGHT drops the
        // player to null.
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameScreen.optionValues[0]);
        Player player = (Player) Phone.get(Assets.class, "player");
        assertEquals(Player.STARTED, player.getState());
        assertEquals("menu music", 0, Phone.getInt(Assets.class, "currentMidi"));
        Phone.press(Phone.RIGHT);
        assertEquals(null, Phone.get(Assets.class, "player"));
        // After RIGHT, RIGHT and LEFT the sound is on again, and leaving the settings writes it as
        // 0 into the first byte of record 2.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SOFT_RIGHT, Phone.MAIN_MENU);
        assertEquals("saved: sound on", 0, Phone.record(2).readByte());

        // Five big-endian ints 3, 9, 2, 4, 5, so that the reset can be seen replacing them with 1,
        // 0, 1, 0, 0.
        Phone.setRecord(3, new byte[]{0, 0, 0, 3, 0, 0, 0, 9, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0, 5});
        Phone.openMenuItem(2);
        Phone.waitState(327681);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("reset asks first", ((Boolean) Phone.get(Phone.screen(), "confirmReset")).booleanValue());
        // The right soft key cancels the confirm and leaves the reset item focused, so the next
        // FIRE asks again and the FIRE after it confirms.
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(((Boolean) Phone.get(Phone.screen(), "confirmReset")).booleanValue());
        assertEquals("cancelled: untouched", 3, Phone.record(3).readInt());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE, Phone.MAIN_MENU);
        DataInputStream reset = Phone.record(3);
        assertEquals(1, reset.readInt());
        assertEquals(0, reset.readInt());
        assertEquals(1, reset.readInt());
        assertEquals(0, reset.readInt());
        assertEquals(0, reset.readInt());
    }

    @Test
    public void job11HelpPagesTurnAndWrap() throws Exception {
        Phone.openMenuItem(4);
        Phone.waitState(393218);
        // stageIndex serves as the help page number here: there are 14 pages, 0 to 13, LEFT from 0
        // wraps to 13, and RIGHT from 13 wraps back to 0.
        assertEquals(0, Phone.getInt(GameScreen.class, "stageIndex"));
        Phone.press(Phone.LEFT);
        assertEquals("wraps to the last page", 13, Phone.getInt(GameScreen.class, "stageIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals("wraps to the first page", 0, Phone.getInt(GameScreen.class, "stageIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.getInt(GameScreen.class, "stageIndex"));
        Phone.press(Phone.SOFT_RIGHT, Phone.MAIN_MENU);
    }

    @Test
    public void job12AboutOpensAndReturns() throws Exception {
        Phone.openMenuItem(5);
        Phone.waitState(786433);
        Phone.press(Phone.SOFT_RIGHT, Phone.MAIN_MENU);
    }

    @Test
    public void keyCodesBecomeActionBitsAndSoftKeysCountOnce() throws Exception {
        GameEngine engine = Phone.engine;
        int[] codes = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE, '0', '5', '9', '*', '#'};
        // Each key code is paired with the single action bit that takeKeyState must report for it;
        // for example, '5' gives 1 << 5 = 32 and FIRE gives 1 << 16 = 65536.
        int[] bits = {1 << 12, 1 << 15, 1 << 13, 1 << 14, 1 << 16, 1, 1 << 5, 1 << 9, 1 << 10, 1 << 11};
        // the game reads its keys holding this lock: meanwhile it waits
        synchronized (Phone.screen()) {
            // Each key must read the same bit on two takes while held and nothing once released,
            // so takeKeyState does not clear held direction or digit keys.
            for (int i = 0; i < codes.length; i++) {
                engine.keyPressed(codes[i]);
                assertEquals("key " + codes[i], bits[i], engine.takeKeyState());
                assertEquals("held", bits[i], engine.takeKeyState());
                engine.keyReleased(codes[i]);
                assertEquals(0, engine.takeKeyState());
            }
            for (int code = 9; code <= 12; code++) {
                // past the eight game-action codes: no action, and no fault on the key thread
                engine.keyPressed(code);
                engine.keyReleased(code);
            }
            assertEquals(0, engine.takeKeyState());
            engine.keyPressed(Phone.SOFT_LEFT);
            engine.keyPressed(Phone.SOFT_RIGHT);
            engine.keyPressed(Phone.LEFT);
            // Both soft keys and LEFT are held at once: 1 << 18 | 1 << 17 | 1 << 13 = 262144 +
            // 131072 + 8192 = 401408, and the second take keeps only LEFT's 8192, so the soft-key
            // bits clear once read even while the keys are still held.
            assertEquals(1 << 18 | 1 << 17 | 1 << 13, engine.takeKeyState());
            assertEquals("soft keys read once", 1 << 13, engine.takeKeyState());
            // All three keys are released inside the lock, so none is still held when the game
            // thread reads keys again.
            engine.keyReleased(Phone.SOFT_LEFT);
            engine.keyReleased(Phone.SOFT_RIGHT);
            engine.keyReleased(Phone.LEFT);
        }
        // The state must be unchanged once the lock is let go.
        assertEquals(Phone.MAIN_MENU, Phone.state());
    }
}
