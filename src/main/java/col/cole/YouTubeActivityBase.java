/*
 * Shows the videos of one feed in a recycler list backed by a content provider. On create and
 * resume it inserts a channel row for the feed URL and takes its id. Unless forced, it refetches
 * only when last_update is missing or over five minutes old; a fetch starts YouTubeService with
 * the URL and channel id. A response receiver exists only while a fetch is in flight and, on
 * completion, stamps last_update. Loader 1 queries videos for the channel id, and a menu action
 * view shows refresh progress, deferred by a flag until the menu exists.
 */
package col.cole;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Non-null only while a fetch is in flight; refreshFeed does nothing while it is set, so
     * fetches never overlap.
     */
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;

    /**
     * Each screen keeps its own, set in onCreate, and both receivers compare against it.
     */
    private String feedUrl;

    private MenuItem refreshMenuItem;
    /**
     * Records a start-of-refresh that arrived before the menu existed, so onCreateOptionsMenu can
     * replay it.
     */
    private boolean refreshing;
    int channelIndex = -1;

    /**
     * Stays -1 until refreshFeed reads the inserted channel row; the loader filters videos by this
     * id.
     */
    private long channelId = -1;

    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("col.cole.intent.action.FEED_STARTING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, intentFilter);
        }
    }

    // Refresh the current feed.
    public final void refreshFeed(boolean force, boolean nextPage) {
        if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
            ContentResolver contentResolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put("title", feedUrl);
            contentValues.put("link", feedUrl);
            boolean fetch = false;
            // The inserted row's title and link are both the feed URL, and the id parsed from the
            // returned uri becomes channelId.
            Uri uri = contentResolver.insert(db.ChannelsTable.CONTENT_URI, contentValues);
            String now = TimeUtils.now();

            Cursor cursor = contentResolver.query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                channelId = ContentUris.parseId(uri);

                if (!force) {
                    String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));

                    // A null or empty last_update also covers a fetch cleared below that never
                    // completed.
                    if (lastUpdate == null || lastUpdate.equals("")) {
                        fetch = true;
                    } else {
                        Date lastUpdateDate = TimeUtils.parse(lastUpdate);

                        if (lastUpdateDate != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(lastUpdateDate);
                            // Example: last_update 10:00 gives a limit of 10:05. At 10:04 the
                            // comparison is positive and nothing is fetched; at 10:06 it is
                            // negative and a fetch starts; at exactly 10:05 it is 0 and no fetch
                            // happens.
                            calendar.add(Calendar.MINUTE, 5);
                            Date lastUpdatePlusFive = calendar.getTime();
                            Date nowDate = TimeUtils.parse(now);

                            // If either date fails to parse, -1 forces a fetch rather than
                            // skipping one.
                            int comparison = (lastUpdatePlusFive == null || nowDate == null) ? -1 : lastUpdatePlusFive.compareTo(nowDate);

                            // If it's more than five minutes since the last feed time, refresh.
                            if (comparison < 0)
                                fetch = true;
                        } else {
                            fetch = true;
                        }
                    }
                } else {
                    fetch = true;
                }

                cursor.close();
            }

            if (fetch) {
                // A forced refresh, as from the menu, does not call onRefreshStarted.
                if (!force)
                    onRefreshStarted();

                IntentFilter intentFilter = new IntentFilter("col.cole.intent.action.FEED_PROCESSED");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                // The receiver is registered before the service starts, so the completion
                // broadcast cannot arrive unheard.
                responseReceiver = new YouTubeResponseReceiver();
                registerReceiver(responseReceiver, intentFilter);

                ContentValues clearedUpdate = new ContentValues();
                clearedUpdate.put("last_update", "");
                // Clearing last_update before the service runs leaves the row marked stale until
                // the completion broadcast stamps a new time.
                contentResolver.update(db.ChannelsTable.CONTENT_URI, clearedUpdate, "_id=?", new String[]{channelId + ""});

                Intent intent = new Intent(this, YouTubeService.class);
                intent.putExtra("URL", feedUrl);
                intent.putExtra("CHANNEL_ID", channelId);
                intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                intent.putExtra("NEXT_PAGE", nextPage);

                startService(intent);
            } else {
                unregisterResponseReceiver();
            }
        }
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        findViewById(R.id.contentAdLayout);
        AdUtils.load();
    }

    protected abstract String getFeedUrl();
    protected abstract void onRefreshStopped();
    protected abstract void onRefreshStarted();

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    public final void refresh() {
        refreshFeed(true, false);
    }

    protected final void startRefreshing() {
        // With the menu present, the indicator expands now and the flag is cleared; otherwise the
        // flag waits for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else
            refreshing = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Must run before refreshFeed, which returns early on a null or empty feedUrl.
        feedUrl = getFeedUrl();

        if (channelIndex == -1)
            channelIndex = ThemeUtils.getChannelIndex(this);

        registerStartReceiver();
        // Runs before initLoader so that channelId is usually set before onCreateLoader builds its
        // selection.
        refreshFeed(false, false);

        if (feedUrl != null && !feedUrl.equals(""))
            getSupportLoaderManager().initLoader(1, null, this);

        findViewById(R.id.contentAdLayout);
        AdUtils.load();
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String[] projection = new String[]{"_id", "title", "video_id", "description", "pubdate", "thumb"};
        String selection;
        String channelIdString = Long.toString(channelId);
        String[] selectionArgs = new String[]{channelIdString};

        // Refresh dates are stored per channel id; when one exists, only videos whose last_update
        // is at or after it are shown.
        SharedPreferences refreshDates = getSharedPreferences("col.cole.YouTubeRefreshDates", MODE_PRIVATE);
        String date = null;

        if (refreshDates != null)
            date = refreshDates.getString(channelIdString, null);

        if (date != null) {
            selection = "channel_id = ? AND last_update >= ?";
            selectionArgs = new String[]{channelIdString, date};
        } else {
            selection = "channel_id = ?";
        }

        return new android.support.v4.content.CursorLoader(this, db.VideosTable.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (refreshing)
            startRefreshing();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object obj) {
        Cursor data = (Cursor) obj;

        int loaderId = loader.getId();

        // Only loader 1 feeds the list; any other id is ignored.
        if (loaderId == 1)
            swapCursor(data);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refreshFeed(true, false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Receivers are dropped and the service stopped while paused. Since last_update was
        // cleared when the fetch began, an interrupted fetch runs again when onResume calls
        // refreshFeed.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        stopRefreshing();

        stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStartReceiver();
        refreshFeed(false, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected final void stopRefreshing() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        // onRefreshStopped runs even when no refresh was shown, so subclasses must accept repeated
        // calls.
        onRefreshStopped();
        refreshing = false;
    }

    /**
     * Handles broadcasts for this screen's feed: STARTING turns the indicator on, and any other
     * matching broadcast is treated as completion. On completion it stops the indicator, drops
     * itself and stamps last_update with the current time, so non-forced refreshes in the next
     * five minutes are skipped.
     */
    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            boolean feedStarting = intent.getAction().equals("col.cole.intent.action.FEED_STARTING");

            // A FEED_STARTING action matches regardless of URL; otherwise the URL must equal this
            // screen's feedUrl.
            if (feedStarting || (url != null && url.equals(feedUrl))) {
                if (starting || feedStarting) {
                    startRefreshing();
                } else {
                    stopRefreshing();
                    unregisterResponseReceiver();

                    String now = TimeUtils.now();

                    ContentResolver contentResolver = getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("last_update", now);

                    contentResolver.update(db.ChannelsTable.CONTENT_URI, contentValues, "_id=?", new String[]{channelId + ""});
                }
            }
        }
    }

    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");

            // Broadcasts for other feeds are ignored, so screens showing different feeds do not
            // trigger each other's indicators.
            if (url != null && url.equals(feedUrl))
                startRefreshing();
        }
    }
}
