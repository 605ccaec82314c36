/*
 * Wraps ContentResolver queries so that a handler runs with a DbRow on each row in turn. Each
 * helper moves to the first row, advances after each handler call and closes the cursor.
 */
package ecom.connect

import android.net.Uri

import ecom.connect.unitybridge.UnityBridge

fun query(
    contentUri: Uri,
    columns: Array<String>,
    whereClause: String? = null,
    whereArgs: Array<String>? = null,
    sortClause: String? = null,
    rowHandler: DbRow.() -> Unit
) {
    (UnityBridge.getContentResolver().query(contentUri, columns, whereClause, whereArgs, sortClause)).let {
        it.moveToFirst()
        val count = it.count
        // Looping count times means an empty result runs the handler zero times.
        repeat(count) { _ ->
            DbRow(it).run { rowHandler() }
            it.moveToNext()
        }
        it.close()
    }
}

private inline fun <reified T> queryToArray(
    contentUri: Uri,
    columns: Array<String>,
    whereClause: String? = null,
    whereArgs: Array<String>? = null,
    sortClause: String? = null,
    rowHandler: DbRow.() -> T
): Array<T> {
    val c = UnityBridge.getContentResolver().query(contentUri, columns, whereClause, whereArgs, sortClause)
    c.moveToFirst()
    // Array fills its indices in order, so moving to the next row after each element keeps row and
    // index aligned.
    return Array(c.count) {
        DbRow(c).let {
            val r = it.run { rowHandler() }
            c.moveToNext()
            r
        }
    }.also { c.close() }
}

fun <T: Any?> queryFirst(
    contentUri: Uri,
    columns: Array<String>,
    whereClause: String? = null,
    whereArgs: Array<String>? = null,
    sortClause: String? = null,
    rowHandler: DbRow.() -> T
): T? =
    UnityBridge.getContentResolver().query(contentUri, columns, whereClause, whereArgs, sortClause).let {
        // Returns null when there are no rows, which a nullable T cannot tell apart from a handler
        // that returns null.
        var r: T? = null
        if (it.moveToFirst()) {
            r = DbRow(it).run { rowHandler() }
        }
        it.close()
        r
    }

/**
 * Renamed on the JVM because this extension and the top-level query would otherwise compile to the
 * same static signature.
 */
@JvmName("queryUri")
fun Uri.query(
    columns: Array<String>,
    selection: String? = null,
    arg: Array<String>? = null,
    orderBy: String? = null,
    rowHandler: DbRow.() -> Unit
) = query(this, columns, selection, arg, orderBy, rowHandler)

@JvmName("queryFirstUri")
fun <T: Any?> Uri.queryFirst(
    columns: Array<String>,
    selection: String? = null,
    arg: Array<String>? = null,
    orderBy: String? = null,
    rowHandler: DbRow.() -> T
): T? = queryFirst(this, columns, selection, arg, orderBy, rowHandler)
