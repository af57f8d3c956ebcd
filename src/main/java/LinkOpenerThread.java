/**
 * Thread that asks the MIDlet to open a fixed address through platformRequest. When built with
 * exit true, it then sleeps one second and calls GameEngine.exitGame. Any exception ends the run
 * silently.
 */
public final class LinkOpenerThread extends Thread {
    private boolean exitAfterOpen = false;

    public LinkOpenerThread(boolean exit) {
        this.exitAfterOpen = exit;
    }

    public final void run() {
        try {
            GameEngine.midlet.platformRequest("http://games.example/go/link");
            if (this.exitAfterOpen) {
                Thread.sleep(1000);
                GameEngine.exitGame();
            }
        } catch (Exception e) {
        }
    }
}
