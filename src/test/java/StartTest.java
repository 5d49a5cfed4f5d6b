import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void gameMidletShowsGameScreenWithItsThreadRunning() throws Exception {
        GameScreen screen = Emulator.start();
        assertTrue(screen != null);
        long end = System.currentTimeMillis() + 5000;
        while (!Emulator.isCurrent() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(Emulator.isCurrent());
        assertTrue(Emulator.gameThreadRunning());
    }
}
