/**
 * GmodeBoot subclass whose initGame sets the init flag and then creates and shows a GameScreen; on
 * resume it tells that screen to pause.
 */
public class SidePocket extends GmodeBoot {
    private GameScreen gameScreen;

    public final void initGame() {
        new InitFlag();
        this.gameScreen = new GameScreen();
        showScreen(this.gameScreen, 0);
    }

    public final void resumeGame() {
        this.gameScreen.pauseGame();
    }
}
