/*
 * Opens YouTubeActivity against the pages Host serves and checks four things: that the feed is
 * fetched into the list, how the refresh action view behaves, the channel's last_update in the
 * content provider, and the five-minute rule for refetching. titles() keeps only the list texts
 * that end in "video", so the feed's dates and descriptions are not counted. setLastUpdate() and
 * minutesAgo() age the stored update time to either side of the five-minute limit.
 */
package col.cole;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.view.MenuItem;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A second channel activity with another feed URL. Opening it shows that refresh in the first
     * activity still uses that activity's own URL.
     */
    public static class Other extends YouTubeActivity {
        @Override
        protected String getFeedUrl() {
            return "http://feeds.example.com/b.xml";
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    private static ActivityController<YouTubeActivity> open() throws Exception {
        ActivityController<YouTubeActivity> controller = Robolectric.buildActivity(YouTubeActivity.class).setup();
        // Waits until at least three titles are in the list.
        Host.runUntil(() -> titles(controller).size() >= 3);
        return controller;
    }

    private static List<String> titles(ActivityController<YouTubeActivity> controller) {
        List<String> texts = Host.texts(controller.get().findViewById(R.id.list_frame));
        // "The first video of the feed." ends with "." and so is dropped, while "First placeholder
        // video" is kept.
        texts.removeIf(text -> !text.endsWith("video"));
        return texts;
    }

    private String lastUpdate() {
        // Reads the first channel row only.
        try (Cursor cursor = app.getContentResolver().query(db.ChannelsTable.CONTENT_URI, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
        }
    }

    private void setLastUpdate(String time) {
        ContentValues values = new ContentValues();
        values.put("last_update", time);
        // The null selection updates every channel row.
        app.getContentResolver().update(db.ChannelsTable.CONTENT_URI, values, null, null);
    }

    private static String minutesAgo(int minutes) {
        // Uses the same UTC text format as the stored last_update. For example, minutesAgo(4)
        // formats the current time minus 240000 ms.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    @Test
    public void openingFetchesTheFeedIntoTheList() throws Exception {
        ActivityController<YouTubeActivity> controller = Robolectric.buildActivity(YouTubeActivity.class).setup();
        MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
        // A one-element array lets the anonymous receiver hand its result back to the test.
        boolean[] expanded = new boolean[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records whether the refresh action view was expanded at the moment the fetch
                // started.
                expanded[0] = refresh.isActionViewExpanded();
            }
        }, new IntentFilter("col.cole.intent.action.FEED_STARTING"));
        Host.runUntil(() -> titles(controller).size() == 3);
        assertTrue(expanded[0]);
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(TimeUtils.parse(lastUpdate()) != null);
        List<String> texts = Host.texts(controller.get().findViewById(R.id.list_frame));
        assertEquals("First placeholder video", texts.get(0));
        // Each entry lists its title, then the published time, then the description.
        assertEquals("2026-11-01T10:00:00+00:00", texts.get(1));
        assertEquals("The first video of the feed.", texts.get(2));
    }

    @Test
    public void reopeningWithinFiveMinutesFetchesNothingAndHidesVideosNoLongerInTheFeed() throws Exception {
        // Opening and closing the activity first leaves a channel with a last_update and a stored
        // feed.
        open().pause().stop().destroy();
        ContentValues stale = new ContentValues();
        stale.put("channel_id", 1);
        stale.put("video_id", "gone");
        stale.put("title", "Removed video");
        // Channel 1 gets a video row that the feed no longer contains. The list still shows three
        // titles, so this row is hidden.
        stale.put("last_update", "2000-01-01 00:00:00");
        app.getContentResolver().insert(db.VideosTable.CONTENT_URI, stale);
        // Four minutes is under the five-minute limit, so reopening starts no service.
        setLastUpdate(minutesAgo(4));
        ActivityController<YouTubeActivity> controller = open();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(3, titles(controller).size());

        Robolectric.buildActivity(Other.class).setup();
        Host.run();
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // peekNextStartedService leaves the service in the queue.
        assertEquals(app.getString(R.string.youtube_feed_url), shadowOf(app).peekNextStartedService().getStringExtra("URL"));
        Host.run();
        controller.pause().stop().destroy();
        // Six minutes is over the limit, so opening again starts a fetch.
        setLastUpdate(minutesAgo(6));
        Robolectric.buildActivity(YouTubeActivity.class).setup();
        assertTrue(shadowOf(app).peekNextStartedService() != null);
    }

    @Test
    public void failedFetchEndsTheRefreshAndKeepsTheList() throws Exception {
        ActivityController<YouTubeActivity> controller = open();
        // Refreshing while no pages are served still collapses the action view and keeps the
        // stored time and the three titles.
        Host.withPages(new String[0], () -> {
            controller.get().refresh();
            Host.run();
            return null;
        });
        assertFalse(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(TimeUtils.parse(lastUpdate()) != null);
        assertEquals(3, titles(controller).size());
    }

    @Test
    public void providerAndTimeRules() {
        ContentValues channel = new ContentValues();
        channel.put("link", "http://feeds.example.com/a.xml");
        Uri first = app.getContentResolver().insert(db.ChannelsTable.CONTENT_URI, channel);
        // Inserting the same link twice returns the first row's Uri instead of adding a second
        // channel.
        assertEquals(first, app.getContentResolver().insert(db.ChannelsTable.CONTENT_URI, channel));
        // parse() returns null for text it cannot read as a time.
        assertNull(TimeUtils.parse("yesterday"));
    }
}
