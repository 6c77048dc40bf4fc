/*
 * Runs each intent on the IntentService worker thread: reads the cache map file named by the
 * FILENAME extra, registers it with AudioCacheService under that same name, and broadcasts the
 * outcome locally. The broadcast carries back the file name and the MERGE_AND_DELETE flag
 * unchanged, for the receiver to act on.
 */
package col.cole;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache map file FILENAME, registers the map under that name, and reports
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("col.cole.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("col.cole.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("col.cole.extra.FILENAME", filename);
        broadcast.putExtra("col.cole.extra.MERGE_AND_DELETE", intent.getBooleanExtra("col.cole.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
