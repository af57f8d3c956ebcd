/*
 * Abstract screen with an engine reference and tick, paint and update hooks that subclasses fill
 * in.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen2 {
    public GameEngine engine;

    public abstract void tick();
    public abstract void paint(Graphics graphics);

    public abstract void update();
}
