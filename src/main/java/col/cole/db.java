/*
 * Holds the column names and URIs of two tables, channels and videos, and a content provider that
 * keeps both in one SQLite database. A UriMatcher turns each URI into a code: half the code picks
 * the table, and its parity tells a whole table from one row. query, update and delete narrow the
 * caller's selection to the row id when the URI names a single row. Channel inserts are keyed on
 * link and video inserts on channel and video id. Every write notifies observers of the URI it was
 * given, which is the URI that query cursors register for.
 */
package col.cole;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The video feed's channels and videos, kept in SQLite behind the content provider
 * "col.cole.db".
 */
public final class db {
    public static final String AUTHORITY = "col.cole.db";

    private db() { }

    public static final class ChannelsTable implements BaseColumns {
        public static final String TABLE = "channels";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        public static final String TITLE = "title";
        public static final String LINK = "link";
        public static final String LAST_UPDATE = "last_update";
    }

    public static final class VideosTable implements BaseColumns {
        public static final String TABLE = "videos";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        public static final String CHANNEL_ID = "channel_id";
        public static final String VIDEO_ID = "video_id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String PUBDATE = "pubdate";
        public static final String THUMB = "thumb";
        public static final String LAST_UPDATE = "last_update";
    }

    public static class Provider extends ContentProvider {
        private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        /**
         * Indexed by match code / 2, so this order has to follow the codes registered below: 0 and
         * 1 select channels, 2 and 3 select videos.
         */
        private static final String[] TABLES = {ChannelsTable.TABLE, VideosTable.TABLE};

        static {
            // even codes name a table, odd codes one row of it
            MATCHER.addURI(AUTHORITY, ChannelsTable.TABLE, 0);
            // The # segment matches digits only, which lets args read the id with
            // ContentUris.parseId.
            MATCHER.addURI(AUTHORITY, ChannelsTable.TABLE + "/#", 1);
            MATCHER.addURI(AUTHORITY, VideosTable.TABLE, 2);
            MATCHER.addURI(AUTHORITY, VideosTable.TABLE + "/#", 3);
        }

        /**
         * Created in onCreate, but the database file is only opened on the first
         * getReadableDatabase or getWritableDatabase call.
         */
        private SQLiteOpenHelper helper;

        @Override
        public boolean onCreate() {
            helper = new SQLiteOpenHelper(getContext(), "youtube.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase database) {
                    // link is UNIQUE, which matches the lookup that insert does before adding a
                    // channel.
                    database.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
                    // UNIQUE(channel_id, video_id) is the conflict that insert resolves with
                    // REPLACE, so a video is stored only once per channel.
                    database.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, video_id TEXT, title TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT, UNIQUE(channel_id, video_id))");
                }

                @Override
                public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                }
            };
            return true;
        }

        private static int match(Uri uri) {
            int code = MATCHER.match(uri);
            // UriMatcher gives NO_MATCH, which is -1, for unknown URIs. Throwing here matters: in
            // Java -1 / 2 is 0, so without the check an unknown URI would silently reach the
            // channels table.
            if (code < 0) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            return code;
        }

        /** The selection, narrowed to the row that an id URI names. */
        private static String where(Uri uri, String selection) {
            if (match(uri) % 2 == 0) {
                return selection;
            }
            // For videos/7 with the selection title = ?, this gives (title = ?) AND _id = ?. The
            // parentheses keep an OR in the caller's selection from escaping the id test.
            return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
        }

        /** The selection's arguments, with the id that an id URI names last. */
        private static String[] args(Uri uri, String[] selectionArgs) {
            if (match(uri) % 2 == 0) {
                return selectionArgs;
            }
            // The id goes last so it lines up with the ? that where appends at the end. For
            // example, the args {x} on videos/7 become {x, 7}.
            String[] result = selectionArgs == null ? new String[1] : java.util.Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
            result[result.length - 1] = Long.toString(ContentUris.parseId(uri));
            return result;
        }

        private void notifyChange(Uri uri) {
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(uri, null);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // There is no grouping or having, and TABLES[code / 2] picks the table.
            Cursor cursor = helper.getReadableDatabase().query(TABLES[match(uri) / 2], projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
            // Registering the query URI lets the cursor hear the notifyChange calls that later
            // writes make for that URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }

        /**
         * A channel whose link is there already gives that row's URI; a video replaces the row of
         * its channel and video id.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // 0 for channels and 1 for videos. A row id in the URI plays no part in an insert.
            int table = match(uri) / 2;
            SQLiteDatabase database = helper.getWritableDatabase();
            long id;
            if (table == 0) {
                try (Cursor existing = database.query(ChannelsTable.TABLE, new String[]{BaseColumns._ID}, "link = ?", new String[]{values.getAsString(ChannelsTable.LINK)}, null, null, null)) {
                    // On a hit the method returns early, so nothing is written and no change is
                    // notified.
                    if (existing.moveToFirst()) {
                        return ContentUris.withAppendedId(ChannelsTable.CONTENT_URI, existing.getLong(0));
                    }
                }
                // SQLiteDatabase.insert returns -1 when the row cannot be added, and that id then
                // ends up in the returned URI.
                id = database.insert(ChannelsTable.TABLE, null, values);
            } else {
                // REPLACE deletes the conflicting row and inserts a new one. Because _id is not
                // among the values, a refetched video gets a new _id.
                id = database.insertWithOnConflict(VideosTable.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            Uri result = ContentUris.withAppendedId(table == 0 ? ChannelsTable.CONTENT_URI : VideosTable.CONTENT_URI, id);
            // The URI passed in is notified, not the URI of the new row.
            notifyChange(uri);
            return result;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // For a row URI the id is ANDed into the selection, so at most that one row changes.
            int count = helper.getWritableDatabase().update(TABLES[match(uri) / 2], values, where(uri, selection), args(uri, selectionArgs));
            notifyChange(uri);
            return count;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // A null selection on a table URI deletes every row of that table.
            int count = helper.getWritableDatabase().delete(TABLES[match(uri) / 2], where(uri, selection), args(uri, selectionArgs));
            notifyChange(uri);
            return count;
        }

        @Override
        public String getType(Uri uri) {
            // For example, videos/5 matches code 3, which is odd, and gives
            // vnd.android.cursor.item/vnd.col.cole.videos.
            return "vnd.android.cursor." + (match(uri) % 2 == 0 ? "dir" : "item") + "/vnd.col.cole." + TABLES[match(uri) / 2];
        }
    }
}
