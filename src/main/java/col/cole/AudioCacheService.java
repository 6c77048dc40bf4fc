/*
 * Keeps audio cache maps keyed by cache filename, with one current map that downloads, deletes and
 * lookups act on. download() starts FileDownloader, while loads and saves run in the
 * AudioCacheLoader and AudioCacheSaver services. Downloads made for another cache file are handed
 * to AudioCacheUpdater. All results come back as local broadcasts to inner receivers registered in
 * onCreate. Those receivers update the current map, pendingDownloads and activeDownloads, then
 * re-broadcast under col.cole.AudioCache.broadcast actions. Status changes stamp lastChangeTime
 * and confirmed saves stamp lastSaveTime; saveIfChanged compares the two when the last download
 * ends and in onDestroy.
 */
package col.cole;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Set in onCreate. Every broadcast and every receiver registration goes through it, so the
   * broadcast methods need onCreate to have run first.
   */
  LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  private AudioCacheMap cacheMap;
  /**
   * Count of downloads started by download() and not yet finished. The foreground notification
   * stays up while it is above 0.
   */
  private int activeDownloads;
  /**
   * Time in milliseconds when the saver last confirmed a save of savingFile. Compared with
   * lastChangeTime by isChangedSinceSave.
   */
  private long lastSaveTime;
  private long lastChangeTime;
  /**
   * URIs of downloads in flight. It is null rather than empty once the last one is removed, and
   * isPending treats null as "nothing pending".
   */
  private Set<String> pendingDownloads;
  /**
   * Cache filename the current cacheMap belongs to. It is "" until switchCurrent runs, and saves
   * fall back to it when no name is given.
   */
  String currentFile = "";
  /**
   * Names of the save and the load in progress, with "" meaning none. Receivers ignore results
   * whose FILENAME does not match them.
   */
  private String savingFile, loadingFile;
  private String pendingLoad = "";
  /**
   * Turns the map's delete outcome into a DELETED broadcast or an ERROR broadcast that carries the
   * localized message with the path.
   */
  private final AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDeleted(String key, String path, boolean success) {
      if (success) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Static, so it outlives any one service instance. It is created lazily on the first
   * registration. ConcurrentHashMap accepts no null keys or values, which is why null maps are
   * turned into removals.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Null or empty filenames are ignored. A null map removes the entry, so registerCacheMap("a",
   * null) forgets "a" and getCacheMap("a") then returns null.
   */
  public static void registerCacheMap(final String filename, final AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (map != null) {
        cacheMaps.put(filename, map);
      } else {
        cacheMaps.remove(filename);
      }
    }
  }

  /**
   * Returns null for a null or empty name, and before any map has been registered.
   */
  public static AudioCacheMap getCacheMap(final String filename) {
    if (filename != null && filename.length() > 0 && cacheMaps != null) {
      return cacheMaps.get(filename);
    }
    return null;
  }

  private static final String SHARED_PREFS_KEY = "AudioCacheService";
  /**
   * Reads the boolean "notfound_" + filename from private preferences, defaulting to false. Unlike
   * markNotFound, it calls length() directly, so the filename must be non-null.
   */
  static boolean isNotFound(final Context context, final String filename) {
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
      if (prefs != null) {
        return prefs.getBoolean("notfound_" + filename, false);
      }
    }
    return false;
  }
  /**
   * Sets "notfound_" + filename to true. apply() writes the preference asynchronously. The loader
   * receiver calls this after a merge-and-delete so the merged file's name is flagged.
   */
  private static void markNotFound(final Context context, final String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putBoolean("notfound_" + filename, true);
          prefsEditor.apply();
        }
      }
    }
  }

  /**
   * Gives cacheMap a value before onCreate. The status listener is attached only in onCreate, so
   * status changes made before then are not broadcast.
   */
  public AudioCacheService() {
    super();
    this.cacheMap = new AudioCacheMap(mapDeleteListener);
  }

  private AudioCacheApi.StatusListener statusListener;

  /**
   * Plain download: no overwrite, no autoplay, no autoplay intent.
   */
  public final boolean queueDownload(final String sourceUri) {
    return download(sourceUri, false, false, null);
  }

  /**
   * Returns true if the URI is already pending, if it is cached and its file exists, or if a new
   * download was started. Returns false for a null or empty URI, a null cacheMap, or no network.
   * Example: a cached URI whose file was removed from disk skips the cached branch and is
   * downloaded again.
   */
  public final boolean download(
      final String sourceUri,
      final boolean overwrite,
      final boolean autoPlay,
      final PendingIntent autoPlayIntent) {
    if (isPending(sourceUri)) {
      return true;
    }

    if (cacheMap != null && sourceUri != null && sourceUri.length() > 0) {

      if (!overwrite && cacheMap.isCached(sourceUri)) {
        final String path = cacheMap.getFilePath(sourceUri);
        File file = new File(path);
        if (file.exists()) {
          // Goes through the map's status listener, so even an already-cached hit stamps
          // lastChangeTime and broadcasts STATUS_CHANGE before ALREADY_IN_CACHE.
          cacheMap.setStatus(sourceUri, CacheItem.CacheStatus.READY);

          Intent intent = new Intent();
          intent.setAction("col.cole.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("col.cole.extra.FROM_URI", sourceUri);
          intent.putExtra("col.cole.extra.TO_PATH", path);
          broadcastManager.sendBroadcast(intent);

          return true;
        }
      }

      // Offline, the call returns false and leaves the item's status and activeDownloads
      // unchanged.
      if (NetworkUtil.isAvailable()) {
        // The builder is shared with the progress handler, which sets the file name as content
        // text, so the text is cleared for a new download.
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        // The counter goes up only for a download that is started, once per call that gets past
        // isPending. Each decrement happens only for a URI removed from pendingDownloads. The
        // foreground notification is dropped when the count reaches 0.
        activeDownloads++;
        // Every started download re-posts the same notification id. The id is removed only when
        // activeDownloads drops to 0.
        startForeground(R.id.audio_download_notification, notification);

        cacheMap.setStatus(sourceUri, CacheItem.CacheStatus.QUEUED);

        // The result of mkdirs is ignored; it also returns false when the directory already
        // exists.
        File directory = new File(cacheMap.getDirectory());
        directory.mkdirs();

        // The file name must be stored in the map before getFilePath is called below, because that
        // path is built from it.
        String remoteFileName = cacheMap.generateFileName(sourceUri);
        cacheMap.setFileName(sourceUri, remoteFileName);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("col.cole.extra.FROM_URI", sourceUri);
        downloadIntent.putExtra("col.cole.extra.TO_PATH", cacheMap.getFilePath(sourceUri));
        downloadIntent.putExtra("col.cole.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("col.cole.extra.AUTOPLAY", autoPlay);
        // Passes the current cache filename to the downloader. FileDownloaderReceiver compares it
        // with currentFile to decide whether the result belongs to the current map or must go to
        // AudioCacheUpdater.
        downloadIntent.putExtra("col.cole.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("col.cole.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
          downloadIntent.putExtra("col.cole.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        downloadIntent.putExtra("col.cole.extra.OVERWRITE", false);

        // text/html is sent to the downloader as an unacceptable MIME type.
        ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("col.cole.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

        startService(downloadIntent);

        // Recorded after the service is started. The isPending check at the top then turns repeat
        // calls for this URI into no-ops that return true.
        addPendingDownload(sourceUri);
        return true;
      }
    }

    return false;
  }

  /**
   * Null or empty names and a repeat of the name already loading are ignored. loadingFile is
   * cleared by the loader receiver on a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that name.
   */
  final void loadFile(final String filename) {
    if (filename != null && filename.length() > 0) {

      // already loading this file
      if (filename.equals(loadingFile) ) {
        return;
      }

      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("col.cole.extra.FILENAME", filename);
      loadingFile = filename;
      startService(intent);
      if (filename.equals(pendingLoad)) {
        pendingLoad = "";
      }
    }
  }

  /**
   * Saves the current map under the given name, which need not be currentFile.
   */
  final void saveFile(final String filename) {
    startSaver(filename, cacheMap);
  }

  /**
   * Does nothing for a null or empty name, a null map, or a name already being saved; for example,
   * a second save of "a" is dropped until the saver reports on the first. The map is registered
   * under the name before the saver starts, and the saver receiver clears savingFile on SAVED,
   * CANCELLED or ERROR.
   */
  private void startSaver(final String filename, final AudioCacheMap map) {
    if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCacheMap(filename, map);
      intent.putExtra("col.cole.extra.FILENAME", filename);

      savingFile = filename;
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Makes the map registered under filename current. If none is registered, a new empty map is
   * registered and made current, and a load of that file is started. If one exists, it gets this
   * service's listeners and, when merge is set and it is a different object, absorbs the previous
   * current map. currentFile changes in both cases.
   */
  final void switchCurrent(final String filename, final boolean merge) {
    AudioCacheMap m = getCacheMap(filename);
    if (m == null) {
      cacheMap = new AudioCacheMap(mapDeleteListener);
      cacheMap.statusListener = mapStatusListener;
      registerCacheMap(filename, cacheMap);

      // we do this so we mark it (and put it in the map) but also try to load
      // it at the same time
      loadFile(filename);
    } else {
      m.deleteListener = mapDeleteListener;
      m.statusListener = mapStatusListener;
      if (merge && cacheMap != null && m != cacheMap) {
        m.merge(cacheMap);
      }
      cacheMap = m;
    }
    currentFile = filename;
  }

  /**
   * The delegating methods below act on the current map. cacheMap is null only after onDestroy,
   * and then they do nothing or return the empty fallback.
   */
  @Override
  public final void setProgress2(final String sourceUri, final int progress2) {
    if (cacheMap != null) {
      cacheMap.setProgress2(sourceUri, progress2);
    }
  }

  @Override
  public final void setStatus(final String sourceUri, final CacheItem.CacheStatus status) {
    if (cacheMap != null) {
      cacheMap.setStatus(sourceUri, status);
    }
  }

  @Override
  public final void setInCache(final String sourceUri, final boolean inCache) {
    if (cacheMap != null) {
      cacheMap.setInCache(sourceUri, inCache);
    }
  }

  /**
   * Returns false for a null or empty URI, an uncached URI, a null cacheMap, or when NetworkUtil
   * reports no network. An empty stored path returns true and changes nothing. An existing file is
   * deleted in the background and the map is updated in the callback. A missing file updates the
   * map at once without a DELETED broadcast.
   */
  @Override
  public final boolean deleteFile(final String sourceUri) {
    if (cacheMap == null || sourceUri == null || sourceUri.length() <= 0 || !NetworkUtil.isAvailable() || !cacheMap.isCached(sourceUri)) {
      return false;
    }

    final String path = cacheMap.getFilePath(sourceUri);
    if (path == null || path.length() <= 0) {
      return true;
    }

    final File file = new File(path);
    if (file.exists()) {
      FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
        @Override
        public final void onDeleteFinished(boolean success) {
          // On success the item is marked as not in cache with status READY. The status change
          // stamps lastChangeTime, so the next saveIfChanged saves it.
          if (success) {
            cacheMap.setInCache(sourceUri, false);
            cacheMap.setStatus(sourceUri, CacheItem.CacheStatus.READY);
            broadcastDeleted(sourceUri, path);
          } else {
            broadcastErrorMessage(sourceUri, getString(R.string.unable_to_delete_file, path));
          }
        }
      });

      deleteTask.execute(path);
    } else {
      cacheMap.setInCache(sourceUri, false);
      cacheMap.setStatus(sourceUri, CacheItem.CacheStatus.READY);
    }

    return true;
  }

  @Override
  public final CacheItem getItem(final String sourceUri) {
    if (cacheMap != null) {
      return cacheMap.getItem(sourceUri);
    }
    // Callers always get a CacheItem, never null, even after onDestroy.
    return CacheItem.empty();
  }

  @Override
  public final boolean hasItem(final String sourceUri) {
    if (cacheMap != null) {
      return cacheMap.hasItem(sourceUri);
    }
    return false;
  }

  @Override
  public final boolean isCached(final String sourceUri) {
    if (cacheMap != null) {
      return cacheMap.isCached(sourceUri);
    }
    return false;
  }

  @Override
  public final String getFilePath(final String sourceUri) {
    if (cacheMap != null) {
      return cacheMap.getFilePath(sourceUri);
    }
    return "";
  }

  @SuppressWarnings("unused")
  @Override
  public IBinder onBind(final Intent intent) {
    // Binding clients get a ServiceBinder wrapping this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(final Intent intent) {
    // Returning true asks Android to call onRebind instead of onBind when clients bind again.
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist from Android O on. The id "audio_cache" must match the channel
    // id used by getNotificationBuilder, or notifications built from it are not shown on those
    // versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel(
          "audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    // Replaces a missing map or the shared EMPTY map, so the listener set below is attached to a
    // map owned by this service.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(mapDeleteListener);
    }
    cacheMap.statusListener = mapStatusListener;

    // Each receiver is registered only once, guarded by a null check. onDestroy unregisters it and
    // nulls it again.
    if (downloaderReceiver == null) {
      IntentFilter downloaderIntentFilter = new IntentFilter("col.cole.FileDownloader.broadcast.DOWNLOADED");
      downloaderIntentFilter.addAction("col.cole.FileDownloader.broadcast.DOWNLOADING");
      downloaderIntentFilter.addAction("col.cole.FileDownloader.broadcast.PROGRESS");
      downloaderIntentFilter.addAction("col.cole.FileDownloader.broadcast.CANCELLED");
      downloaderIntentFilter.addAction("col.cole.FileDownloader.broadcast.ERROR");
      downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("col.cole.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("col.cole.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("col.cole.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      broadcastManager.registerReceiver(saverReceiver, filter);
      // A fresh registration starts with no save in progress.
      savingFile = "";
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("col.cole.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("col.cole.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("col.cole.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("col.cole.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      broadcastManager.registerReceiver(loaderReceiver, filter);
      loadingFile = "";
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("col.cole.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("col.cole.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("col.cole.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      broadcastManager.registerReceiver(updaterReceiver, filter);
    }

  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered before saveIfChanged. Any save started there runs in
    // AudioCacheSaver, but its result broadcast is no longer handled by this instance.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfChanged();

    if (cacheMap != null) {
      // The map may stay in the static cacheMaps registry. Detaching its listeners stops it from
      // calling into this destroyed service.
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  /**
   * Saves the current map under currentFile only when a status change came after the last
   * confirmed save. startSaver drops the request while currentFile is "".
   */
  private void saveIfChanged() {
    if (isChangedSinceSave()) {
      startSaver(currentFile, this.cacheMap);
    }
  }

  /**
   * lastChangeTime is stamped on every status change and after loads, while lastSaveTime is
   * stamped when the saver confirms a save. So this is true only when a status change came after
   * the last confirmed save. Both start at 0, so a new service reports no change until the first
   * status change.
   */
  private boolean isChangedSinceSave() {
    return (lastChangeTime > lastSaveTime);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(final Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Dispatches on the intent action. START and SET_ITEM do nothing beyond keeping the service
   * started, and unknown actions are ignored. START_NOT_STICKY means Android does not recreate the
   * service after killing it unless new start intents are pending.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    String action = intent.getAction();


    if (!action.equals("col.cole.AudioCache.action.START")) {

      if (action.equals("col.cole.AudioCache.action.SAVE_CACHE")) {
        String filename = intent.getStringExtra("col.cole.extra.FILENAME");
        // A missing or empty FILENAME extra falls back to currentFile. If both are empty, saveFile
        // and loadFile ignore the request.
        if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
          filename = currentFile;
        }

        // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves even when nothing
        // changed.
        boolean onlyIfChanged = intent.getBooleanExtra("col.cole.extra.ONLY_IF_CHANGED", false);
        if (!onlyIfChanged || isChangedSinceSave()) {
          saveFile(filename);
        }

      } else if (action.equals("col.cole.AudioCache.action.LOAD_CACHE")) {
        String filename = intent.getStringExtra("col.cole.extra.FILENAME");
        if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
          filename = currentFile;
        }

        loadFile(filename);

      } else if (action.equals("col.cole.AudioCache.action.SET_ITEM")) {
        // nothing to do

      } else if (action.equals("col.cole.AudioCache.action.DOWNLOAD")) {
        String sourceUri = intent.getStringExtra("col.cole.extra.FROM_URI");
        boolean overwrite = intent.getBooleanExtra("col.cole.extra.OVERWRITE", false);
        boolean autoplay = intent.getBooleanExtra("col.cole.extra.AUTOPLAY", false);
        PendingIntent playIntent = intent.getParcelableExtra("col.cole.extra.AUTOPLAY_INTENT");

        // The boolean result of download is dropped here; a request made while offline is silently
        // ignored.
        download(sourceUri, overwrite, autoplay, playIntent);

      } else if (action.equals("col.cole.AudioCache.action.DELETE")) {
        String sourceUri = intent.getStringExtra("col.cole.extra.FROM_URI");

        deleteFile(sourceUri);
      }
    }

    return Service.START_NOT_STICKY;
  }

  /**
   * Announces that a cache file finished loading, under the action LOADED.
   */
  final void broadcastRetrieved(final String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction("col.cole.AudioCache.broadcast.LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("col.cole.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastCancelled(final String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction("col.cole.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("col.cole.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastDownloaded(final String fromUri, final String filePath) {
    Intent broadcast = new Intent();
    broadcast.setAction("col.cole.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("col.cole.extra.FROM_URI", fromUri);
    broadcast.putExtra("col.cole.extra.TO_PATH", filePath);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, for failures not tied to a URI.
   */
  final void broadcastError() {
    Intent broadcast = new Intent();
    broadcast.setAction("col.cole.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("col.cole.extra.FILE", "");
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Carries the URI in FILE and the message in ERROR_MESSAGE, the same layout as the downloader
   * error relay below.
   */
  final void broadcastErrorMessage(final String fromUri, final String errorMessage) {
    Intent broadcast = new Intent();
    broadcast.setAction("col.cole.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("col.cole.extra.ERROR_MESSAGE", errorMessage);
    broadcast.putExtra("col.cole.extra.FILE", fromUri);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastDeleted(final String fromUri, final String filePath) {
    Intent broadcast = new Intent();
    broadcast.setAction("col.cole.AudioCache.broadcast.DELETED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("col.cole.extra.FROM_URI", fromUri);
    broadcast.putExtra("col.cole.extra.TO_PATH", filePath);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Attached to every map this service makes current. The status travels by name in the STATUS
   * extra, for example "DOWNLOADED".
   */
  private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener() {
    @Override
    public void onStatusChanged(final String sourceUri, final CacheItem.CacheStatus status) {
      // Every status change stamps lastChangeTime, which marks the current map as needing a save
      // for saveIfChanged and the ONLY_IF_CHANGED save action.
      lastChangeTime = System.currentTimeMillis();

      Intent broadcast = new Intent();
      broadcast.setAction("col.cole.AudioCache.broadcast.STATUS_CHANGE");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("col.cole.extra.STATUS", status.name());
      broadcast.putExtra("col.cole.extra.FILE", sourceUri);
      broadcastManager.sendBroadcast(broadcast);

      if (statusListener != null) {
        statusListener.onStatusChanged(sourceUri, status);
      }
    }
  };




  /**
   * Built once and reused. Each caller sets its own content text, and progress updates also set a
   * progress bar on the shared builder.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  final boolean isPending(final String sourceUri) {
    return (pendingDownloads != null && sourceUri != null && pendingDownloads.contains(sourceUri));
  }

  /**
   * ArraySet ignores duplicates, so a URI added both by download() and by the DOWNLOADING
   * broadcast appears once.
   */
  private void addPendingDownload(final String sourceUri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(sourceUri);
  }

  /**
   * Handles the saver's results only for the name in savingFile. Each of the three outcomes clears
   * savingFile and then starts any non-empty pendingLoad.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("col.cole.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename = intent.getStringExtra("col.cole.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          // Stamping lastSaveTime after the confirmed save makes isChangedSinceSave false until
          // the next status change.
          lastSaveTime = System.currentTimeMillis();

          Intent broadcast = new Intent();
          broadcast.setAction("col.cole.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("col.cole.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcast);

          savingFile = "";

          if (pendingLoad != null && pendingLoad.length() > 0) {
            loadFile(pendingLoad);
            pendingLoad = "";
          }
        }

      } else if ("col.cole.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("col.cole.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);
          savingFile = "";

          if (pendingLoad != null && pendingLoad.length() > 0) {
            loadFile(pendingLoad);
            pendingLoad = "";
          }
        }

      } else if ("col.cole.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("col.cole.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastError();
          savingFile = "";

          if (pendingLoad != null && pendingLoad.length() > 0) {
            loadFile(pendingLoad);
            pendingLoad = "";
          }
        }
      }
    }
  }

  /**
   * Handles the loader's results. With MERGE_AND_DELETE the loaded file is folded into the current
   * one. Otherwise only a LOADED for currentFile changes the current map.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("col.cole.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra("col.cole.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
          return;
        }

        boolean mergeAndDelete = intent.getBooleanExtra("col.cole.extra.MERGE_AND_DELETE", false);

        boolean merged = false;

        // Example: the current file is "b" and "a" loads with the flag set. The map of "a" absorbs
        // the current map, becomes current and is registered under "b". The private file "a" is
        // deleted, flagged as not found, and removed from the registry.
        if (mergeAndDelete) {
          // A merge is skipped when the loaded file is the current one or has no registered map,
          // so no LOADED broadcast is sent then.
          if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap existingMap = getCacheMap(filename);
            if (existingMap != null) {
              existingMap.deleteListener = mapDeleteListener;
              existingMap.statusListener = mapStatusListener;
              if (existingMap != cacheMap && cacheMap != null) {
                existingMap.merge(cacheMap);
              }
              cacheMap = existingMap;
              registerCacheMap(currentFile, cacheMap);

              // getFileStreamPath resolves the name inside the app's private files directory. The
              // delete callback ignores the outcome.
              File file = getFileStreamPath(filename);
              final String filepath = file.getAbsolutePath();
              if (file.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                  @Override
                  public final void onDeleteFinished(boolean success) {
                  }
                });
                deleteTask.execute(filepath);
              }
              markNotFound(AudioCacheService.this, filename);
              if (filename != null && filename.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(filename);
              }
              merged = true;
            }
          }

          if (merged) {
            lastChangeTime = System.currentTimeMillis();  // to make it save
            broadcastRetrieved(filename);
          }

        } else if (filename.equals(currentFile)) {
          // The loaded map found in the registry becomes current, with the previous current map
          // merged into it.
          switchCurrent(filename, true);

          if (filename.equals(pendingLoad)) {
            pendingLoad = "";
          }
          // Stamped so the merged result counts as changed and is saved by the next saveIfChanged.
          lastChangeTime = System.currentTimeMillis();

          broadcastRetrieved(filename);

          loadingFile = "";
        } else if (filename.equals(loadingFile)) {
          // The loader registered the map under its name, where switchCurrent finds it.
          loadingFile = "";
        }
      } else if ("col.cole.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("col.cole.extra.FILENAME");
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      } else if ("col.cole.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        // With MERGE_AND_DELETE, a missing file is only flagged as not found. There is no error
        // broadcast, and loadingFile is left as it is.
        final String filename = intent.getStringExtra("col.cole.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("col.cole.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);

        } else {
          if (filename != null && filename.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      } else if ("col.cole.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("col.cole.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("col.cole.extra.MERGE_AND_DELETE", false);
        // Errors from a merge-and-delete load are ignored entirely.
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater's results for downloads recorded in another cache file. The URI
   * arrives in KEY and the path in PATH. A SAVED result may also fire the autoplay intent.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("col.cole.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String sourceUri = intent.getStringExtra("col.cole.extra.KEY");
        if (sourceUri == null || sourceUri.length() <= 0) {
          return;
        }
        final String path = intent.getStringExtra("col.cole.extra.PATH");
        if (intent.getBooleanExtra("col.cole.extra.AUTOPLAY", false)) {
          PendingIntent autoplayIntent = intent.getParcelableExtra("col.cole.extra.AUTOPLAY_INTENT");
          if (autoplayIntent != null) {
            try {
              autoplayIntent.send();
            } catch (PendingIntent.CanceledException ce) {
              // do nothing
            }
          }
        }

        // Only URIs this service counted lower activeDownloads. For the others, DOWNLOADED is
        // still broadcast.
        if (isPending(sourceUri)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(sourceUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          broadcastDownloaded(sourceUri, path);
          activeDownloads--;

          if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Once the count reaches 0, the current map is saved if changed and the foreground
            // notification is removed. The count is clamped at 0.
            saveIfChanged();
            stopForeground(true);
          }

        } else {
          broadcastDownloaded(sourceUri, path);
        }

      } else if ("col.cole.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String sourceUri = intent.getStringExtra("col.cole.extra.KEY");
        if (sourceUri == null || sourceUri.length() <= 0) {
          return;
        }

        // A cancelled or failed update broadcasts nothing. It only releases the pending slot.
        if (isPending(sourceUri)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(sourceUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          activeDownloads--;

          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }

      } else if ("col.cole.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String sourceUri = intent.getStringExtra("col.cole.extra.KEY");
        if (sourceUri == null || sourceUri.length() <= 0) {
          return;
        }

        if (isPending(sourceUri)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(sourceUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          activeDownloads--;

          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }
  
  /**
   * Registered in onCreate and unregistered in onDestroy.
   */
  private FileDownloaderReceiver downloaderReceiver;
  
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra("col.cole.extra.AUDIO_CACHE_FILENAME");
      // True when the download was started while its cache file was current. Such results are
      // applied to the current map even if it has no item for the URI.
      boolean fileToUpdate = (filename != null && filename.equals(currentFile));

      if ("col.cole.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri = intent.getStringExtra("col.cole.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) {
          return;
        }
        // Results for another cache file are still applied when the current map already has an
        // item for the URI.
        if (fileToUpdate || cacheMap.hasItem(fromUri)) {
          final String filePath = intent.getStringExtra("col.cole.extra.TO_PATH");

          cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
          addPendingDownload(fromUri);

          Intent broadcast = new Intent();
          broadcast.setAction("col.cole.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("col.cole.extra.FROM_URI", fromUri);
          broadcast.putExtra("col.cole.extra.TO_PATH", filePath);
          broadcastManager.sendBroadcast(broadcast);
        }

      }
      // This is a separate if, not an else-if. Because the actions differ, at most one branch runs
      // for each broadcast.
      if ("col.cole.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra("col.cole.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) {
          return;
        }

        if (fileToUpdate || cacheMap.hasItem(fromUri)) {
          final String filePath = intent.getStringExtra("col.cole.extra.TO_PATH");

          cacheMap.setInCache(fromUri, true);
          cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

          if (intent.getBooleanExtra("col.cole.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("col.cole.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ce) {
                // do nothing
              }
            }
          }

          // Read before the URI is removed below. Otherwise isPending would always be false at the
          // decrement.
          boolean isPending = (fileToUpdate || isPending(fromUri));

          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          broadcastDownloaded(fromUri, filePath);

          if (isPending) {
            activeDownloads--;

            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }

        }
        // Runs even when the current map was updated above, so a download tagged with another
        // cache file is also recorded in that file. Broadcasts with no AUDIO_CACHE_FILENAME are
        // not forwarded.
        if (!fileToUpdate) {
          // the download belongs to another cache file, so let the updater record it there
          String filePath = intent.getStringExtra("col.cole.extra.TO_PATH");
          if (filename != null && !filename.isEmpty() &&
              fromUri != null && !fromUri.isEmpty() &&
              filePath != null && !filePath.isEmpty()) {

            Intent updaterIntent = new Intent("col.cole.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
              // Copying all of the downloader's extras carries AUTOPLAY and AUTOPLAY_INTENT along,
              // and the updater receiver reads those keys when it gets SAVED.
              updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("col.cole.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("col.cole.extra.KEY", fromUri);
            updaterIntent.putExtra("col.cole.extra.PATH", filePath);
            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
          }
        }


      } else if ("col.cole.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromUri = intent.getStringExtra("col.cole.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) {
          return;
        }
        if (fileToUpdate || cacheMap.hasItem(fromUri)) {
          // Both values default to 0 when absent and are cast to int for the notification's
          // progress bar.
          long bytesSoFar = intent.getLongExtra("col.cole.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("col.cole.extra.TOTAL_BYTES", 0);

          String filePath = intent.getStringExtra("col.cole.extra.TO_PATH");
          String fileName = "";
          if (filePath != null) {
            // Keeps the part after the last '/', or after the last '\\' if there is no '/'. For
            // example, "/data/cache/abc.mp3" gives "abc.mp3", and a path with neither separator is
            // used as it is.
            int slashIndex = filePath.lastIndexOf('/');
            if (slashIndex < 0) {
              slashIndex = filePath.lastIndexOf('\\');
            }
            if (slashIndex >= 0) {
              fileName = filePath.substring(slashIndex + 1);
            } else {
              fileName = filePath;
            }
          }

          Notification notification = getNotificationBuilder()
              .setContentText(fileName)
              .setProgress((int) totalBytes, (int) bytesSoFar, false)
              .build();

          // Uses the same id as startForeground, so this updates the foreground notification in
          // place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }

      } else if ("col.cole.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("col.cole.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) {
          return;
        }

        if (fileToUpdate || cacheMap.hasItem(fromUri)) {
          // The CANCELLED status is recorded, and the pending slot is released only for downloads
          // this service counted.
          cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

          if (fileToUpdate || isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;

            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }

      } else if ("col.cole.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("col.cole.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) {
          return;
        }

        if (fileToUpdate || cacheMap.hasItem(fromUri)) {
          cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

          // A non-empty downloader message is passed on with the URI. Otherwise the generic ERROR
          // with an empty FILE is sent.
          String error = intent.getStringExtra("col.cole.extra.ERROR_MESSAGE");
          if (error != null && error.length() > 0) {
            Intent broadcast = new Intent();
            broadcast.setAction("col.cole.AudioCache.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("col.cole.extra.ERROR_MESSAGE", error);
            broadcast.putExtra("col.cole.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(broadcast);
          } else {
            broadcastError();
          }

          if (fileToUpdate || isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;

            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
}
