/*
 * Exercises the main menu's help pages, its settings and the music's pause and resume, all through
 * key presses on the shared emulated game. Each test begins with Emulator.toMainMenu and returns
 * to state 104. It then presses '4' once for every '6' it pressed, so the menu cursor sits where
 * the next test's '6' and '5' expect it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void helpShowsEachTextAndBackReturnsToTheMenus() throws Exception {
        GameScreen screen = Emulator.toMainMenu();
        // '6' then '5' opens the help submenu (state 41); '5' there shows the first text (state
        // 102), whose second label must come from introTexts[0].
        Emulator.press('6');
        Emulator.press('5');
        Emulator.waitState(41, 1000);
        Emulator.press('5');
        Emulator.waitState(102, 1000);
        assertTrue(GameScreen.introTexts[0].indexOf(screen.introPanel.labels[1]) >= 0);
        // the scrolling text is drawn only inside its panel
        PagedGrid panel = screen.introPanel;
        // Every drawString during this paint checks the clip: it must lie strictly between originY
        // and originY plus the panel's total height.
        panel.paint(Emulator.textGraphics((g, s) ->
                assertTrue(g.getClipY() > panel.originY && g.getClipY() + g.getClipHeight() < panel.originY + panel.getTotalHeight())));
        // -7 goes back one level. The next entry down opens confirmDialog (state 103), the one
        // after it state 102 again. Two -7 presses from there reach the main menu, where
        // gameInfoMenu is null.
        Emulator.press(-7);
        Emulator.waitState(41, 1000);
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitState(103, 1000);
        assertNotNull(screen.confirmDialog);
        Emulator.press(-7);
        Emulator.waitState(41, 1000);
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitState(102, 1000);
        Emulator.press(-7);
        Emulator.press(-7);
        Emulator.waitState(104, 1000);
        assertNull(screen.gameInfoMenu);
        Emulator.press('4');
    }

    @Test
    public void onASmallScreenTheClearKeyGoesBack() throws Exception {
        Emulator.toMainMenu();
        Emulator.press('6');
        Emulator.press('5');
        Emulator.waitState(41, 1000);
        // LEVEL_SMALL holds only for the one key press and is restored in finally, so a failure
        // cannot leave later tests on the small layout. On it KEY_CLEAR goes from the help submenu
        // straight to the main menu.
        byte level = GameCanvas.screenLevel;
        GameCanvas.screenLevel = GameCanvas.LEVEL_SMALL;
        try {
            Emulator.press(GameCanvas.KEY_CLEAR);
        } finally {
            GameCanvas.screenLevel = level;
        }
        Emulator.waitState(104, 1000);
        Emulator.press('4');
    }

    @Test
    public void settingsSwitchMusicAndWeatherAndChooseTheNetwork() throws Exception {
        GameScreen screen = Emulator.toMainMenu();
        // The music starts asynchronously, so the player is first allowed to match flagBytes[0]
        // before anything is toggled.
        waitMusic(screen, GameScreen.flagBytes[0] == 1);
        Emulator.press('6');
        Emulator.press('6');
        Emulator.press('5');
        Emulator.waitState(47, 1000);
        // In settings (state 47) the first row flips flagBytes[0] between 0 and 1. If it was 1 it
        // becomes 0, the label reads 音乐音效:关, and the music must stop.
        int music = GameScreen.flagBytes[0];
        Emulator.press('5');
        assertEquals(1 - music, GameScreen.flagBytes[0]);
        assertEquals(GameScreen.flagBytes[0] == 1 ? "音乐音效:开" : "音乐音效:关", screen.alertDialog.labels[0]);
        waitMusic(screen, GameScreen.flagBytes[0] == 1);

        // The second row flips weatherEnabled, and its label shows the new value.
        boolean weather = GameScreen.weatherEnabled;
        Emulator.press('8');
        Emulator.press('5');
        assertEquals(!weather, GameScreen.weatherEnabled);
        assertEquals(weather ? "天气效果:关" : "天气效果:开", screen.alertDialog.labels[1]);

        // The third row opens netModeMenu; picking its second row sets serverIndex to 1 and closes
        // that menu.
        Emulator.press('8');
        Emulator.press('5');
        assertNotNull(screen.netModeMenu);
        Emulator.press('8');
        Emulator.press('5');
        assertEquals(1, screen.serverIndex);
        assertNull(screen.netModeMenu);
        Emulator.press(-7);
        Emulator.waitState(104, 1000);
        Emulator.press('4');
        Emulator.press('4');
    }

    @Test
    public void hidingTheCanvasPausesTheMusicAndShowingItResumes() throws Exception {
        GameScreen screen = Emulator.toMainMenu();
        // The music is switched on if flagBytes[0] says it is off, so hideNotify has a playing
        // track to pause.
        if (GameScreen.flagBytes[0] == 0) {
            screen.toggleMusic();
        }
        waitMusic(screen, true);
        screen.hideNotify();
        // Any state but STARTED passes here; showNotify must then bring the player back to
        // STARTED.
        assertTrue(screen.hud.player.getState() != Player.STARTED);
        screen.showNotify();
        waitMusic(screen, true);
    }

    /** Waits for the music to be playing or not, as the asynchronous start takes a moment. */
    static void waitMusic(GameScreen screen, boolean playing) throws Exception {
        // Polls every 20 ms for up to five seconds, and the error names the state the player got
        // stuck in.
        long end = System.currentTimeMillis() + 5000;
        while ((screen.hud.player.getState() == Player.STARTED) != playing) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("music playing: " + !playing);
            }
            Thread.sleep(20);
        }
    }
}
