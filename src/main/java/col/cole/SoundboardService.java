/*
 * Plays soundboard clips as an Android service built on AudioService, taking commands as intents
 * whose action strings onStartCommand dispatches to the inherited play, pause, skip, stop and
 * rewind methods. It supplies its own action names, modes and audio-focus handling, and tracks
 * focus in audioFocusState so repeated requests or releases do nothing. On Android O and later,
 * focus uses one lazily built AudioFocusRequest; older releases use the stream-based call. A
 * receiver registered in onCreate and unregistered in onDestroy turns the headphones-unplugged
 * broadcast into a pause command.
 */
package col.cole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built once by getAudioFocusRequest and reused, so requestFocus and releaseFocus pass the
     * same request object to the listener.
     */
    protected AudioFocusRequest audioFocusRequest;

    private BroadcastReceiver noisyReceiver;

    public SoundboardService() {
        audioFocusRequest = null;
        noisyReceiver =
            new BroadcastReceiver() {
                @Override
                public final void onReceive(Context ctxt, Intent intent) {
                    // The system sends this broadcast when output is about to move to the speaker,
                    // for example when headphones are unplugged. The pause intent goes straight
                    // into onStartCommand on this instance rather than through startService.
                    if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                        Intent noisyIntent = new Intent("col.cole.soundboard.action.PAUSE", null, ctxt, AudioService.class);
                        noisyIntent.putExtra("col.cole.extra.IGNORE_PAUSE_IF_STOPPED", true);
                        onStartCommand(noisyIntent, 0, 0);
                    }
                }
            };
    }

    // Restart from the beginning of the track if one is already playing.
    @Override
    final void play(Intent intent) {
        // Seeking to 0 happens only while already playing and only if the controls support
        // SEEK_TO; in every case super.play still runs afterwards.
        if (playbackState == AudioService.PlaybackState.Playing && playbackControls != null && playbackControls.supportsAction(PlaybackCompat.PlaybackAction.SEEK_TO))
            playbackControls.seekTo(0);

        super.play(intent);
    }

    /**
     * These playback hooks are empty, so this service adds no reaction to errors, metadata,
     * completion, pause, start or stop.
     */
    @Override
    protected final void onError(String message) { }
    @Override
    protected final void onMetadataUpdated(String title, long duration) { }
    @Override
    protected final void onPlayCompleted() { }
    @Override
    protected final void onPlayPaused() { }
    @Override
    protected final void onPlayStarted() { }
    @Override
    protected final void onPlayStopped() { }

    @Override
    final int getPlayerMode() { return 1; }
    @Override
    final int getStopMode() { return 2; }

    /**
     * These strings must match the ones compared in onStartCommand, or intents built from them
     * would be ignored.
     */
    @Override
    public final String getPlayAction() { return "col.cole.soundboard.action.PLAY"; }
    @Override
    public final String getPauseAction() { return "col.cole.soundboard.action.PAUSE"; }
    @Override
    public final String getStopAction() { return "col.cole.soundboard.action.STOP"; }
    @Override
    public final String getSkipAction() { return "col.cole.soundboard.action.SKIP"; }
    @Override
    public final String getRewindAction() { return "col.cole.soundboard.action.REWIND"; }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Transient focus that lets other apps duck. Delayed gain is accepted, and
        // pause-when-ducked means the listener is told about ducking instead of the system
        // lowering volume. AudioFocusRequest needs API 26, which is why only the O branches call
        // this.
        if (audioFocusRequest == null)
            audioFocusRequest =
                (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
                .setAudioAttributes(getAudioAttributes())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true).
                setOnAudioFocusChangeListener(focusListener)
                .build();

        return audioFocusRequest;
    }


    @Override
    final void requestFocus() {
        // The state moves to Focused only when the listener reports a granted request; while
        // already Focused the request is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState != AudioService.AudioFocusState.Focused && focusListener != null && focusListener.requestAudioFocus(getAudioFocusRequest()))
                audioFocusState = AudioService.AudioFocusState.Focused;
        } else {
            if (audioFocusState != AudioService.AudioFocusState.Focused && focusListener != null && focusListener.requestAudioFocus(AudioManager.STREAM_MUSIC))
                audioFocusState = AudioService.AudioFocusState.Focused;
        }
    }


    @Override
    final void releaseFocus() {
        // A failed abandon leaves the state Focused, so a later releaseFocus tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState == AudioService.AudioFocusState.Focused && focusListener != null && focusListener.abandonAudioFocus(getAudioFocusRequest()))
                audioFocusState = AudioService.AudioFocusState.NoFocusNoDuck;
        } else {
            if (audioFocusState == AudioService.AudioFocusState.Focused && focusListener != null && focusListener.abandonAudioFocus())
                audioFocusState = AudioService.AudioFocusState.NoFocusNoDuck;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered on the application context; any exception is swallowed, and onDestroy
        // swallows the matching unregister failure as well.
        try { getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); } catch (Exception ex) { }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try { getApplicationContext().unregisterReceiver(noisyReceiver); } catch (Exception ex) { }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(AudioService.PlaybackState.Playing);
        // The notification reads as the title followed by the playing label in parentheses, for
        // example "Drum roll (Playing)".
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any unrecognised action are ignored. START_NOT_STICKY keeps the system
        // from recreating the service just to redeliver nothing.
        if (intent != null) {
            String action = intent.getAction();

            if ("col.cole.soundboard.action.PLAY".equals(action))
                play(intent);
            else if ("col.cole.soundboard.action.PAUSE".equals(action))
                pause(true);
            else if ("col.cole.soundboard.action.SKIP".equals(action))
                skip();
            else if ("col.cole.soundboard.action.STOP".equals(action))
                stop();
            else if ("col.cole.soundboard.action.REWIND".equals(action))
                rewind();
            else if ("col.cole.soundboard.action.URL".equals(action))
                playUrl(intent);
            else if ("col.cole.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("col.cole.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }

        return START_NOT_STICKY;
    }
}
