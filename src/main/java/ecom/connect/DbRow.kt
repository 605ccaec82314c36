/*
 * Reads typed values by column name from whichever row the shared cursor is on, and it never moves
 * or closes the cursor.
 */
package ecom.connect

import android.database.Cursor

class DbRow(private val cursor: Cursor) {
    fun readString(col: String): String? = cursor.getString(ind(col))
    fun readInt(col: String): Int = cursor.getInt(ind(col))
    fun readLong(col: String): Long = cursor.getLong(ind(col))
    fun readBool(col: String): Boolean = readInt(col) != 0

    fun queryCount(): Int = cursor.count

    private fun ind(col: String): Int = cursor.getColumnIndex(col)
}
