/*
 * Robolectric tests of two playback services, the soundboard service and the playlist-driven audio
 * service, driven by intents delivered through Host. setUp gives each URL a fake media length,
 * 1000 ms for the sounds and files and -1 for the live stream, and loads a three-item playlist
 * whose titles are the last path segment of each URL. The tests check the notification text, audio
 * focus requests and abandonment, pausing on noisy audio and on transient focus loss, the effect
 * of each action as it moves through the playlist, and the stopped state after a player error.
 */
package col.cole;

import static col.cole.AudioService.PlaybackState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.*;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String[] FILES = {"http://media.example.com/audio/morning.wav", "http://media.example.com/audio/noon.wav", "http://stream.example.com/radio"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        String[] sounds = app.getResources().getStringArray(R.array.soundboard_files);
        for (String url : new String[]{sounds[0], sounds[1], FILES[0], FILES[1]}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
        // The stream has no length, and its only scheduled event is a metadata update an hour in,
        // so within a test it has no end to play to.
        live.scheduleInfoAtOffset(3600000, MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[2]), live);
        Playlist playlist = new Playlist("1", "One");
        for (String file : FILES) {
            // Titles are the text after the last slash, so the second file's title is noon.wav.
            playlist.items.add(new AudioItem(file.substring(file.lastIndexOf('/') + 1), "", file, "audio"));
        }
        AudioService.onPlaylistLoaded(playlist);
    }

    private static String text(Service service) {
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    private Intent act(String action) {
        return new Intent("col.cole.action." + action, null, app, AudioService.class);
    }

    private void send(Intent intent) throws Exception {
        Host.deliver(intent);
        // Running afterwards lets any services the delivered intent started run as well.
        Host.run();
    }

    @Test
    public void soundboardPlaysRestartsCompletesAndStops() throws Exception {
        SoundboardActivity activity = Robolectric.buildActivity(SoundboardActivity.class).setup().get();
        // The list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 1, 1);
        Host.run();
        SoundboardService service = Host.service(SoundboardService.class);
        MediaPlayer player = service.player;
        assertEquals("Horn (Playing)", text(service));
        assertTrue(player.isPlaying());
        assertNotNull(shadowOf(audioManager).getLastAudioFocusRequest());

        shadowOf(player).setCurrentPosition(500);
        // Tapping the same sound again keeps the same player and seeks back to 0 instead of
        // creating a new one.
        list.performItemClick(null, 1, 1);
        Host.run();
        assertSame(player, service.player);
        assertEquals(0, player.getCurrentPosition());

        // Completion stops playback, abandons audio focus, stops the service and takes it out of
        // the foreground.
        shadowOf(player).invokeCompletionListener();
        assertEquals(Stopped, service.playbackState);
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void noisyAudioAndFocusLossPause() throws Exception {
        send(new Intent("col.cole.soundboard.action.PLAY", null, app, SoundboardService.class).putExtra(AudioService.EXTRA_URL, app.getResources().getStringArray(R.array.soundboard_files)[0]));
        SoundboardService service = Host.service(SoundboardService.class);
        // The intent goes through the application, and Host.run idles the main looper so the
        // registered receiver gets it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.run();
        assertEquals(Paused, service.playbackState);
        assertTrue(!service.player.isPlaying());

        send(act("PLAY").putExtra(AudioService.EXTRA_INDEX, 0));
        AudioService audio = Host.service(AudioService.class);
        assertEquals(AudioService.AudioFocusState.Focused, audio.audioFocusState);
        // A transient focus loss pauses playback and leaves the state NoFocusNoDuck.
        audio.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Paused, audio.playbackState);
        assertEquals(AudioService.AudioFocusState.NoFocusNoDuck, audio.audioFocusState);
    }

    @Test
    public void audioServiceWalksThePlaylistThroughItsActions() throws Exception {
        send(act("PLAY").putExtra(AudioService.EXTRA_INDEX, 0));
        AudioService service = Host.service(AudioService.class);
        assertEquals("morning.wav", service.getTitle());
        assertEquals("Playing", text(service));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Action 1 of the notification is the pause action, as the next assertion shows.
        Host.deliver(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        assertEquals(Paused, service.playbackState);
        send(act("PLAY"));
        assertEquals(Playing, service.playbackState);
        // Pausing while playing and then resuming only when paused leaves the player playing.
        send(act("PAUSE_IF_PLAYING"));
        send(act("PLAY_IF_PAUSED"));
        assertTrue(service.player.isPlaying());

        shadowOf(service.player).setCurrentPosition(700);
        send(act("REWIND"));
        assertEquals(0, service.player.getCurrentPosition());
        // Completion moves on to the next playlist item, and Host.run handles the work that
        // follows.
        shadowOf(service.player).invokeCompletionListener();
        Host.run();
        assertEquals("noon.wav", service.getTitle());
        // Skipping from the second item reaches the live stream, item 2.
        send(act("SKIP"));
        MediaPlayer stream = service.player;
        // Rewinding the live stream replaces the player instead of seeking, and playback
        // continues.
        send(act("REWIND"));
        assertNotSame(stream, service.player);
        assertTrue(service.player.isPlaying());
        // Skipping past the last item stops playback, and the notification shows Stopped.
        send(act("SKIP"));
        assertEquals(Stopped, service.playbackState);
        assertEquals("Stopped", shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // The URL action plays any address, and the address itself becomes the title.
        send(act("URL").putExtra(AudioService.EXTRA_URL, FILES[1]));
        assertEquals(FILES[1], service.getTitle());
        send(act("STOP"));
        // With the ignore flag, a pause while stopped stays Stopped. Without it the state becomes
        // Paused, which PLAY_IF_PAUSED then resumes.
        send(act("PAUSE").putExtra(AudioService.EXTRA_IGNORE_PAUSE_IF_STOPPED, true));
        assertEquals(Stopped, service.playbackState);
        send(act("PAUSE"));
        assertEquals(Paused, service.playbackState);
        send(act("PLAY_IF_PAUSED"));
        assertEquals(Playing, service.playbackState);
    }

    @Test
    public void playerErrorLeavesServiceStopped() throws Exception {
        send(act("PLAY").putExtra(AudioService.EXTRA_INDEX, 1));
        AudioService service = Host.service(AudioService.class);
        // A player error stops playback and leaves the service with no player.
        shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(Stopped, service.playbackState);
        assertNull(service.player);
    }
}
