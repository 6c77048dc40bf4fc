/*
 * Handles only the SET_DOWNLOADED action: marks KEY as downloaded in the map for
 * AUDIO_CACHE_FILENAME, stores the downloaded file's name and writes the map back. It broadcasts
 * SAVED with the path and the autoplay extras passed through, or ERROR with only the key.
 */
package col.cole;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache map of another cache file than the current one, and
 * saves that map.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"col.cole.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.goForeground(this);
        String filename = intent.getStringExtra("col.cole.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("col.cole.extra.KEY");
        String path = intent.getStringExtra("col.cole.extra.PATH");
        Intent broadcast;
        try {
            // A map already registered in memory is updated in place, so its holder sees the
            // change; otherwise the file is read, or a new map is started when the file does not
            // exist yet.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setInCache(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Only the last name component is kept, e.g. ".../files/audio/ab.mp3" gives "ab.mp3";
            // getFilePath rebuilds the full path from the cache directory.
            map.setFileName(key, new File(path).getName());
            map.write(this, filename);
            broadcast = new Intent("col.cole.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("col.cole.extra.PATH", path);
            broadcast.putExtra("col.cole.extra.AUTOPLAY", intent.getBooleanExtra("col.cole.extra.AUTOPLAY", false));
            Parcelable autoplayIntent = intent.getParcelableExtra("col.cole.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                broadcast.putExtra("col.cole.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException | RuntimeException e) {
            broadcast = new Intent("col.cole.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("col.cole.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
