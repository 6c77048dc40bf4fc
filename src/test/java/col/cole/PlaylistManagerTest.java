package col.cole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Audio587562_PlaylistManager.getActionPrefix();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + ":" + intent.getStringExtra("col.cole.PlaylistManager.extra.STATUS"));
            }
        }, filter);
    }

    private String status() {
        return app.getSharedPreferences("col.cole.Audio587562.PlaylistManager", 0).getString("STATUS", null);
    }

    private void send(String action, String filename) throws Exception {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio587562_PlaylistManager.class);
        Host.deliver(intent.putExtra(Audio587562_PlaylistManager.EXTRA_FILENAME, filename));
        Host.run();
    }

    private void expand(String filename) throws Exception {
        Audio587562_PlaylistManager.setCurrentPlaylist(new Playlist("587562", "Audio"));
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Audio587562_PlaylistManager.class)
            .putExtra(Audio587562_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audio587562_files)
            .putExtra(Audio587562_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audio587562_titles)
            .putExtra(Audio587562_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audio587562_descriptions)
            .putExtra(Audio587562_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audio587562_track_types)
            .putExtra(Audio587562_PlaylistManager.EXTRA_FILENAME, filename)
            .putExtra(Audio587562_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        Host.deliver(intent);
        Host.run();
    }

    @Test
    public void expandSavesAndLoadsBack() throws Exception {
        expand("p");
        assertEquals("[PLAYLIST_EXPANDED:null, PLAYLIST_SAVED:null]", broadcasts.toString());
        Playlist expanded = Audio587562_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals(4, expanded.items.size());
        AudioItem stream = expanded.items.get(3);
        assertEquals("Live radio|The station's live stream|http://stream.example.com/radio|shoutcast",
            stream.title + "|" + stream.description + "|" + stream.file + "|" + stream.trackType);

        broadcasts.clear();
        Host.deliver(Audio587562_PlaylistManager.createLoadIntent(app, "p"));
        Host.run();
        assertEquals("[PLAYLIST_LOADED:null]", broadcasts.toString());
        assertEquals("FRESH", status());
        Playlist loaded = Audio587562_PlaylistManager.getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Evening", loaded.items.get(2).title);
        assertEquals("shoutcast", loaded.items.get(3).trackType);
    }

    @Test
    public void loadReportsMissingFileAndEmptyName() throws Exception {
        Host.deliver(Audio587562_PlaylistManager.createLoadIntent(app, "none"));
        Host.deliver(Audio587562_PlaylistManager.createLoadIntent(app, ""));
        Host.run();
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, ERROR:ERROR_LOADING]", broadcasts.toString());
    }

    @Test
    public void loadOlderThanMaxAgeIsStale() throws Exception {
        expand("p");
        Thread.sleep(5);
        broadcasts.clear();
        Intent load = Audio587562_PlaylistManager.createLoadIntent(app, "p").putExtra("col.cole.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L);
        Host.deliver(load);
        Host.run();
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", broadcasts.toString());
    }

    @Test
    public void saveWritesCurrentPlaylistOrFailsWithoutName() throws Exception {
        Audio587562_PlaylistManager.setCurrentPlaylist(new Playlist("1", "One"));
        send("SAVE", "one");
        assertEquals("SAVED", status());
        send("SAVE", "");
        assertEquals("[PLAYLIST_SAVED:null, ERROR:ERROR_SAVING]", broadcasts.toString());
        assertTrue(app.getFileStreamPath("one").length() > 0);
    }

    @Test
    public void cancelEndsLoadAndExpansion() throws Exception {
        expand("p");
        send("CANCEL", null);
        broadcasts.clear();
        Host.deliver(Audio587562_PlaylistManager.createLoadIntent(app, "p"));
        Host.run();
        assertEquals("CANCELLED_LOADING", status());
        expand("q");
        assertEquals("ERROR:CANCELLED_LOADING", broadcasts.get(0));
        assertEquals("ERROR:CANCELLED_EXPANDING", broadcasts.get(1));
        assertFalse(broadcasts.toString().contains("PLAYLIST_"));
        assertFalse(app.getFileStreamPath("q").exists());
    }

    @Test
    public void expanderCancelledMidwayStaysBusyWithoutResult() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("1", "One").withResources(new String[]{"a"}, new String[0], new String[0], new String[0]);
        expander.cancel();
        assertEquals(null, expander.expand());
        assertTrue(expander.isBusy());
        Playlist.PlaylistExpander done = new Playlist.PlaylistExpander("1", "One").withResources(new String[]{"a", "b"}, new String[]{"A"}, new String[0], new String[0]);
        assertEquals("", done.expand().items.get(1).title);
        done.cancel();
        assertFalse(done.isBusy());
    }

    @Test
    public void statusChecksReadStoredStatus() {
        app.getSharedPreferences("col.cole.Audio587562.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio587562_PlaylistManager.isExpanding(app) && Audio587562_PlaylistManager.isLoadingOrExpanding(app) && Audio587562_PlaylistManager.isSavingOrExpanding(app));
        app.getSharedPreferences("col.cole.Audio587562.PlaylistManager", 0).edit().putString("STATUS", "SAVING").commit();
        assertFalse(Audio587562_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audio587562_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void fileFormatRoundTripsEmptyFieldsAndStreams() throws Exception {
        Playlist playlist = new Playlist("7", "");
        playlist.title = null;
        playlist.items.add(new AudioItem("", "", "http://stream.example.com/radio", "shoutcast"));
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("f", 0))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.run(app, "f");
        Playlist read = new Playlist(loader, app);
        assertEquals(Playlist.PlaylistLoader.LoadState.DONE, loader.state);
        assertEquals("7||", read.id + "|" + read.name + "|" + read.title);
        assertEquals("shoutcast", read.items.get(0).trackType);
        assertEquals("", read.items.get(0).title);
    }
}
