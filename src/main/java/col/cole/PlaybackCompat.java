package col.cole;

import android.media.MediaPlayer;

/**
 * What the current MediaPlayer can do. Seeking needs a known duration, so a live stream has none.
 */
public class PlaybackCompat {
    public enum PlaybackAction { SEEK_TO }

    private final MediaPlayer player;

    public PlaybackCompat(MediaPlayer player) {
        this.player = player;
    }

    public boolean supportsAction(PlaybackAction action) {
        try {
            return action == PlaybackAction.SEEK_TO && player.getDuration() > 0;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void seekTo(int msec) {
        player.seekTo(msec);
    }
}
