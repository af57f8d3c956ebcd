/*
 * A full-screen Canvas that runs the game loop on its own thread, turns key events into action
 * codes, and forwards painting and frame updates to the current scene. run waits for
 * BootLoader.finished, then repeatedly takes scenes[sceneIndex], calls its tick once and then
 * update about every 60 ms through runLoop until loopState leaves 1. It ends the MIDlet when a
 * loop returns Integer.MIN_VALUE. Key callbacks run on the UI thread and share keyQueue, its
 * indices and keyState with the game thread under the canvas lock. Slot 0 of scenes has to be
 * filled through setScene before the boot wait ends, because the loop dereferences it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends Canvas implements Runnable {
    public static boolean ready;
    /**
     * Maps key codes 1..8 (at index code-1) to actions 12..16, and -1 entries mark keys that are
     * ignored.
     */
    private final int[] keyCodeMap;
    // Indexed by key code - 35 ('#' .. '9')
    private final int[] gameActionMap = {
        11, -1, -1, -1, -1, -1, -1, 10, -1, -1, -1,
        -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9
    };
    // Ring buffer of pressed actions (32 slots)
    private volatile int[] keyQueue;
    /**
     * Both positions wrap at 32 through & 31.
     */
    private volatile int keyReadIndex;
    private volatile int keyWriteIndex;
    /**
     * Bit n is set while action n is held: keyPressed sets it and keyReleased clears it.
     */
    private volatile int keyState;
    private static int state;
    /**
     * Stays 1 while a scene runs, and runLoop returns as soon as another value is stored.
     * Integer.MIN_VALUE ends the program, and -2 stops paint from drawing.
     */
    private static volatile int loopState;
    private static GameScreen2 currentScene;
    private static GameScreen2[] scenes;
    private static volatile int sceneIndex;
    private static volatile int pendingSlot;
    private static boolean pendingRelease;
    public static int screenWidth;
    public static int screenHeight;
    public static MIDlet midlet;

    public GameEngine(MIDlet midlet) {
        this.keyCodeMap = new int[]{12, 13, -1, -1, 14, 15, -1, 16};

        GameEngine.midlet = midlet;
        state = 0;
        this.setFullScreenMode(true);
        this.keyQueue = new int[32];
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        scenes = new GameScreen2[2];
        sceneIndex = -1;
        pendingSlot = -1;
    }

    public final void paint(Graphics graphics) {
        // Nothing is drawn until run sets state to 1.
        if (state != 0 && loopState != -2) {
            currentScene.paint(graphics);
        }
    }

    public final void flush() {
        this.repaint();
        // serviceRepaints waits for the pending paint, so the frame is drawn before flush returns.
        this.serviceRepaints();
    }

    public final void clearKeys() {
        synchronized(this) {
            // Moving the read position to the write position discards every queued press without
            // touching the array.
            this.keyReadIndex = this.keyWriteIndex;
            this.keyState = 0;
        }
    }

    public final int takeKeyState() {
        int result = -1;
        if (currentScene != null) {
            synchronized(this) {
                result = this.keyState;
                // Clears bits 17 and 18 (-131073 is ~(1<<17), -262145 is ~(1<<18)), so each of
                // those actions is reported once per press. Other bits stay set until release.
                // When no scene is current, the method returns -1.
                this.keyState &= -131073;
                this.keyState &= -262145;
            }
        }

        return result;
    }

    public final synchronized void keyPressed(int keyCode) {
        int action;
        if ((action = this.mapKeyCode(keyCode)) != -1) {
            int readIdx = this.keyReadIndex & 31;
            // The difference masked by 31 is the pending count; for example, write 5 and read 3
            // give 2. New actions are queued only while fewer than 30 are pending.
            if ((this.keyWriteIndex - readIdx & 31) < 30) {
                this.keyQueue[this.keyWriteIndex] = action;
                this.keyWriteIndex = this.keyWriteIndex + 1 & 31;
            }

            // The held bit is set even when the queue is full.
            this.keyState |= 1 << action;
        }

    }

    public final synchronized void keyReleased(int keyCode) {
        int action;
        if ((action = this.mapKeyCode(keyCode)) != -1) {
            this.keyState &= ~(1 << action);
        }

    }

    private int mapKeyCode(int keyCode) {
        int gameAction;
        // Code -7 gives action 17 and -6 gives 18, and both are checked before any table lookup.
        if (keyCode == -7) {
            return 17;
        } else if (keyCode == -6) {
            return 18;
        } else if (keyCode > 0 && keyCode <= 8) {
            return this.keyCodeMap[keyCode - 1];
        } else if (keyCode >= 35 && keyCode <= 57) {
            // Examples: '5' (53) reads index 18 and gives 5, '*' (42) reads index 7 and gives 10,
            // and '#' (35) gives 11.
            return this.gameActionMap[keyCode - 35];
        } else if (FIRE == (gameAction = this.getGameAction(keyCode))) {
            return 16;
        } else if (UP == gameAction) {
            return 12;
        } else if (DOWN == gameAction) {
            return 15;
        } else if (LEFT == gameAction) {
            return 13;
        } else {
            return RIGHT == gameAction ? 14 : -1;
        }
    }

    public final void setScene(GameScreen2 scene, int slot) {
        this.releaseScene(slot);
        scenes[slot] = scene;
    }

    private synchronized void releaseScene(int slot) {
        if (scenes[slot] != null) {
            scenes[slot] = null;
            // Clearing the slot drops the reference, so the collection can reclaim the old scene.
            System.gc();
        }

    }

    public static final void requestExit(int code, boolean flag) {
        loopState = Integer.MIN_VALUE;
    }

    public final void run() {
        do {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        } while(!BootLoader.finished);

        // ready is false when BootLoader reports failure, but startup continues regardless.
        ready = !BootLoader.failed;
        System.gc();

        for(int i = 0; i < 5; ++i) {
            // State is still 0 here, so these repaints draw nothing from the scene.
            this.flush();
        }

        state = 1;
        sceneIndex = 0;
        pendingRelease = false;

        do {
            // A release requested through pendingSlot is applied only between runLoop calls, never
            // while a scene's loop is running.
            if (pendingRelease) {
                this.releaseScene(pendingSlot);
                pendingRelease = false;
            }

            currentScene = scenes[sceneIndex];
            // The scene gets this engine as a back-reference before each run.
            currentScene.engine = this;
        } while(this.runLoop() != Integer.MIN_VALUE);

        midlet.notifyDestroyed();

        while(true) {
            Thread.yield();
        }
    }

    public static void exitGame() {
        try {
            new NullBoot().destroyApp(false);
            GameEngine.midlet.notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Runs the current scene at roughly one frame per 60 ms until loopState changes
    private int runLoop() {
        this.clearKeys();
        currentScene.tick();
        loopState = 1;

        while(loopState == 1) {
            // The deadline is the frame start plus 60 ms. For example, an update that takes 25 ms
            // leaves a 35 ms sleep. A sleepTime outside 1..60 skips the sleep.
            long frameEnd = System.currentTimeMillis() + 60L;
            currentScene.update();
            long sleepTime;
            if ((sleepTime = frameEnd - System.currentTimeMillis()) > 0L && sleepTime <= 60L) {
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {
                }
            }
        }

        return loopState;
    }

    public static final void showError() {
        // Replaces the display with a fixed error form, then blocks the calling thread forever.
        Form form = new Form("\u9519\u8bef\u754c\u9762");
        form.append(new StringItem(null, "\u53d1\u751f\u9519\u8bef\n\u8bf7\u5173\u95ed\n"));
        Display.getDisplay(midlet).setCurrent(form);

        while(true) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
    }

    protected final void hideNotify() {
        super.hideNotify();
        // GmodeBoot.paused is set whenever the canvas stops being shown.
        GmodeBoot.paused = true;
    }

    static {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }
}
