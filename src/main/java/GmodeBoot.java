/*
 * MIDlet base that builds the GameEngine and a BootLoader, then lets the subclass set up the game
 * before the engine thread starts. Lifecycle callbacks only record pauses and route resumes to
 * resumeGame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GmodeBoot extends MIDlet {
    private GameEngine engine;
    public static boolean paused = false;

    public GmodeBoot() {
        Display.getDisplay(this);
        this.engine = new GameEngine(this);
        new BootLoader(this, this.engine);
        // initGame runs before the engine thread starts, so a screen passed to showScreen here is
        // already handed to the engine when its thread begins.
        initGame();
        new Thread(this.engine).start();
    }

    public abstract void initGame();

    public final void showScreen(GameScreen2 screen, int unused) {
        this.engine.setScene(screen, 0);
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void pauseApp() {
        paused = true;
    }

    public final void startApp() {
        // paused is static and is set only by pauseApp, so the first startApp call skips this
        // branch; later calls clear held keys before resumeGame.
        if (paused) {
            this.engine.clearKeys();
            resumeGame();
        }
    }

    public void resumeGame() {
    }
}
