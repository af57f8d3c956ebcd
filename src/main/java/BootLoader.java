/*
 * Puts the engine on the MIDlet's display as the current screen, then sets finished whether or not
 * that threw, with failed recording a thrown exception.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** 启动：把游戏画布放到 MIDlet 的 Display 上，之后 GameEngine.run() 才开始。 */
public final class BootLoader {
    public static volatile boolean finished;
    public static boolean failed;

    public BootLoader(MIDlet midlet, GameEngine engine) {
        try {
            Display.getDisplay(midlet).setCurrent(engine);
        } catch (Exception e) {
            failed = true;
        }
        finished = true;
    }
}
