/*
 * Robolectric tests of the Audio587562 list screen. Each test starts from Host.setUp and an
 * activity whose list shows four entries, then drives it with item taps, context menu choices and
 * buttons. Playback commands are checked by draining the service intents the app started and
 * reducing each one to action suffix, index and URL. The tests also cover the track info dialogs,
 * stream song lookups answered from stub pages, downloads through the cache service, cancelling a
 * playlist load that is still pending, and what TrackInfoFactory reports for several page shapes.
 */
package col.cole;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class Audio587562Test {
    /**
     * These are list positions 0 to 2, as the info assertions show; position 3 is the live stream
     * entry.
     */
    private static final String[] FILES = {"http://media.example.com/audio/morning.wav", "http://media.example.com/audio/noon.wav", "http://media.example.com/audio/evening.wav"};
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio587562> controller;
    private Audio587562 activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        open();
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio587562.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list);
        // The playlist loads in the background, so this waits until four texts show: the three
        // files plus the stream entry.
        Host.runUntil(() -> Host.texts(list).size() == 4);
    }

    private void select(int id, int position) {
        // The item id picks the menu action, and the menu info passes the position as both
        // position and id, with no target view.
        activity.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    private String info(int id) throws Exception {
        // Waits until the activity reports info as showing, then reads the text of the dialog with
        // id 2.
        Host.runUntil(() -> activity.showingInfo);
        return ((TextView) shadowOf(activity).getDialogById(2).findViewById(id)).getText().toString();
    }

    private List<String> started() {
        List<String> actions = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // substring(16) drops the 16-character col.cole.action. prefix, so a PLAY with index 1
            // and no URL reads PLAY1null.
            actions.add(intent.getAction().substring(16) + intent.getIntExtra(AudioService.EXTRA_INDEX, -1) + intent.getStringExtra(AudioService.EXTRA_URL));
        }
        return actions;
    }

    @Test
    public void firstOpeningExpandsAndSavesThenTheNextLoads() throws Exception {
        assertEquals("[Morning, Noon, Evening, Live radio]", Host.texts(list).toString());
        assertTrue(app.getFileStreamPath("audio587562.playlist").exists());
        controller.pause().stop().destroy();
        open();
        assertEquals("FRESH", app.getSharedPreferences("col.cole.Audio587562.PlaylistManager", 0).getString("STATUS", null));
    }

    @Test
    public void tapsSendPlaybackActions() {
        // Only the list tap carries an index. The buttons send their actions with index -1 and no
        // URL.
        list.performItemClick(null, 1, 1);
        for (int id : new int[]{R.id.rewind, R.id.play, R.id.pause, R.id.stop, R.id.skip}) {
            activity.findViewById(id).performClick();
        }
        assertEquals("[PLAY1null, REWIND-1null, PLAY-1null, PAUSE-1null, STOP-1null, SKIP-1null]", started().toString());
    }

    @Test
    public void infoReadsTheFileTags() throws Exception {
        // Only the first file gets tags, so the second reads an empty artist. The third throws
        // when read, and the test expects that to end in the unable-to-get-info toast.
        ShadowMediaMetadataRetriever.addMetadata(FILES[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(FILES[0], MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILES[2]), new IllegalArgumentException());
        select(R.string.info, 0);
        assertEquals(3, (int) shadowOf(activity).getLastShownDialogId());
        assertEquals("The Artist|1999|Morning|The first track", info(R.id.info_artist) + "|" + info(R.id.info_year) + "|" + info(R.id.info_title) + "|" + info(R.id.info_description));
        shadowOf(activity).getDialogById(2).dismiss();
        select(R.string.info, 1);
        assertEquals("|Noon", info(R.id.info_artist) + "|" + info(R.id.info_title));
        select(R.string.info, 2);
        Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamInfoShowsTheSongOrKeepsABadPage() throws Exception {
        select(R.string.info, 3);
        // The song text comes from the stream page in the stub content that Host.setUp serves.
        Host.runUntil(() -> activity.infoShoutcast.length() > 0);
        assertEquals("Placeholder Band - Song One, Part Two", info(R.id.info_shoutcast));
        assertEquals("Live radio", info(R.id.info_title));
        shadowOf(activity).getDialogById(2).dismiss();

        // This page has only six comma-separated fields and no song after them, so the song text
        // shows empty and the activity keeps the page as lastBadHtml.
        Host.withPages(new String[]{"stream.example.com/radio/7.html", "<html><body>1,1,1,1,1,128</body></html>"}, () -> {
            select(R.string.info, 3);
            Host.runUntil(() -> activity.lastBadHtml != null);
            return null;
        });
        assertEquals("", info(R.id.info_shoutcast));
        assertTrue(activity.lastBadHtml.contains("1,1,1,1,1,128"));
    }

    @Test
    public void downloadPlaysFromCacheAndDeleteRemovesIt() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        select(R.string.download, 0);
        // Once the file is cached, the tap starts PLAY with index 0 and the local file path in
        // place of the remote URL.
        Host.runUntil(() -> cache.isCached(FILES[0]));
        list.performItemClick(null, 0, 0);
        assertEquals("[PLAY0" + cache.getFilePath(FILES[0]) + "]", started().toString());
        select(R.string.delete_download, 0);
        Host.runUntil(() -> !cache.isCached(FILES[0]));
        assertTrue(!new File(cache.getFilePath(FILES[0])).exists());
    }

    @Test
    public void leavingWhileLoadingCancelsTheLoad() throws Exception {
        // The first activity is torn down so the rebuilt one starts a fresh playlist load, whose
        // intent is held back rather than run.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio587562.class).setup();
        Intent load = shadowOf(app).getNextStartedService();
        // Sets LOADING as though that load were still under way when the activity finishes.
        app.getSharedPreferences("col.cole.Audio587562.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.get().finish();
        controller.pause().stop().destroy();
        Intent cancel = shadowOf(app).getNextStartedService();
        // Skips started intents that have no action until the cancel request turns up.
        while (cancel.getAction() == null) {
            cancel = shadowOf(app).getNextStartedService();
        }
        assertTrue(cancel.getAction().endsWith("action.CANCEL"));
        // The cancel is delivered before the held-back load, and the load is then expected to end
        // as CANCELLED_LOADING instead of completing.
        Host.deliver(cancel);
        Host.deliver(load);
        assertEquals("CANCELLED_LOADING", app.getSharedPreferences("col.cole.Audio587562.PlaylistManager", 0).getString("STATUS", null));
    }

    @Test
    public void trackInfoFactoryRules() throws Exception {
        List<String> results = new ArrayList<>();
        TrackInfoFactory.ResultListener listener = new TrackInfoFactory.ResultListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                results.add(trackInfo.song);
            }

            @Override
            public void onError(String message, int httpRsp) {
                results.add(Integer.toString(httpRsp));
            }
        };
        Host.withPages(new String[]{"s.example.com/commas/7.html", "<body>1,1,1,1,1,128,A, B, C</body>",
            "s.example.com/short/7.html", "<body>1,2,3</body>", "s.example.com/nobody/7.html", "1,1,1,1,1,128,A"}, () -> {
            // missing has no page, so the server answers 404.
            for (String path : new String[]{"commas", "short", "nobody", "missing"}) {
                new TrackInfoFactory().fetch("http://s.example.com/" + path, listener);
            }
            return null;
        });
        Host.run();
        // The song is everything after the sixth comma, commas included, so the first page gives
        // A, B, C. Too few fields gives -3, a page with no body gives -1, and the missing page
        // passes its HTTP status through.
        assertEquals("[A, B, C, -3, -1, 404]", results.toString());
    }
}
