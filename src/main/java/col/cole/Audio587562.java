/*
 * Lists the tracks of the current playlist and sends playback actions to AudioService, passing a
 * downloaded copy's path when the bound AudioCacheService has one. On create it asks the playlist
 * manager to load PLAYLIST_FILE; when that reports the playlist not loaded, the receiver builds it
 * from string-array resources and has it expanded and saved. The context menu shows info, queues a
 * download or deletes one. Info is read on a worker thread while dialog 3 spins, and the nested
 * callback classes write the info fields and open dialog 2.
 */
package col.cole;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

/**
 * The audio player screen: the playlist's tracks, a bar of playback buttons, and per track info,
 * download and delete.
 */
public class Audio587562 extends Activity {
    /**
     * PLAYLIST_FILE names the saved playlist; CACHE_FILE names the cache map the bound service is
     * switched to.
     */
    private static final String PLAYLIST_FILE = "audio587562.playlist";
    private static final String CACHE_FILE = "audio587562.cache";

    /**
     * Text for the six views of the info dialog; updateInfoViews copies them in the order title,
     * artist, album, year, shoutcast, description.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoShoutcast = "";
    String infoDescription = "";
    /**
     * True while dialog 2 is open: set before it is shown and cleared on dismiss, so a stream song
     * that arrives late is dropped.
     */
    boolean showingInfo;
    /** The last status page that could not be read. */
    String lastBadHtml;

