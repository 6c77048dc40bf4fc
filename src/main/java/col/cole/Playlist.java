/*
 * Playlist holds the header strings and the items. Its nested PlaylistLoader writes one to a
 * DataOutputStream and reads it back from an app-private file in the same field order, and
 * PlaylistExpander builds one from parallel string arrays. Both helpers keep a volatile state that
 * their loops check once per item, so another thread can stop them by setting CANCELLED. A loaded
 * playlist reaches callers through the constructor that takes a loader.
 */
package col.cole;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of AudioItems, saved to and read from an app-private file by PlaylistLoader, and
 * built from resource arrays by PlaylistExpander.
 */
public class Playlist {
    public String id = "";
    public String name = "";
    public String source = "";
    public String title = "";
    public String folder = "";
    public String description = "";
    public List<AudioItem> items = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader that holds a playlist, either given to its constructor or read by run().
        // The items are the loader's own AudioItem objects, not copies.
        this(loader.playlist.id, loader.playlist.name);
        source = loader.playlist.source;
        title = loader.playlist.title;
        folder = loader.playlist.folder;
        description = loader.playlist.description;
        items.addAll(loader.playlist.items);
    }

    /**
     * write() passes every string through here, because DataOutputStream.writeUTF throws on null.
     */
    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by the read loop.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file that write() made. Stops, leaving state CANCELLED and the items read so far,
         * when it is cancelled.
         */
        public void run(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // File layout: a long timestamp, six UTF strings (id, name, source, title, folder,
            // description), an int item count, then four UTF strings per item.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                Playlist result = new Playlist(in.readUTF(), in.readUTF());
                result.source = in.readUTF();
                result.title = in.readUTF();
                result.folder = in.readUTF();
                result.description = in.readUTF();
                // Published before the items are read, so a cancelled load still exposes the
                // header and the items read so far.
                playlist = result;
                for (int count = in.readInt(); count > 0; count--) {
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    result.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // A CANCELLED set after the last item is kept rather than overwritten by DONE.
                if (state == LoadState.RUNNING) {
                    state = LoadState.DONE;
                }
            } catch (IOException e) {
                // A missing file and one cut short, which ends in an EOFException, both end here.
                state = LoadState.ERROR;
                throw e;
            }
        }

        /**
         * Writes the time now as timestamp, then the playlist.
         */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            for (String s : new String[]{playlist.id, playlist.name, playlist.source, playlist.title, playlist.folder, playlist.description}) {
                out.writeUTF(orEmpty(s));
            }
            // The order here must match the reads in run(), field for field.
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                for (String s : new String[]{item.title, item.description, item.file, item.trackType}) {
                    out.writeUTF(orEmpty(s));
                }
            }
        }

        /**
         * DONE, ERROR and CANCELLED all count as idle.
         */
        public boolean isBusy() {
            return state == LoadState.PENDING || state == LoadState.RUNNING;
        }
    }

    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String source;
        public String title;
        public String folder;
        public String description;
        private final String id;
        private final String name;
        /**
         * Empty by default, so an expander never given resources yields a playlist with no items.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Keeps the given arrays themselves and returns this for chaining.
         */
        public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * One AudioItem per file, with the title, description and track type of the same index.
         * Returns null when cancelled; the expander then stays busy, its work unfinished.
         */
        public Playlist expand() {
            // A second call after DONE rebuilds and returns the playlist again, while a call after
            // CANCELLED returns null.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            Playlist result = new Playlist(id, name);
            result.source = orEmpty(source);
            result.title = orEmpty(title);
            result.folder = orEmpty(folder);
            result.description = orEmpty(description);
            for (int i = 0; i < files.length; i++) {
                if (state == ExpandState.CANCELLED) {
                    return null;
                }
                // files sets the item count, and a shorter array fills the gap with "", so three
                // files and two titles give a third item titled "".
                result.items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], at(trackTypes, i)));
            }
            // Also catches a cancel after the last item, or one made when there are no files at
            // all.
            if (state == ExpandState.CANCELLED) {
                return null;
            }
            state = ExpandState.DONE;
            return result;
        }

        private static String at(String[] array, int i) {
            return i < array.length ? array[i] : "";
        }

        /** Stops an expansion under way; a finished one stays done. */
        public void cancel() {
            if (state == ExpandState.PENDING || state == ExpandState.RUNNING) {
                state = ExpandState.CANCELLED;
            }
        }

        public boolean isBusy() {
            return state != ExpandState.DONE;
        }
    }
}
