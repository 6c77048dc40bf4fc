/*
 * Runs each intent on the IntentService worker thread: takes the map AudioCacheService has
 * registered under FILENAME, writes it to that file and broadcasts SAVED or ERROR with the file
 * name. A name with no registered map also ends in ERROR, and the file is left untouched.
 */
package col.cole;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app-private file, in the foreground, and
 * reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, the saver and the updater go foreground while they work.
     */
    static void goForeground(Service service) {
        // Both services post under the audio_download_notification id in the "audio_cache"
        // channel.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        goForeground(this);
        String filename = intent.getStringExtra("col.cole.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("col.cole.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("col.cole.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true removes the notification once this intent is done.
        stopForeground(true);
    }
}