    /**
     * The item whose info was last asked for; showTrackInfo compares by identity to ignore answers
     * for an earlier item.
     */
    private AudioItem infoItem;
    /**
     * Inflated once, on the first prepareInfoDialog, and reused; dialog 2 is built around it.
     */
    private View infoView;
    private ArrayAdapter<String> adapter;
    /**
     * Null until the bind completes and again after a disconnect, so every use checks it.
     */
    private AudioCacheService cacheService;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The other three registered broadcasts (loaded, expanded, error) all take the else
            // branch and redraw from whatever playlist is current.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // The new empty playlist is made current first; the manager then fills it from the
                // four parallel resource arrays and saves it to PLAYLIST_FILE.
                Audio587562_PlaylistManager.setCurrentPlaylist(new Playlist("587562", getString(R.string.audio587562_name)));
                Intent expand = new Intent(Audio587562_PlaylistManager.getActionPrefix() + "action.EXPAND", null, Audio587562.this, Audio587562_PlaylistManager.class);
                expand.putExtra(Audio587562_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audio587562_files);
                expand.putExtra(Audio587562_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audio587562_titles);
                expand.putExtra(Audio587562_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audio587562_descriptions);
                expand.putExtra(Audio587562_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audio587562_track_types);
                expand.putExtra(Audio587562_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
                expand.putExtra(Audio587562_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                showPlaylist();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Points the service at this screen's cache map as soon as the bind completes.
            cacheService.switchCurrent(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.audio587562);
        ListView list = findViewById(R.id.list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        // A tap plays the tapped row; positions match playlist items because showPlaylist adds
        // titles in playlist order.
        list.setOnItemClickListener((parent, view, position, id) -> play(position));
        registerForContextMenu(list);
        int[] buttons = {R.id.rewind, R.id.play, R.id.pause, R.id.stop, R.id.skip};
        String[] actions = {"REWIND", "PLAY", "PAUSE", "STOP", "SKIP"};
        // Button i sends the action at actions[i], so the two arrays must keep the same length and
        // order.
        for (int i = 0; i < buttons.length; i++) {
            final String action = "col.cole.action." + actions[i];
            findViewById(buttons[i]).setOnClickListener(v -> startService(new Intent(action, null, this, AudioService.class)));
        }

        IntentFilter filter = new IntentFilter();
        // The receiver is registered before the load is started below, so the manager's reply can
        // be received.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(Audio587562_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio587562_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        // BIND_AUTO_CREATE creates the cache service if it is not running; cacheConnection sets
        // cacheService later.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // A running load or expand is cancelled only when the activity is really finishing, not
        // when it is being recreated, as on rotation.
        if (isFinishing() && Audio587562_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(Audio587562_PlaylistManager.getActionPrefix() + "action.CANCEL", null, this, Audio587562_PlaylistManager.class));
        }
        // These pair with the register and bind in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void showPlaylist() {
        Playlist playlist = Audio587562_PlaylistManager.getCurrentPlaylist();
        // Before any playlist is current, the list is left as it is.
        if (playlist != null) {
            adapter.clear();
            for (AudioItem item : playlist.items) {
                adapter.add(item.title);
            }
        }
    }

    private AudioItem getItem(int position) {
        // Positions come from the list, which mirrors the current playlist's items in order.
        return Audio587562_PlaylistManager.getCurrentPlaylist().items.get(position);
    }

    /** The downloaded file of a URL, or null. */
    private String cachedPath(String url) {
        // Null both before the service is bound and for URLs not downloaded; callers then use the
        // item's own file.
        return cacheService != null && cacheService.isCached(url) ? cacheService.getFilePath(url) : null;
    }

    private void play(int position) {
        Intent intent = new Intent("col.cole.action.PLAY", null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_INDEX, position);
        // With EXTRA_URL set, AudioService plays the local file in place of the item's file but
        // keeps the item's index and title.
        String path = cachedPath(getItem(position).file);
        if (path != null) {
            intent.putExtra(AudioService.EXTRA_URL, path);
        }
        startService(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Menu item ids reuse the string resource ids, which onContextItemSelected compares
        // against.
        menu.add(0, R.string.info, 0, R.string.info);
        // Download is offered only for "audio" tracks; delete is offered for every track.
        if ("audio".equals(getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position).trackType)) {
            menu.add(0, R.string.download, 0, R.string.download);
        }
        menu.add(0, R.string.delete_download, 0, R.string.delete_download);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = getItem(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        if (menuItem.getItemId() == R.string.info) {
            showInfo(item);
        } else if (menuItem.getItemId() == R.string.download && cacheService != null) {
            cacheService.queueDownload(item.file);
        } else if (menuItem.getItemId() == R.string.delete_download && cacheService != null) {
            cacheService.deleteFile(item.file);
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Shows the finding dialog, then reads the track's info off the UI thread: a file's tags, or a
     * stream's song.
     */
    private void showInfo(final AudioItem item) {
        infoItem = item;
        // Dialog 3 must be showing before the worker starts, since each outcome removes it.
        showDialog(3);
        // Read here on the UI thread, where cacheService is set, rather than on the worker.
        final String path = cachedPath(item.file);
        new Thread(() -> {
            // A stream has no tags: the dialog opens at once with title and description, and the
            // song, if one is found, is filled in later through showTrackInfo.
            if ("shoutcast".equals(item.trackType)) {
                runOnUiThread(new ShowItemInfo(this, item));
                new TrackInfoFactory().fetch(item.file, new StreamSongListener(this, item));
                return;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A downloaded copy is read from disk; otherwise the tags are read from the URL
                // with no extra request headers.
                if (path != null) {
                    retriever.setDataSource(path);
                } else {
                    retriever.setDataSource(item.file, new HashMap<String, String>());
                }
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // The result is null only when all three tags are missing; artist "A" with no
                // album or year gives ("A", "", "").
                final TrackInfoResult result = artist == null && album == null && year == null ? null
                    : new TrackInfoResult(orEmpty(artist), orEmpty(album), orEmpty(year));
                runOnUiThread(() -> new ShowTagInfo(this, item).onTrackInfo(result));
            } catch (RuntimeException e) {
                runOnUiThread(new TrackInfoFailed(this));
            } finally {
                // release can throw too; that is swallowed, so the outcome already posted stands.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** Fills in the song of a stream while the info dialog shows that stream. */
    void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
        // Ignored once the dialog is dismissed or another item's info has been asked for.
        if (showingInfo && item == infoItem) {
            infoShoutcast = trackInfo.song;
            updateInfoViews();
        }
    }

    void clearTrackInfo() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoShoutcast = "";
        infoDescription = "";
    }

    /**
     * Must run before the first showDialog(2), since onCreateDialog builds that dialog around
     * infoView.
     */
    void prepareInfoDialog() {
        if (infoView == null) {
            infoView = getLayoutInflater().inflate(R.layout.audio587562_info, null);
        }
        updateInfoViews();
    }

    void updateInfoViews() {
        if (infoView != null) {
            int[] views = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_year, R.id.info_shoutcast, R.id.info_description};
            String[] values = {infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription};
            for (int i = 0; i < views.length; i++) {
                ((TextView) infoView.findViewById(views[i])).setText(values[i]);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Created once per id and reused by showDialog until removeDialog(3) drops it.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.finding_track_info));
            return dialog;
        }
        // Built only on the first showDialog(2); later showings reuse it, and updateInfoViews
        // changes the same infoView in place.
        if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setView(infoView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
            // Clearing showingInfo here stops later stream answers from writing into a hidden
            // dialog.
            dialog.setOnDismissListener(d -> showingInfo = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Forwards a track-info lookup for one item to its owner activity.
     */
    static final class StreamSongListener implements TrackInfoFactory.ResultListener {

        final Audio587562 owner;
        final AudioItem item;

        StreamSongListener(Audio587562 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.showTrackInfo(item, trackInfo);
        }
        @Override
        public final void onError(String message, int httpRsp) {
            // Only response codes -3 and -1 keep the message as lastBadHtml; any other error is
            // ignored.
            if (httpRsp == -3 || httpRsp == -1) {
                owner.lastBadHtml = message;
            }
        }
    }

    /**
     * Opens the info dialog with a file's tags.
     */
    static final class ShowTagInfo implements TrackInfoCallback {

        final Audio587562 owner;
        final AudioItem item;

        ShowTagInfo(Audio587562 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfoResult trackInfoResult) {

            // 3: finding track info dialog
            owner.removeDialog(3);
            // Every field is set again below, so nothing from an earlier item remains.
            owner.clearTrackInfo();

            owner.infoTitle = item.title;
            // A null result still opens the info dialog, with artist, album and year left blank.
            if (trackInfoResult != null) {
                owner.infoArtist = trackInfoResult.artist;
                owner.infoAlbum = trackInfoResult.album;
                owner.infoYear = trackInfoResult.year;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
            }
            // The shoutcast field is always blank on this path.
            owner.infoShoutcast = "";
            owner.infoDescription = item.description;
            // Does nothing on the first showing, when infoView is still null; prepareInfoDialog
            // below then inflates it and copies the fields in.
            owner.updateInfoViews();

            owner.showingInfo = true;

            owner.prepareInfoDialog();
            // 2: info dialog
            owner.showDialog(2);
        }
    }

    /**
     * Opens the info dialog from the item alone: only title and description are filled. Here
     * prepareInfoDialog runs before the fields are set.
     */
    static final class ShowItemInfo implements Runnable {

        final Audio587562 owner;
        final AudioItem item;

        ShowItemInfo(Audio587562 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // 3: finding track info dialog
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.prepareInfoDialog();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoShoutcast = "";
            owner.infoDescription = item.description;
            // This second update is what puts this item's title and description into the views,
            // since prepareInfoDialog copied the cleared fields.
            owner.updateInfoViews();
            // Set before showing, so a song that arrives for this stream is accepted.
            owner.showingInfo = true;
            // 2: info dialog
            owner.showDialog(2);
        }
    }

    /**
     * Closes the searching dialog and shows a long toast when track info cannot be found.
     */
    static final class TrackInfoFailed implements Runnable {

        final Audio587562 owner;

        TrackInfoFailed(Audio587562 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // 3: finding track info dialog
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
