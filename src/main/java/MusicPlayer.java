/*
 * Plays one of three bundled audio resources through a single MMAPI Player shared by all methods.
 * playTrack picks the resource by track number and starts it, and loadTrack closes any earlier
 * player, then builds, realizes and prefetches the new one. playerUpdate, registered as the
 * listener, replays a looping track by calling playTrack again when the media ends.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MusicPlayer implements PlayerListener {

    Player player = null;
    InputStream stream = null; // 读取音乐文件.
    public int currentTrack; // 当前音轨
    boolean loopTrack; // 是否连续播放

    /**
     * Tracks 0 and 1 load as looping MIDI and track 2 as a single-play WAV; currentTrack is stored
     * only when a player exists.
     */
    void playTrack(int trackToPlay) {

        // 调用loadTrack方法.
        if (trackToPlay == 0) {
            loadTrack("/bg.mid", true, true);
        } else if (trackToPlay == 1) {
            loadTrack("/b.mid", true, true);
        } else if (trackToPlay == 2) {
            loadTrack("/si.wav", false, false);
        }

        if (player == null) {
            return; // 不处理.
        }

        currentTrack = trackToPlay; // 保存当前的音轨.

        // 预取准备播放该音轨.
        try {
            // loadTrack has already realized and prefetched the player, so this call has no effect
            // on it.
            player.realize();
        } catch (MediaException e) {
            System.out.println("Start realize exc: " + e);
        }

        // 开始播放音轨.
        try {
            player.start();
        } catch (MediaException e) {
            System.out.println("Start musix exc: " + e);
        }
    }

    /**
     * trackNumber is not read; whatever player is current is released and closed, and the field
     * still refers to it until the next loadTrack.
     */
    void stopTrack(int trackNumber) {
        try {
            player.deallocate();
            player.close();
        } catch (Exception e) {
            System.out.println("Stop musix exc: " + e);
        }
    }

    void loadTrack(String fileName, boolean isMidi, boolean isLoop) {
        loopTrack = isLoop; // 是否需要连续播放
        // The previous track's player is closed, so it neither keeps playing nor holds resources.
        if (player != null) {
            player.close();
            player = null;
        }

        try {
            // 创建一个读取文件的流,同时创建Player播放器
            stream = getClass().getResourceAsStream(fileName);
            // A missing resource, like a player that fails below, leaves no player for playTrack.
            if (stream == null) {
                return;
            }

            if (isMidi) {
                player = Manager.createPlayer(stream, "audio/midi");
            } else {
                player = Manager.createPlayer(stream, "audio/x-wav");
            }

            player.addPlayerListener(this);

            // 预取准备播放该音轨.
            player.realize();
            if (isLoop) {
                // A loop count of -1 repeats playback indefinitely; 1 plays once.
                player.setLoopCount(-1);
            } else {
                player.setLoopCount(1);
            }
            player.prefetch();
        } // 捕捉媒体异常
        catch (MediaException e) {
            // Either failure leaves player null, so playTrack returns without starting anything.
            player = null;
        } catch (IOException e) {
            player = null;
        }
    }

    /**
     * Only END_OF_MEDIA is handled: the finished player is released and closed, and when loopTrack
     * is set, playTrack loads the resource again into a new player.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        // 音轨播放完毕
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            // 释放播放器.
            player.deallocate();
            // 关闭播放器.
            player.close();
            if (loopTrack) {
                // 重新播放当前音轨.
                playTrack(currentTrack);
            }
        }
    }
}
