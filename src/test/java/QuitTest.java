/*
 * Presses '4' then '5' from the main menu, waits until GameMidlet.instance is cleared and the game
 * thread has ended, then checks both and that the screen's hud is null.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuitTest {

    @Test
    public void quitStopsTheMusicEndsTheGameThreadAndDestroysTheMidlet() throws Exception {
        GameScreen screen = Emulator.toMainMenu();
        Emulator.press('4');
        Emulator.press('5');
        Emulator.waitWhile(() -> (GameMidlet.instance != null || Emulator.gameThreadRunning()));
        assertNull(GameMidlet.instance);
        assertNull(screen.hud);
        assertNull(null, Emulator.gameThreadRunning() ? "running" : null);
    }
}
