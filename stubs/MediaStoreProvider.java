/*
 * Stand-in for the device's MediaStore images table (authority "media"), which Robolectric doesn't
 * serve. Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 * insert keeps a row (such as its _data path) and returns the Uri with the new _id; query answers
 * the requested columns of the row named by the Uri's last segment or by the selection "_id=?".
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private final Map<String, ContentValues> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = rows.size() + 1;
        ContentValues row = new ContentValues(values);
        row.put("_id", id);
        rows.put(String.valueOf(id), row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This stub ignores any selection other than "_id=?" and ignores sortOrder, unlike
        // MediaStore, which applies them as SQL.
        String id = "_id=?".equals(selection) ? selectionArgs[0] : uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(projection);
        ContentValues row = rows.get(id);
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * This stub changes nothing and returns 0, unlike MediaStore, which deletes the matching rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
