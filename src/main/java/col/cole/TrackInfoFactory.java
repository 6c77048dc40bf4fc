package col.cole;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the song now playing from a stream server's status page, STREAM/7.html, whose body is
 * one line: listeners,status,peak,max,unique,bitrate,song.
 */
public class TrackInfoFactory {
    public interface ResultListener {
        void onTrackInfo(TrackInfo trackInfo);

        /**
         * httpRsp: the HTTP status of an answer other than 200; -1 for a page without a body, -2
         * for a failed request, -3 for a line of fewer than seven fields.
         */
        void onError(String message, int httpRsp);
    }

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Fetches on the calling thread; the listener is called on the UI thread.
     */
    public void fetch(String streamUrl, final ResultListener listener) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl + "/7.html").openConnection();
            try {
                final int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    error(listener, connection.getResponseMessage(), code);
                    return;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        page.write(buffer, 0, n);
                    }
                }
                parse(new String(page.toByteArray(), StandardCharsets.ISO_8859_1), listener);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            error(listener, String.valueOf(e.getMessage()), -2);
        }
    }

    private void parse(String page, final ResultListener listener) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            error(listener, page, -1);
            return;
        }
        // the song is the last field and may itself hold commas
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            error(listener, page, -3);
            return;
        }
        final TrackInfo trackInfo = new TrackInfo(fields[6]);
        handler.post(() -> listener.onTrackInfo(trackInfo));
    }

    private void error(final ResultListener listener, final String message, final int httpRsp) {
        handler.post(() -> listener.onError(message, httpRsp));
    }
}
