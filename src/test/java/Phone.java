import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * SidePocket in MicroEmulator's Headless mode, as the host runs it, driven through the live GameEngine
 * with MicroEmulator's key codes. The game keeps its state in statics: one game per test JVM.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    /**
     * The main menu's state code, which every test starts from or returns to.
     */
    static final int MAIN_MENU = 65539;

    /**
     * Three minutes for each wait.
     */
    private static final long TIMEOUT_MS = 180000;

    static GameEngine engine;
    /** What the game asked of the host: "notifyDestroyed" and "platformRequest URL". */
    static final Vector hostCalls = new Vector();

    interface Condition {
        boolean holds() throws Exception;
    }

    private Phone() {
    }

    /** Starts SidePocket in Headless MicroEmulator (extra host arguments first) and waits for the main menu. */
    static void start(String... hostArgs) throws Exception {
        // The extra host arguments, such as "--rms file", go before the flag and the MIDlet name.
        final String[] args = new String[hostArgs.length + 2];
        System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
        args[hostArgs.length] = "--usesystemclassloader";
        args[hostArgs.length + 1] = "SidePocket";
        // Kept so that a second start in the same JVM waits for a new canvas, not the old one.
        final Object previous = engine;
        // The launcher runs on its own thread so that start can go on to poll for the canvas.
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        }).start();
        waitFor("the game canvas on the display", new Condition() {
            public boolean holds() {
                Object current = GameEngine.midlet == null ? null : Display.getDisplay(GameEngine.midlet).getCurrent();
                if (current instanceof GameEngine && current != previous) {
                    engine = (GameEngine) current;
                }
                return engine != previous && engine != null;
            }
        });
        waitState(MAIN_MENU);
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Installed once the menu shows, so only host calls made after that are recorded.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class[]{MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            hostCalls.addElement("platformRequest " + args[0]);
                        } else if (method.getName().equals("notifyDestroyed")) {
                            hostCalls.addElement("notifyDestroyed");
                        }
                        // Every call still reaches the real emulator, so the request and the exit
                        // actually happen.
                        return method.invoke(host, args);
                    }
                }));
    }

    static void waitHostCall(final String call) throws Exception {
        waitFor(call, new Condition() {
            public boolean holds() {
                return hostCalls.contains(call);
            }
        });
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the game thread may be changing what the condition reads
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            Thread.sleep(20);
        }
    }

    static void waitState(final int state) throws Exception {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return state() == state;
            }
        });
    }

    /** The state code on top of GameScreen's stack: the one the next frame runs. */
    static int state() {
        int[] stack = (int[]) get(GameScreen.class, "stack");
        int top = ((Integer) get(GameScreen.class, "stackTop")).intValue();
        // Returns -1 while the stack is unset or empty; stack[top - 1] is the top entry.
        return stack == null || top <= 0 ? -1 : stack[top - 1];
    }

    static int frame() {
        return ((Integer) get(GameScreen.class, "frameCounter")).intValue();
    }

    static void frames(final int count) throws Exception {
        final int start = frame();
        waitFor(count + " frames", new Condition() {
            public boolean holds() {
                return frame() >= start + count;
            }
        });
    }

    /** Presses a key until two frames have read it, then releases it. */
    static void press(int key) throws Exception {
        hold(key, 2);
    }

    static void hold(int key, int frames) throws Exception {
        engine.keyPressed(key);
        frames(frames);
        engine.keyReleased(key);
        // Waits one frame after the release so that the game reads the key up before the next
        // step.
        frames(1);
    }

    /** Presses a key, then waits for the state that follows it. */
    static void press(int key, int thenState) throws Exception {
        press(key);
        waitState(thenState);
    }

    /** Opens main-menu item 0-5 (start, more games, settings, records, help, about) with RIGHT and confirm. */
    static void openMenuItem(int item) throws Exception {
        waitState(MAIN_MENU);
        KeyNavigator menu = (KeyNavigator) get(GameScreen.class, "stateStackA");
        // Adding 6 keeps the remainder non-negative: with focus 5 and item 2, (2 - 5 + 6) % 6
        // gives 3 presses.
        for (int i = (item - menu.getFocus() + 6) % 6; i > 0; i--) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** A record of the game's record store "SP_DATA". */
    static DataInputStream record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("SP_DATA", false);
        try {
            // The record's bytes go into the stream before the store is closed in finally.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
        } finally {
            store.closeRecordStore();
        }
    }

    static void setRecord(int id, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("SP_DATA", false);
        store.setRecord(id, data, 0, data.length);
        store.closeRecordStore();
    }

    /** Table units in the game's 16.16 fixed point. */
    static int fixed(double units) {
        // Truncates toward zero, so fixed(9.5) is 622592.
        return (int) (units * 65536);
    }

    /** Puts balls from..9 past a corner pocket's line, each on a spot of its own. */
    static void pastTheCorner(BilliardsGame board, int from) {
        for (int i = from; i < 10; i++) {
            // Ball i goes to x -50 and y -10 - 10i, so ball 2 sits at -30 and ball 9 at -100, ten
            // units apart.
            board.placePuck(i, Phone.fixed(-50), Phone.fixed(-10 - 10 * i), 0);
        }
    }

    static BilliardsGame board() {
        return (BilliardsGame) get(GameScreen.class, "board");
    }

    static PadController pad() {
        return (PadController) get(GameScreen.class, "pad");
    }

    static Object get(Class type, String name) {
        return read(type, null, name);
    }

    /** A field of the live game object, such as GameScreen's instance fields. */
    static Object get(Object owner, String name) {
        return read(owner.getClass(), owner, name);
    }

    static Object screen() {
        return get(GameEngine.midlet, "gameScreen");
    }

    static int getInt(Class type, String name) {
        return ((Integer) get(type, name)).intValue();
    }

    static int[] ints(String name) {
        return (int[]) get(GameScreen.class, name);
    }

    private static Object read(Class type, Object owner, String name) {
        try {
            return field(type, name).get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        // Walks up the superclasses so that inherited fields, such as Aim's, are found too.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
