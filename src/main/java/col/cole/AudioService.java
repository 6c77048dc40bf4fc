/*
 * Receives its commands as started-service intents, dispatched by action in onStartCommand, and
 * plays one source at a time through a single MediaPlayer prepared asynchronously. playbackState
 * goes from Stopped to Preparing in prepare, to Playing in onPrepared, and between Playing and
 * Paused on commands; index tracks the playlist item, and url and title the source loaded last.
 * Each change rewrites the notification through the on* hooks, and the service stays foreground
 * except while stopped. Focus is requested on PLAY and URL commands and released on stop.
 */
package col.cole;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the items of the current playlist, or a single URL, with a foreground notification whose
 * buttons send the service its own actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }
    public enum AudioFocusState { Focused, NoFocusNoDuck, NoFocusCanDuck }

    public static final String EXTRA_INDEX = "col.cole.extra.INDEX";
    public static final String EXTRA_URL = "col.cole.extra.URL";
    public static final String EXTRA_TITLE = "col.cole.extra.TITLE";
    public static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = "col.cole.extra.IGNORE_PAUSE_IF_STOPPED";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist that play and skip walk, set by Audio587562_PlaylistManager.
     */
    static volatile Playlist playlist;

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocusState audioFocusState = AudioFocusState.NoFocusNoDuck;
    PlaybackCompat playbackControls;
    AudioFocusListener focusListener;
    private AudioFocusRequest focusRequest;
    MediaPlayer player;
    /**
     * -1 until an item is chosen; skip then plays item 0, and so does resume.
     */
    private int index = -1;
    /**
     * Null until a source is prepared; kept after stop, so resume can prepare the same source
     * again.
     */
    private String url;
    private String title = "";
    private String notificationText = "";

    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }

    public String getPlayAction() { return "col.cole.action.PLAY"; }
    public String getPauseAction() { return "col.cole.action.PAUSE"; }
    public String getStopAction() { return "col.cole.action.STOP"; }
    public String getSkipAction() { return "col.cole.action.SKIP"; }
    public String getRewindAction() { return "col.cole.action.REWIND"; }

    /** 0 goes on to the next item when a track completes; 1 stops. */
    int getPlayerMode() { return 0; }
    /** 0 keeps the notification, showing the track stopped; 2 also removes it and stops the service. */
    int getStopMode() { return 0; }

    @Override
    public void onCreate() {
        super.onCreate();
        focusListener = new AudioFocusListener(this);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel("audio", getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        releaseFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent == null ? null : intent.getAction();
        if ("col.cole.action.PLAY".equals(action))
            play(intent);
        else if ("col.cole.action.PAUSE".equals(action))
            pause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
        else if ("col.cole.action.SKIP".equals(action))
            skip();
        else if ("col.cole.action.STOP".equals(action))
            stop();
        else if ("col.cole.action.REWIND".equals(action))
            rewind();
        else if ("col.cole.action.URL".equals(action))
            playUrl(intent);
        else if ("col.cole.action.PAUSE_IF_PLAYING".equals(action))
            pauseIfPlaying();
        else if ("col.cole.action.PLAY_IF_PAUSED".equals(action))
            playIfPaused(intent);
        // START_NOT_STICKY: if the process is killed, the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * INDEX plays that item of the playlist, with URL standing in for its file when given; URL
     * alone plays that URL; neither resumes. The source already playing or paused goes on.
     */
    void play(Intent intent) {
        requestFocus();
        // Example with three items: INDEX 1 plays item 1, or URL in its place under item 1's
        // title; INDEX 5 is out of range and falls to the URL or to resume.
        int i = intent.getIntExtra(EXTRA_INDEX, -1);
        String u = intent.getStringExtra(EXTRA_URL);
        Playlist p = playlist;
        if (p != null && i >= 0 && i < p.items.size()) {
            index = i;
            start(u != null ? u : p.items.get(i).file, p.items.get(i).title);
        } else if (u != null) {
            start(u, intent.getStringExtra(EXTRA_TITLE));
        } else {
            resume();
        }
    }

    private void start(String u, String t) {
        // The same source still loaded goes on through resume, which acts only when Paused, so a
        // PLAY while Preparing or Playing changes nothing.
        if (u.equals(url) && player != null && playbackState != PlaybackState.Stopped)
            resume();
        else
            prepare(u, t);
    }

    /**
     * Three cases: a paused player restarts; with no player the last source is prepared again;
     * with no player and no source the current item, or item 0, is started. A player that is
     * Preparing or Playing is left alone.
     */
    private void resume() {
        if (player != null && playbackState == PlaybackState.Paused) {
            setPlaybackState(PlaybackState.Playing);
            onPlayStarted();
        } else if (player == null && url != null) {
            prepare(url, title);
        } else if (player == null) {
            playItem(Math.max(index, 0));
        }
    }

    private void playItem(int i) {
        Playlist p = playlist;
        // Callers pass i >= 0, so only the upper bound is checked; an index past the end does
        // nothing.
        if (p != null && i < p.items.size()) {
            index = i;
            prepare(p.items.get(i).file, p.items.get(i).title);
        }
    }

    private void prepare(String u, String t) {
        // The old player is released first, so only one exists at a time; the title falls back to
        // the URL itself.
        releasePlayer();
        url = u;
        title = t == null ? u : t;
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        playbackControls = new PlaybackCompat(player);
        // Set directly, not through setPlaybackState, because the player must not start before
        // onPrepared.
        playbackState = PlaybackState.Preparing;
        try {
            player.setDataSource(u);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(String.valueOf(e.getMessage()));
            stop();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            playbackControls = null;
        }
    }

    /**
     * Pauses a playing track. While stopped, the service is marked paused, so that a later
     * PLAY_IF_PAUSED starts it, unless ignoreIfStopped.
     */
    void pause(boolean ignoreIfStopped) {
        // Preparing is ignored; Paused reached from Stopped sets only the state, since there is no
        // player to pause.
        if (playbackState == PlaybackState.Playing || (playbackState == PlaybackState.Stopped && !ignoreIfStopped)) {
            setPlaybackState(PlaybackState.Paused);
            onPlayPaused();
        }
    }

    void stop() {
        releasePlayer();
        // Set before onPlayStopped, so updateNotification sees Stopped and drops the foreground
        // state.
        playbackState = PlaybackState.Stopped;
        releaseFocus();
        onPlayStopped();
        // With stop mode 0 the service keeps running after a stop.
        if (getStopMode() == 2) {
            stopForeground(true);
            stopSelf();
        }
    }

    /** The next item; past the last, stop. */
    void skip() {
        Playlist p = playlist;
        // Example with three items: index 2 stops, and index -1 plays item 0.
        if (p != null && index + 1 < p.items.size())
            playItem(index + 1);
        else
            stop();
    }

    void rewind() {
        // Seeks to the start when playbackControls reports SEEK_TO support; otherwise prepares the
        // same source again; with nothing loaded it does nothing.
        if (playbackControls != null && playbackControls.supportsAction(PlaybackCompat.PlaybackAction.SEEK_TO))
            playbackControls.seekTo(0);
        else if (url != null)
            prepare(url, title);
    }

    void playUrl(Intent intent) {
        requestFocus();
        prepare(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE));
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing)
            pause(true);
    }

    void playIfPaused(Intent intent) {
        // Only a Paused service plays; the intent's extras then pick the source as in play, and
        // with no player resume prepares the last source again.
        if (playbackState == PlaybackState.Paused)
            play(intent);
    }

    /**
     * Sets the state and starts or pauses the player to match it.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (player != null && state == PlaybackState.Playing)
            player.start();
        else if (player != null && state == PlaybackState.Paused && player.isPlaying())
            player.pause();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The player starts only here: prepareAsync reports back through this callback once the
        // source is ready.
        setPlaybackState(PlaybackState.Playing);
        // onMetadataUpdated sets the title as text, and onPlayStarted right after replaces it with
        // the playing text; the title stays as the content title through getTitle.
        onMetadataUpdated(title, mediaPlayer.getDuration());
        onPlayStarted();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlayCompleted();
        // Mode 0 moves on to the next item and stops after the last.
        if (getPlayerMode() == 0)
            skip();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onError("Playback error " + what + " (" + extra + ")");
        stop();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    protected void onError(String message) {
        setNotificationText(message);
        updateNotification();
    }

    protected void onMetadataUpdated(String title, long duration) {
        setNotificationText(title);
        updateNotification();
    }

    protected void onPlayCompleted() {
        setNotificationText(getString(R.string.audio_notification_stopped));
        updateNotification();
    }

    protected void onPlayPaused() {
        setNotificationText(getString(R.string.audio_notification_paused));
        updateNotification();
    }

    protected void onPlayStarted() {
        setNotificationText(getString(R.string.audio_notification_playing));
        updateNotification();
    }

    protected void onPlayStopped() {
        setNotificationText(getString(R.string.audio_notification_stopped));
        updateNotification();
    }

    String getTitle() {
        return title;
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the notification: in the foreground while a track is under way, left behind once stopped.
     */
    void updateNotification() {
        // The middle button follows the state: Pause while playing, Play in every other state.
        boolean playing = playbackState == PlaybackState.Playing;
        Notification notification = new NotificationCompat.Builder(this, "audio")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getTitle())
            .setContentText(notificationText)
            .setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_media_rew, getString(R.string.rewind), action(getRewindAction()))
            .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                getString(playing ? R.string.pause : R.string.play), action(playing ? getPauseAction() : getPlayAction()))
            .addAction(android.R.drawable.ic_media_next, getString(R.string.skip), action(getSkipAction()))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), action(getStopAction()))
            .build();
        // Stopped drops foreground but keeps and reposts the notification under the same id; every
        // other state, Paused included, keeps the service foreground.
        if (playbackState == PlaybackState.Stopped) {
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent action(String action) {
        // Request code 0 is shared; the PendingIntents stay distinct because their actions differ.
        // FLAG_IMMUTABLE is required from API 31.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        // Built once and reused, since abandoning focus must pass the same request that was
        // granted.
        if (focusRequest == null)
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusListener)
                .build();
        return focusRequest;
    }

    void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Asked only when not already Focused; a refused request leaves the state as it was.
            if (audioFocusState != AudioFocusState.Focused && focusListener != null && focusListener.requestAudioFocus(getAudioFocusRequest()))
                audioFocusState = AudioFocusState.Focused;
        } else {
            if (audioFocusState != AudioFocusState.Focused && focusListener != null && focusListener.requestAudioFocus(AudioManager.STREAM_MUSIC))
                audioFocusState = AudioFocusState.Focused;
        }
    }

    void releaseFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandoned only when Focused; afterwards the state reads NoFocusNoDuck.
            if (audioFocusState == AudioFocusState.Focused && focusListener != null && focusListener.abandonAudioFocus(getAudioFocusRequest()))
                audioFocusState = AudioFocusState.NoFocusNoDuck;
        } else {
            if (audioFocusState == AudioFocusState.Focused && focusListener != null && focusListener.abandonAudioFocus())
                audioFocusState = AudioFocusState.NoFocusNoDuck;
        }
    }
}
