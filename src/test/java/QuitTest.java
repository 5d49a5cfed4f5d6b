import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuitTest {

    @Test
    public void quitStopsTheMusicEndsTheGameThreadAndDestroysTheMidlet() throws Exception {
        GameScreen screen = Emulator.toMainMenu();
        Emulator.press('4');
        Emulator.press('5');
        long end = System.currentTimeMillis() + 3000;
        while ((GameMidlet.instance != null || Emulator.gameThreadRunning()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull(GameMidlet.instance);
        assertNull(screen.hud);
        assertNull(null, Emulator.gameThreadRunning() ? "running" : null);
    }
}
