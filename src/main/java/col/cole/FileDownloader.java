/*
 * Runs each request intent on the IntentService worker thread. It opens an HTTP connection to the
 * source URI, rejects answers outside 2xx and any listed media type, and streams the body into the
 * target file. Along the way it sends DOWNLOADING, then one PROGRESS per buffer, then DOWNLOADED.
 * Any IOException or RuntimeException inside the try deletes the file and sends ERROR instead.
 * Every broadcast is built by broadcastIntent, so a receiver can match it to its request.
 */
package col.cole;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH and reports each step to AudioCacheService by local broadcast.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra("col.cole.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("col.cole.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("col.cole.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299, say 404, becomes the message "HTTP 404" of the ERROR
            // broadcast.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("col.cole.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "audio/mpeg; charset=x" is
            // checked as "audio/mpeg"; the match is exact and case-sensitive.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // Sent only once the response has passed both checks.
            broadcast(intent, "DOWNLOADING");
            // This is -1 when the server sends no length, and receivers then get -1 as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS goes out per read of up to 8192 bytes, carrying the running
                    // total, so a 1 MiB body sends at least 128.
                    Intent progress = broadcastIntent(intent, "PROGRESS");
                    progress.putExtra("col.cole.extra.PROGRESS_BYTES", done);
                    progress.putExtra("col.cole.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // Removes whatever partial file the copy left at the target path.
            file.delete();
            Intent error = broadcastIntent(intent, "ERROR");
            // String.valueOf turns a null message into the text "null".
            error.putExtra("col.cole.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, what));
    }

    /**
     * Each broadcast echoes the request's URI, path, cache file and autoplay extras.
     */
    private static Intent broadcastIntent(Intent request, String what) {
        // The action names the step, for example col.cole.FileDownloader.broadcast.PROGRESS, and
        // every one gets the default category.
        Intent intent = new Intent("col.cole.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("col.cole.extra.FROM_URI", request.getStringExtra("col.cole.extra.FROM_URI"));
        intent.putExtra("col.cole.extra.TO_PATH", request.getStringExtra("col.cole.extra.TO_PATH"));
        intent.putExtra("col.cole.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("col.cole.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("col.cole.extra.AUTOPLAY", request.getBooleanExtra("col.cole.extra.AUTOPLAY", false));
        Parcelable autoplayIntent = request.getParcelableExtra("col.cole.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra("col.cole.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }
}
