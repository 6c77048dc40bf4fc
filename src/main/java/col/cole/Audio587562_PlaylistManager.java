/*
 * Runs playlist jobs on an IntentService worker thread: loading a stored playlist with an age
 * check, expanding the current playlist from string-array resources, and writing a playlist to an
 * app-private file. onStartCommand handles the cancel action on the main thread, while
 * onHandleIntent works through load, expand and save intents one at a time. Each step records a
 * PlaylistStatus in a field and also in shared preferences, so the static query methods can read
 * it from any context. Results go out as local broadcasts, and the loaded or expanded playlist is
 * kept in the static currentPlaylist, which the expand and save actions read.
 */
package col.cole;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio587562_PlaylistManager extends IntentService {

	private static final String NAME = "Audio587562.PlaylistManager";
	private static final String FULL_NAME = "col.cole." + NAME;
	/**
	 * Extra keys are built on this prefix, while actions and broadcasts use INTERNAL_PREFIX; the
	 * two strings differ, so extra names do not begin with getActionPrefix().
	 */
	private static final String PREFIX = "col.cole.PlaylistManager.";
	private static final String INTERNAL_PREFIX = "col.cole." + NAME + ".";
	private static final String BROADCAST_PREFIX = "col.cole." + NAME + ".broadcast.";
	private static final String ACTION_PREFIX = "col.cole." + NAME + ".action.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String SP_NAME = FULL_NAME;
	/**
	 * Key under which setStatus stores the status enum name and readStatus reads it back.
	 */
	private static final String SP_STATUS = "STATUS";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set in onCreate; every result and error goes through it as an in-process broadcast.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Written on the worker thread by load, save and expand, and marked cancelled from the main
	 * thread in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a service instance: expand and save read it, and the loaded and
	 * expanded broadcasts replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent and never cleared, so each later load or expand this instance
	 * handles reports a cancellation.
	 */
	private volatile boolean cancelled;

	public Audio587562_PlaylistManager() {
		super("Audio587562_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context, Audio587562_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// 0 means any stored playlist is accepted, whatever its age. An intent without this extra
		// gets a 24 hour limit instead.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Builds a Playlist only if the loader is not busy, did not end in ERROR and its timestamp
	 * passes the age check; otherwise returns null, with the status showing why. Example: with the
	 * 24 hour default (86,400,000 ms), a playlist stored 30 hours ago has age 108,000,000 and is
	 * marked STALE. A future timestamp gives a negative age, which is also STALE unless the limit
	 * is zero or less.
	 */
	private Playlist load(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				// Taken before the load, so the age is measured from when the request began.
				final long now = System.currentTimeMillis();
				loader.run(this, filename);
				// If the loader is still busy, null is returned and the status is not changed
				// here. One that ended in ERROR gives ERROR_LOADING.
				if (!loader.isBusy() && !(loader.state == Playlist.PlaylistLoader.LoadState.ERROR)) {
					final long age = now - loader.timestamp;
					// a non-positive maximum age accepts any stored playlist
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						result = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.state == Playlist.PlaylistLoader.LoadState.ERROR) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * ACTION_PREFIX and BROADCAST_PREFIX both begin with this string, so it matches every action
	 * and broadcast name here.
	 */
	public static String getActionPrefix() {
		return INTERNAL_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio587562_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes through a PlaylistLoader wrapping the playlist; that class reads in load and writes
	 * here. A null playlist or a null or empty filename skips writing and goes straight to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void save(final Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy leaves this loader's state alone.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.state = Playlist.PlaylistLoader.LoadState.RUNNING;
				DataOutputStream out = null;
				try {
					// MODE_PRIVATE replaces any existing file of that name in the app's own
					// storage.
					out = new DataOutputStream( new BufferedOutputStream( openFileOutput(filename, MODE_PRIVATE) ) );
					loader.write(out);
					loader.state = Playlist.PlaylistLoader.LoadState.DONE;
				}
				catch (IOException e) {
					loader.state = Playlist.PlaylistLoader.LoadState.ERROR;
					// Rethrown so the outer catch falls through to the ERROR_SAVING lines below;
					// the finally still flushes and closes first.
					throw e;
				}
				finally {
					if (out != null) {
						try {
							// The flush has its own try so close runs even if flushing fails; an
							// exception from either also reaches the outer catch.
							out.flush();
						}
						finally {
							out.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from reaching the error lines at the end.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field for this instance and commits the name synchronously to preferences, so the
	 * static readers see the new status at once.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SP_STATUS, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name so receivers can tell which failure happened; filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * These static checks read the stored status, so they need only a context, not a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored value must be a PlaylistStatus
	 * name, since valueOf parses it.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SP_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SP_STATUS)) {
			result = PlaylistStatus.valueOf( prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()) );
		}
		return result;
	}

	/**
	 * The broadcaster must exist before any intent is handled, since every outcome is sent through
	 * it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled when the service stops, except while
		// saving, when loader holds the write in progress.
		if (status != PlaylistStatus.SAVING && loader != null && ((loader.state == Playlist.PlaylistLoader.LoadState.PENDING) || (loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs one queued intent at a time on the worker thread and dispatches on its action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default when the extra is missing: 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename can't be loaded and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = load(filename, maxAgeMillisecs);
					// Checked after load returns: a cancel, or a loader or expander still busy,
					// replaces the outcome with CANCELLED_LOADING, even if a playlist was built
					// and AudioService already notified.
					if (cancelled || (loader != null && loader.isBusy()) || (expander != null && expander.isBusy())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						// No playlist: the broadcast carries the status load left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist last loaded, expanded or set; without one it
				// ends in ERROR_EXPANDING with no id.
				final Playlist source = currentPlaylist;
				if (source != null) {
					final String sourceId = source.id;
					// Missing resource id extras come through as 0.
					final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// An empty filename turns saving off; a missing (null) one does not, and save
					// then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes id and name from the source, copies its source,
							// title, folder and description, then builds the result from the four
							// resource arrays.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null) {
								String[] files = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titleResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.source = source.source;
								expander.title = source.title;
								expander.folder = source.folder;
								expander.description = source.description;
								playlist = expander.withResources(files, titles, descriptions, trackTypes).expand();
							}
						}
					}

					// An expander still busy after expand returns is treated as cancelled.
					if (expander != null && expander.isBusy()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and currentPlaylist all get the expanded
						// playlist, so the service can go on to the next track.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// Saving comes after the broadcast, so receivers learn of the expansion
						// before the file is written; the saved copy is the expanded playlist.
						if (save) {
							save(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier intent: it sets the flag, marks loader and
	 * expander cancelled and stops the service. The cancel intent is still passed to the
	 * superclass, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Also replaces currentPlaylist, so a later expand or save works on this playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio587562_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(Audio587562_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(Audio587562_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Replaces currentPlaylist with the expanded result before broadcasting its id.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio587562_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(Audio587562_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

}
