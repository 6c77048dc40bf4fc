package col.cole;

import android.app.Activity;

public final class ThemeUtils {
    private ThemeUtils() { }

    /**
     * The channel that the activity was opened for: its intent's "channel_index", 0 without it.
     */
    public static int getChannelIndex(Activity activity) {
        return activity.getIntent() == null ? 0 : activity.getIntent().getIntExtra("channel_index", 0);
    }
}
