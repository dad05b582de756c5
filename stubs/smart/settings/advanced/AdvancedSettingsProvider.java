package smart.settings.advanced;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the board's advanced-settings provider (another app on the board, not part of this
 * project) at content://smart.settings.advanced.AdvancedSettingsProvider. It keeps key to value
 * text: the key is the last path segment; a query gives one row with a "value" column when the key
 * is stored (no row otherwise), an update stores the ContentValues entry named by the key.
 */
public class AdvancedSettingsProvider extends ContentProvider {

    private static final String COLUMN_VALUE = "value";

    private final Map<String, String> mValues = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {COLUMN_VALUE});
        String key = uri.getLastPathSegment();
        if (mValues.containsKey(key)) {
            cursor.addRow(new Object[] {mValues.get(key)});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String key = uri.getLastPathSegment();
        if (key == null || !values.containsKey(key)) {
            return 0;
        }
        // Integers are kept as their text, as the readers parse text.
        mValues.put(key, values.getAsString(key));
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Settings are written with update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mValues.remove(uri.getLastPathSegment()) != null ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
