/*
 * Keeps, per source URI, a CacheItem with its file name, status, in-cache flag and progress, under
 * the map's own lock. Reads that miss return empty values, while setters create the entry on
 * demand. read and write together define the binary file format, and merge folds another map's
 * entries into this one, deleting files this map does not use.
 */
package col.cole;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Source URI to CacheItem, safe across threads. The loader, the saver and the updater keep it in
 * app-private files through read and write.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile and copied into a local before use, so a listener cleared on another thread cannot
     * lead to a call on null.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public static String getDirectory() {
        // The file name alone is stored in each CacheItem; this private directory is prefixed when
        // a path is needed.
        return ColeApplication.getContext().getFilesDir().getAbsolutePath() + "/audio";
    }

    /**
     * A name unique to the URI that keeps the extension of its last path segment.
     */
    public String generateFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest)) + (dot >= 0 ? segment.substring(dot) : "");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates an empty entry for a new URI; callers hold the lock, except read, whose map is not
     * yet shared.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // "" when the URI is unknown or has no file name yet; otherwise the directory plus the
        // name, e.g. .../files/audio/ab.mp3.
        return item == null || item.fileName.isEmpty() ? "" : getDirectory() + "/" + item.fileName;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        // Only the store is locked; the listener runs outside the lock, so it can call back into
        // the map.
        synchronized (this) {
            item(uri).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setInCache(String uri, boolean inCache) {
        item(uri).inCache = inCache;
    }

    public synchronized void setProgress2(String uri, int progress2) {
        item(uri).progress2 = progress2;
    }

    public synchronized CacheItem getItem(String uri) {
        // A miss returns a new empty item without adding it, so hasItem stays false; a hit returns
        // the stored object itself.
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.inCache;
    }

    /**
     * Takes the entries of other that this map lacks. Where both hold a URI with different files,
     * this map keeps its own, and other's file is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // other is copied under its own lock, and this map's lock is taken per entry, so the two
        // locks are never held together.
        synchronized (other) {
            theirs = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
            String key = entry.getKey();
            CacheItem their = entry.getValue();
            CacheItem own;
            synchronized (this) {
                own = items.get(key);
                if (own == null) {
                    // A new key adopts other's CacheItem object itself, so both maps then share
                    // it.
                    items.put(key, their);
                }
            }
            // Example: own "a.mp3" and theirs "b.mp3" deletes b.mp3; theirs "" or "a.mp3" deletes
            // nothing, so this map's own file is never removed here.
            if (own != null && !their.fileName.isEmpty() && !their.fileName.equals(own.fileName)) {
                File file = new File(getDirectory(), their.fileName);
                // A file that is already gone counts as success.
                boolean success = !file.exists() || file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, file.getAbsolutePath(), success);
                }
            }
        }
    }

    public static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Layout: an int count, then per entry the key, file name and status name as modified
            // UTF-8, the in-cache boolean and the progress int; write must keep the same order. An
            // unknown status name makes valueOf throw IllegalArgumentException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.fileName = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.inCache = in.readBoolean();
                item.progress2 = in.readInt();
            }
        }
        return map;
    }

    /**
     * Locked for the whole write so the count matches the entries written; MODE_PRIVATE replaces
     * any earlier file.
     */
    public synchronized void write(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().fileName);
                out.writeUTF(entry.getValue().status.name());
                out.writeBoolean(entry.getValue().inCache);
                out.writeInt(entry.getValue().progress2);
            }
        }
    }
}
