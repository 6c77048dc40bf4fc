/*
 * Handles each start intent on the IntentService worker thread. It downloads the Atom feed at the
 * URL extra, turns each entry into a video row and inserts the rows into the videos table, all
 * stamped with the channel id and one shared timestamp. FEED_STARTING goes out before the fetch
 * and FEED_PROCESSED after it, whether or not the fetch succeeded, and both carry the URL so
 * listeners can pair them. On request, the same timestamp is then recorded in preferences as the
 * channel's last refresh.
 */
package col.cole;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches an Atom feed of videos into the provider, announcing FEED_STARTING and FEED_PROCESSED.
 */
public class YouTubeService extends IntentService {

    public YouTubeService() {
        // The name given to IntentService names its worker thread.
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // With no intent there is no URL, so nothing is fetched and neither broadcast is sent.
            return;
        }
        String url = intent.getStringExtra("URL");
        // A missing channel id reads as -1, and rows are then stored under channel -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        sendBroadcast(new Intent("col.cole.intent.action.FEED_STARTING").putExtra("URL", url));
        // The timestamp is taken once per fetch, so every row of this run shares one last_update,
        // and the refresh date saved below equals it.
        String now = TimeUtils.now();
        try {
            for (ContentValues values : fetch(url)) {
                values.put(db.VideosTable.CHANNEL_ID, channelId);
                values.put(db.VideosTable.LAST_UPDATE, now);
                // The provider replaces any row with the same channel and video id, so a refetch
                // updates videos already stored and refreshes their stamp instead of adding
                // duplicates.
                getContentResolver().insert(db.VideosTable.CONTENT_URI, values);
            }
            // videos stamped before this fetch are no longer in the feed, so they are not shown
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                // The key is the channel id as text. commit writes synchronously on this worker
                // thread, so the date is saved before FEED_PROCESSED is sent.
                getSharedPreferences("col.cole.YouTubeRefreshDates", 0).edit().putString(Long.toString(channelId), now).commit();
            }
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            // Failures are only logged. fetch finishes before any insert, so a fetch failure
            // stores no rows, and the refresh date is not saved after any failure.
            Log.w("YouTubeService", "Unable to fetch " + url, e);
        }
        // Sent after both success and failure.
        sendBroadcast(new Intent("col.cole.intent.action.FEED_PROCESSED").putExtra("URL", url));
    }

    /**
     * The feed's entries as video rows: yt:videoId, title, published, media:description and
     * media:thumbnail's url.
     */
    private static List<ContentValues> fetch(String url) throws IOException, XmlPullParserException {
        // The connection is disconnected in the finally block once the stream has been closed.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // names are matched with their prefixes, as the feed writes them
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            List<ContentValues> videos = new ArrayList<>();
            ContentValues entry = null;
            // For text and document events getName is null, and the equals checks below handle
            // that without a null test.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && "entry".equals(name)) {
                    // Each entry start begins a fresh row. Tags outside any entry, such as the
                    // feed's own title, are ignored because entry is null there.
                    entry = new ContentValues();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(name)) {
                    videos.add(entry);
                    entry = null;
                } else if (event == XmlPullParser.START_TAG && entry != null) {
                    if ("media:thumbnail".equals(name)) {
                        // Namespace processing is off, so the url attribute is looked up with a
                        // null namespace.
                        entry.put(db.VideosTable.THUMB, parser.getAttributeValue(null, "url"));
                    } else if ("yt:videoId".equals(name)) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the loop's next() continues after the element. For example, a
                        // yt:videoId containing abc gives VIDEO_ID abc.
                        entry.put(db.VideosTable.VIDEO_ID, parser.nextText());
                    } else if ("title".equals(name)) {
                        entry.put(db.VideosTable.TITLE, parser.nextText());
                    } else if ("published".equals(name)) {
                        entry.put(db.VideosTable.PUBDATE, parser.nextText());
                    } else if ("media:description".equals(name)) {
                        entry.put(db.VideosTable.DESCRIPTION, parser.nextText());
                    }
                }
            }
            // Rows come in feed order, and the list is empty when the feed has no entries.
            return videos;
        } finally {
            connection.disconnect();
        }
    }
}
