package col.cole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        for (String url : app.getResources().getStringArray(R.array.soundboard_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[0]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[1]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
        live.scheduleInfoAtOffset(3600000, MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[2]), live);
        Playlist playlist = new Playlist("1", "One");
        for (String file : FILES) {
            playlist.items.add(new AudioItem(file.substring(file.lastIndexOf('/') + 1), "", file, "audio"));
        }
        AudioService.onPlaylistLoaded(playlist);
    }

    private static String text(Service service) {
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    private void send(String action, String extra, Object value) throws Exception {
        Intent intent = new Intent("col.cole.action." + action, null, app, AudioService.class);
        if (value instanceof Integer) {
            intent.putExtra(extra, (Integer) value);
        } else if (value instanceof Boolean) {
            intent.putExtra(extra, (Boolean) value);
        } else if (value != null) {
            intent.putExtra(extra, (String) value);
        }
        Host.deliver(intent);
        Host.run();
    }

    @Test
    public void soundboardPlaysRestartsCompletesAndStops() throws Exception {
        SoundboardActivity activity = Robolectric.buildActivity(SoundboardActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 1, 1);
        Host.run();
        SoundboardService service = Host.service(SoundboardService.class);
        MediaPlayer player = service.player;
        assertEquals("Horn (Playing)", text(service));
        assertTrue(player.isPlaying());
        assertNotNull(shadowOf(audioManager).getLastAudioFocusRequest());

        shadowOf(player).setCurrentPosition(500);
        list.performItemClick(null, 1, 1);
        Host.run();
        assertSame(player, service.player);
        assertEquals(0, player.getCurrentPosition());

        shadowOf(player).invokeCompletionListener();
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void noisyAudioAndFocusLossPause() throws Exception {
        Host.deliver(new Intent("col.cole.soundboard.action.PLAY", null, app, SoundboardService.class).putExtra(AudioService.EXTRA_URL, app.getResources().getStringArray(R.array.soundboard_files)[0]));
        Host.run();
        SoundboardService service = Host.service(SoundboardService.class);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.run();
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertTrue(!service.player.isPlaying());

        send("PLAY", AudioService.EXTRA_INDEX, 0);
        AudioService audio = Host.service(AudioService.class);
        assertEquals(AudioService.AudioFocusState.Focused, audio.audioFocusState);
        audio.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, audio.playbackState);
        assertEquals(AudioService.AudioFocusState.NoFocusNoDuck, audio.audioFocusState);
    }

    @Test
    public void audioServiceWalksThePlaylistThroughItsActions() throws Exception {
        send("PLAY", AudioService.EXTRA_INDEX, 0);
        AudioService service = Host.service(AudioService.class);
        assertEquals("morning.wav", service.getTitle());
        assertEquals("Playing", text(service));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        Host.deliver(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        send("PLAY", null, null);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        send("PAUSE_IF_PLAYING", null, null);
        send("PLAY_IF_PAUSED", null, null);
        assertTrue(service.player.isPlaying());

        shadowOf(service.player).setCurrentPosition(700);
        send("REWIND", null, null);
        assertEquals(0, service.player.getCurrentPosition());
        shadowOf(service.player).invokeCompletionListener();
        Host.run();
        assertEquals("noon.wav", service.getTitle());
        send("SKIP", null, null);
        MediaPlayer stream = service.player;
        send("REWIND", null, null);
        assertNotSame(stream, service.player);
        assertTrue(service.player.isPlaying());
        send("SKIP", null, null);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertEquals("Stopped", shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        send("URL", AudioService.EXTRA_URL, FILES[1]);
        assertEquals(FILES[1], service.getTitle());
        send("STOP", null, null);
        send("PAUSE", AudioService.EXTRA_IGNORE_PAUSE_IF_STOPPED, true);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        send("PAUSE", null, null);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        send("PLAY_IF_PAUSED", null, null);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
    }

    @Test
    public void playerErrorLeavesServiceStopped() throws Exception {
        send("PLAY", AudioService.EXTRA_INDEX, 1);
        AudioService service = Host.service(AudioService.class);
        shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNull(service.player);
    }
}
