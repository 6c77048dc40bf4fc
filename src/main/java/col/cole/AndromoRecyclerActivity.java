/*
 * Shows the rows of a Cursor in a vertical RecyclerView placed in the layout's list_frame, then
 * calls loadAds, which does nothing here. Callers hand over data through swapCursor, and the
 * adapter reads each row's title, pubdate and description columns when it binds.
 */
package col.cole;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A screen listing the rows of a Cursor (title, pubdate, description) above an ad area.
 */
public abstract class AndromoRecyclerActivity extends FragmentActivity {
    /**
     * Created with the activity, so swapCursor can set a cursor even before onCreate attaches the
     * list.
     */
    private final RowAdapter adapter = new RowAdapter();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.recycler_activity);
        // made in code: the library's own attributes are not part of this app's resources
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        ((FrameLayout) findViewById(R.id.list_frame)).addView(recyclerView);
        loadAds();
    }

    public void loadAds() {
    }

    /**
     * Replaces the cursor and redraws every row; the previous cursor is not closed here, so
     * whoever owns it must close it.
     */
    public void swapCursor(Cursor cursor) {
        adapter.cursor = cursor;
        adapter.notifyDataSetChanged();
    }

    private static final class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(View view) {
            super(view);
        }
    }

    private static final class RowAdapter extends RecyclerView.Adapter<RowHolder> {
        Cursor cursor;

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_row, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // Positions come from getItemCount, so they stay below cursor.getCount();
            // getColumnIndexOrThrow throws if a column is absent from the cursor.
            cursor.moveToPosition(position);
            int[] views = {R.id.title, R.id.pubdate, R.id.description};
            String[] columns = {"title", "pubdate", "description"};
            for (int i = 0; i < views.length; i++) {
                ((TextView) holder.itemView.findViewById(views[i])).setText(cursor.getString(cursor.getColumnIndexOrThrow(columns[i])));
            }
        }

        @Override
        public int getItemCount() {
            // A null or closed cursor counts as empty, so onBindViewHolder is never asked to read
            // from one.
            return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
        }
    }
}
