/*
 * Wraps a ContentResolver query made through UnityBridge's current Activity and reads columns by
 * name. Each constructor runs the query at once, passing null for every argument it omits. Callers
 * step through rows with next, which closes the cursor when the rows run out, and read values with
 * the getters.
 */
package ecom.connect.unitybridge;

import android.database.Cursor;

import java.util.Arrays;

public class BetterCursor
{
    /**
     * Like any Android cursor it starts before the first row, so next must be called before the
     * first value is read.
     */
    Cursor cursor;

    public BetterCursor(android.net.Uri contentUri) {
        cursor = UnityBridge.getActivity().getContentResolver().query(contentUri, null, null, null, null);
    }

    public BetterCursor(android.net.Uri contentUri, String[] requestedColumns) {
        cursor = UnityBridge.getActivity().getContentResolver().query(contentUri, requestedColumns, null, null, null);
    }

    public BetterCursor(android.net.Uri contentUri, String[] requestedColumns, String whereClause) {
        cursor = UnityBridge.getActivity().getContentResolver().query(contentUri, requestedColumns, whereClause, null, null);
    }

    public BetterCursor(android.net.Uri contentUri, String[] requestedColumns, String whereClause, String[] whereArgs) {
        cursor = UnityBridge.getActivity().getContentResolver().query(contentUri, requestedColumns, whereClause, whereArgs, null);
    }

    public BetterCursor(android.net.Uri contentUri, String[] requestedColumns, String whereClause, String[] whereArgs, String sortOrder) {
        cursor = UnityBridge.getActivity().getContentResolver().query(contentUri, requestedColumns, whereClause, whereArgs, sortOrder);
    }

    /**
     * Unlike the five-argument form, the fourth argument here is the sort order, and no where
     * arguments are bound.
     */
    public BetterCursor(android.net.Uri contentUri, String[] requestedColumns, String whereClause, String sortOrder) {
        cursor = UnityBridge.getActivity().getContentResolver().query(contentUri, requestedColumns, whereClause, null, sortOrder);
    }

    /**
     * The single String argument is a sort order, not a selection.
     */
    public BetterCursor(android.net.Uri contentUri, String sortOrder) {
        cursor = UnityBridge.getActivity().getContentResolver().query(contentUri, null, null, null, sortOrder);
    }

    public int getCount() {
        return cursor.getCount();
    }

    /**
     * Returns true while a row is available. On the first false the cursor is closed, so a
     * BetterCursor can be iterated only once, and no getter may follow.
     */
    public boolean next() {
        if (cursor.moveToNext()) {
            return true;
        } else {
            close();
            return false;
        }
    }

    public void close() {
        cursor.close();
    }

    public String getString(String columnName) {
        // getColumnIndex returns -1 for a name absent from the projection, so column names must
        // match the requested columns.
        int columnIndex = cursor.getColumnIndex(columnName);
        String val = cursor.getString(columnIndex);
        return val;
    }

    public int getInt(String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return cursor.getInt(columnIndex);
    }

    public long getLong(String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return cursor.getLong(columnIndex);
    }

    /**
     * Any nonzero integer, such as 1 or -1, reads as true.
     */
    public boolean getBoolean(String columnName) {
        return getInt(columnName) != 0;
    }

    public void dumpInfo() {
        UnityBridge.log("Columns: " + Arrays.toString(cursor.getColumnNames()));
    }
}
