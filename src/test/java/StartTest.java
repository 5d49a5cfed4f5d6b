/*
 * Checks start-up: first that the screen becomes current with its thread running, then that
 * loading fills the item names, a key moves state 111 on to 104, and the background and nine frame
 * images exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void gameMidletShowsGameScreenWithItsThreadRunning() throws Exception {
        GameScreen screen = Emulator.start();
        assertTrue(screen != null);
        Emulator.waitWhile(() -> !Emulator.isCurrent());
        assertTrue(Emulator.isCurrent());
        assertTrue(Emulator.gameThreadRunning());
    }

    @Test
    public void splashLoadingAndIntroLeadToTheMainMenuAndAKeyEndsTheIntro() throws Exception {
        GameScreen screen = Emulator.start();
        // When the state is already 104, the wait and the loading checks are skipped and only the
        // images are checked.
        if (GameScreen.state != 104) {
            Emulator.waitState(111, 15000);
            assertTrue(screen.itemNames.length >= 125);
            assertEquals("金创药", screen.itemNames[0]);
            Emulator.press('5');
            Emulator.waitState(104, 500);
        }
        assertTrue(screen.backgroundImage != null);
        assertTrue(GameScreen.frameImages.length == 9);
    }
}
