public final class LinkOpenerThread extends Thread {
    private boolean resetAfterOpen = false;

    public LinkOpenerThread(boolean reset) {
        this.resetAfterOpen = reset;
    }

    public final void run() {
        try {
            GameEngine.midlet.platformRequest("http://games.example/go/link");
            if (this.resetAfterOpen) {
                Thread.sleep(1000);
                GameEngine.launch();
            }
        } catch (Exception e) {
        }
    }
}
