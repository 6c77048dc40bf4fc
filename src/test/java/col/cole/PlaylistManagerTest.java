/*
 * Drives the playlist manager service through intents and checks two results: the broadcasts it
 * sends and the status string it stores in its shared preferences. Each test starts from
 * Host.setUp(), so no broadcasts, files or statuses carry over between tests. The send and expand
 * helpers deliver an intent and then call Host.run() so the service has finished before anything
 * is asserted. expand() also writes the file "p" that several tests later load. The last tests
 * call Playlist.PlaylistExpander and Playlist.PlaylistLoader directly, with no service in between.
 */
package col.cole;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.DataOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The same prefix builds both the action names sent to the manager and the broadcast names it
     * answers with.
     */
    private static final String PREFIX = Audio587562_PlaylistManager.getActionPrefix();
    private final Application app = RuntimeEnvironment.getApplication();
    private List<String> broadcasts;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // Only broadcasts named PREFIX + "broadcast." plus one of these suffixes are recorded. The
        // tests compare the list's text, so the order of arrival matters.
        broadcasts = Host.record(PREFIX + "broadcast.", "ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    }

    private String status() {
        // Returns null when nothing has stored a status yet.
        return app.getSharedPreferences("col.cole.Audio587562.PlaylistManager", 0).getString("STATUS", null);
    }

    private void send(String action, String filename) throws Exception {
        // The intent names the manager class directly, so no other component can take the action.
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio587562_PlaylistManager.class);
        Host.deliver(intent.putExtra(Audio587562_PlaylistManager.EXTRA_FILENAME, filename));
        // Without this run, the assertions would see the state from before the service handled the
        // intent.
        Host.run();
    }

    private void expand(String filename) throws Exception {
        // Each expansion starts from a new, empty playlist set as the current one, so items from
        // an earlier test never add up.
        Audio587562_PlaylistManager.setCurrentPlaylist(new Playlist("587562", "Audio"));
        // The four resource arrays supply each item's file, title, description and track type.
        // SAVE_AFTER_EXPANDING makes a save of the file named filename follow the expansion.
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
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        Playlist expanded = Audio587562_PlaylistManager.getCurrentPlaylist();
        // assertSame shows the manager hands AudioService the same object, not a copy.
        assertSame(expanded, AudioService.playlist);
        assertEquals(4, expanded.items.size());
        // Index 3 is the fourth and last item, the stream entry.
        AudioItem stream = expanded.items.get(3);
        assertEquals("Live radio|The station's live stream|http://stream.example.com/radio|shoutcast",
            stream.title + "|" + stream.description + "|" + stream.file + "|" + stream.trackType);

        // Cleared so that only the load's broadcast is compared below.
        broadcasts.clear();
        Host.deliver(Audio587562_PlaylistManager.createLoadIntent(app, "p"));
        Host.run();
        assertEquals("[PLAYLIST_LOADED]", broadcasts.toString());
        // A file saved a moment ago and loaded with no age limit counts as FRESH.
        assertEquals("FRESH", status());
        Playlist loaded = Audio587562_PlaylistManager.getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Evening", loaded.items.get(2).title);
        assertEquals("shoutcast", loaded.items.get(3).trackType);
    }

    @Test
    public void loadReportsMissingFileAndEmptyName() throws Exception {
        // No file named "none" was ever written. Together, the two loads broadcast
        // PLAYLIST_NOT_LOADED and then ERROR.
        Host.deliver(Audio587562_PlaylistManager.createLoadIntent(app, "none"));
        Host.run();
        assertEquals("NOT_FOUND", status());
        Host.deliver(Audio587562_PlaylistManager.createLoadIntent(app, ""));
        Host.run();
        assertEquals("[PLAYLIST_NOT_LOADED, ERROR]", broadcasts.toString());
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void loadOlderThanMaxAgeIsStale() throws Exception {
        expand("p");
        // Sleeping 5 ms makes the file at least 5 ms old, which is past the 1 ms limit below, so
        // the load must report STALE.
        Thread.sleep(5);
        broadcasts.clear();
        // This extra key is written out in full rather than built from PREFIX.
        Intent load = Audio587562_PlaylistManager.createLoadIntent(app, "p").putExtra("col.cole.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L);
        Host.deliver(load);
        Host.run();
        assertEquals("[PLAYLIST_NOT_LOADED]", broadcasts.toString());
        assertEquals("STALE", status());
    }

    @Test
    public void saveWritesCurrentPlaylistOrFailsWithoutName() throws Exception {
        Audio587562_PlaylistManager.setCurrentPlaylist(new Playlist("1", "One"));
        send("SAVE", "one");
        assertEquals("SAVED", status());
        send("SAVE", "");
        assertEquals("[PLAYLIST_SAVED, ERROR]", broadcasts.toString());
        assertEquals("ERROR_SAVING", status());
        // The file from the first save is still there and non-empty after the second save failed.
        assertTrue(app.getFileStreamPath("one").length() > 0);
    }

    @Test
    public void cancelEndsLoadAndExpansion() throws Exception {
        expand("p");
        // The cancel is still in force for later requests: loading "p" reports CANCELLED_LOADING,
        // and expanding "q" neither broadcasts nor writes a file.
        send("CANCEL", null);
        broadcasts.clear();
        Host.deliver(Audio587562_PlaylistManager.createLoadIntent(app, "p"));
        Host.run();
        assertEquals("CANCELLED_LOADING", status());
        expand("q");
        assertFalse(broadcasts.toString().contains("PLAYLIST_"));
        assertFalse(app.getFileStreamPath("q").exists());
    }

    @Test
    public void expanderCancelledMidwayStaysBusyWithoutResult() {
        // Cancelled before it runs, expand() returns null and the expander still reports itself
        // busy.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("1", "One").withResources(new String[]{"a"}, new String[0], new String[0], new String[0]);
        expander.cancel();
        assertEquals(null, expander.expand());
        assertTrue(expander.isBusy());
        // With two files but only one title, the second item gets "" as its title. Cancelling
        // after a finished expansion leaves the expander not busy.
        Playlist.PlaylistExpander done = new Playlist.PlaylistExpander("1", "One").withResources(new String[]{"a", "b"}, new String[]{"A"}, new String[0], new String[0]);
        assertEquals("", done.expand().items.get(1).title);
        done.cancel();
        assertFalse(done.isBusy());
    }

    @Test
    public void statusChecksReadStoredStatus() {
        SharedPreferences prefs = app.getSharedPreferences("col.cole.Audio587562.PlaylistManager", 0);
        // commit() writes synchronously, so the static checks below read the new value.
        prefs.edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts for both checks. SAVING counts for isSavingOrExpanding but not for
        // isLoadingOrExpanding.
        assertTrue(Audio587562_PlaylistManager.isExpanding(app) && Audio587562_PlaylistManager.isLoadingOrExpanding(app));
        prefs.edit().putString("STATUS", "SAVING").commit();
        assertTrue(Audio587562_PlaylistManager.isSavingOrExpanding(app) && !Audio587562_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void fileFormatRoundTripsEmptyFieldsAndStreams() throws Exception {
        // An empty name, a null title and empty item fields all read back as "", which gives "7||"
        // below.
        Playlist playlist = new Playlist("7", "");
        playlist.title = null;
        playlist.items.add(new AudioItem("", "", "http://stream.example.com/radio", "shoutcast"));
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("f", 0))) {
            // A loader built around a playlist writes it out. A loader with no arguments reads it
            // back through run() and new Playlist(loader, app).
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
