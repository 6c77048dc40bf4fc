/*
 * Shows the soundboard titles in a plain list and, on a tap, starts SoundboardService with a play
 * action for the matching file.
 */
package col.cole;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the sounds; tapping one plays it through SoundboardService, from the start.
 */
public class SoundboardActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        final String[] titles = getResources().getStringArray(R.array.soundboard_titles);
        // Both arrays are indexed by list position, so they must stay the same length and in the
        // same order.
        final String[] files = getResources().getStringArray(R.array.soundboard_files);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // Each tap sends a new start request, and the activity keeps no handle on the service.
        list.setOnItemClickListener((parent, view, position, id) -> startService(
            new Intent("col.cole.soundboard.action.PLAY", null, this, SoundboardService.class)
                .putExtra(AudioService.EXTRA_URL, files[position])
                .putExtra(AudioService.EXTRA_TITLE, titles[position])));
        setContentView(list);
    }
}
