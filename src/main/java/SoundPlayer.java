/*
 * Wraps one realized Player for an audio resource, created in the constructor, and starts it
 * either on the caller's thread or on a new worker thread that runs play. The class extends Thread
 * but overrides start, so start plays the sound, gated by GameScreen.flagBytes[0], and launches no
 * thread; playAsync is the threaded path.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer extends Thread {

    public Player player;
    public boolean loop = false;
    /**
     * Makes the first play(true) set endless looping; later calls leave the loop count as it is.
     */
    public boolean loopPending = true;
    public static final String MIME_WAV = "audio/x-wav";
    public static final String MIME_MIDI = "audio/midi";
    Thread worker;

    public SoundPlayer(String file, String mime) {
        this.player = createPlayer(file, mime);
    }

    /**
     * Returns null when the resource cannot be read or realized; the playback methods and
     * release() check for that.
     */
    private Player createPlayer(String fileName, String mimeType) {
        Player p = null;
        try {
            p = Manager.createPlayer(getClass().getResourceAsStream(fileName), mimeType);
            p.realize();
        } catch (MediaException e) {
        } catch (IOException e) {
        }

        return p;
    }

    public void start() {
        // A zero flag silences start only; play and playAsync do not check it.
        if (GameScreen.flagBytes[0] == 0) {
            return;
        }
        if (player == null) {
            return;
        }

        try {
            player.start();
        } catch (MediaException e) {
        }
    }

    public void play(boolean loop) {
        if (player == null) {
            return;
        }
        try {
            if (loop && loopPending == true) {
                player.setLoopCount(-1);
                loopPending = false;
            }
            player.start();

        } catch (MediaException e) {
        }
    }

    public void run() {
        play(loop);
    }

    /**
     * Each call starts a new thread; worker holds only the latest one.
     */
    public void playAsync(boolean loop) {
        this.loop = loop;
        worker = new Thread(this);
        worker.start();
    }

    public void stopPlayback() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.deallocate();
            worker.yield();
        } catch (MediaException e) {
        }
    }

    public void release() {
        if (player == null) {
            return;
        }
        // The player field is not cleared, so it still refers to the closed player.
        player.deallocate();
        player.close();
    }
}
