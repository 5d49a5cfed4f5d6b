/*
 * Checks that MusicPlayer closes its players: a track played once, a track replaced by another,
 * and a track whose sound cannot be loaded. Emulator.start runs first so the emulator's media
 * support is up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicPlayerTest {

    @Test
    public void aTrackThatDoesNotLoopPlaysOnceAndIsClosed() throws Exception {
        Emulator.start();
        MusicPlayer music = new MusicPlayer();
        // With these flags the track must close by itself once played; waitWhile gives up after 15
        // seconds, leaving the assert to fail.
        music.loadTrack("/bg.mid", true, false);
        music.player.start();
        Emulator.waitWhile(() -> music.player.getState() != Player.CLOSED);
        assertEquals(Player.CLOSED, music.player.getState());
    }

    @Test
    public void anotherTrackClosesThePlayerOfTheOneBefore() throws Exception {
        Emulator.start();
        MusicPlayer music = new MusicPlayer();
        music.playTrack(0);
        Player first = music.player;
        // Starting track 2 must close the player of track 0.
        music.playTrack(2);
        assertEquals(Player.CLOSED, first.getState());
    }

    @Test
    public void aTrackWhoseSoundIsMissingLeavesNoPlayer() throws Exception {
        Emulator.start();
        MusicPlayer music = new MusicPlayer();
        music.playTrack(0);
        // Track 2's sound is missing, so the field ends null rather than holding the closed player
        // of track 0.
        music.playTrack(2);
        assertNull(music.player);
    }
}
