// Stand-in for the phone's MediaStore provider, which Robolectric has not: see README.
package standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The "media" authority for images and video: rows in an in-memory database, files under the
 * phone's external storage at RELATIVE_PATH/DISPLAY_NAME; rows marked IS_PENDING stay out of
 * queries until cleared. Selections and their arguments go to SQLite as the caller wrote them.
 * The thumbnails tables, which Glide asks first for small sizes, hold no rows, as on a phone that
 * has made no thumbnails. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] TABLES = {"images", "video"};
    private static final String[] DEFAULT_DIRS = {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int THUMBNAILS = 4;

    static {
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + TABLES[i] + "/media", i * 2);
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + TABLES[i] + "/media/#", i * 2 + 1);
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + TABLES[i] + "/thumbnails", THUMBNAILS);
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database is in memory, so its rows last only as long as this provider object, unlike
        // Android's MediaStore, whose rows stay on the device.
        db = SQLiteDatabase.create(null);
        for (String table : TABLES) {
            // Each table has only these columns, fewer than Android's MediaStore, which also
            // stores, for one, the MIME type of each item.
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " _size INTEGER DEFAULT 0, date_added INTEGER, _display_name TEXT, relative_path TEXT,"
                    + " is_pending INTEGER DEFAULT 0)");
        }
        return true;
    }

    private int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /**
     * Narrows the caller's selection to the row of an item URI; args gives the id as its first
     * argument.
     */
    private String where(Uri uri, String selection) {
        if (match(uri) % 2 == 0) {
            return selection;
        }
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private String[] args(Uri uri, String[] selectionArgs) {
        if (match(uri) % 2 == 0) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[count + 1];
        all[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, all, 1, count);
        }
        return all;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int kind = match(uri) / 2;
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            String relative = row.containsKey(MediaStore.MediaColumns.RELATIVE_PATH)
                    ? row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) : DEFAULT_DIRS[kind];
            row.put(MediaStore.MediaColumns.RELATIVE_PATH, relative);
            File file = new File(new File(Environment.getExternalStorageDirectory(), relative),
                    row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            file.getParentFile().mkdirs();
            row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        } else if (!row.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(row.getAsString(MediaStore.MediaColumns.DATA)).getName());
        }
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        long id = db.insert(TABLES[kind], null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (match(uri) == THUMBNAILS) {
            return new MatrixCursor(projection);
        }
        String table = TABLES[match(uri) / 2];
        // Files written through openFile get their size when they are next read.
        try (Cursor files = db.query(table, new String[]{"_id", "_data"}, null, null, null, null, null)) {
            while (files.moveToNext()) {
                db.execSQL("UPDATE " + table + " SET _size = ? WHERE _id = ?",
                        new Object[]{new File(files.getString(1)).length(), files.getLong(0)});
            }
        }
        // As on the phone, entries still being written stay hidden.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        builder.appendWhere("is_pending = 0");
        return builder.query(db, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLES[match(uri) / 2], values, where(uri, selection), args(uri, selectionArgs));
    }

    /**
     * Deletes the rows and their files.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = TABLES[match(uri) / 2];
        try (Cursor files = db.query(table, new String[]{"_data"}, where(uri, selection), args(uri, selectionArgs), null, null, null)) {
            while (files.moveToNext()) {
                new File(files.getString(0)).delete();
            }
        }
        return db.delete(table, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = db.query(TABLES[match(uri) / 2], new String[]{"_data"}, where(uri, null), args(uri, null), null, null, null)) {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(row.getString(0));
            if (mode.contains("w") && !file.exists()) {
                file.createNewFile();
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Gives a fixed type by table for collection and item URIs alike, whereas Android's
        // MediaStore gives a directory type for a collection and the stored MIME type of the row
        // for an item.
        return match(uri) / 2 == 0 ? "image/jpeg" : "video/mp4";
    }
}
