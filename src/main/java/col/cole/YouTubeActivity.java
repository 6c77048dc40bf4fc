/*
 * Provides the video feed screen with the feed URL from a string resource, and shows the progress
 * view while a refresh runs and removes it from the layout once it stops.
 */
package col.cole;

import android.view.View;

/**
 * The video feed screen for the app's feed URL.
 */
public class YouTubeActivity extends YouTubeActivityBase {
    @Override
    protected String getFeedUrl() {
        return getString(R.string.youtube_feed_url);
    }

    @Override
    protected void onRefreshStarted() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRefreshStopped() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }
}
