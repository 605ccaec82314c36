// Stand-in for the phone's system content providers (media, contacts, SMS), which Robolectric
// does not have: one small SQLite-backed ContentProvider holding the rows a run inserts, registered
// by the start and the tests for the authorities media, com.android.contacts and sms.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class PhoneDatabasesProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT,"
                + " bucket_display_name TEXT, mime_type TEXT, date_modified INTEGER)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_file TEXT, data15 BLOB)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT,"
                + " type INTEGER, date INTEGER, date_sent INTEGER, read INTEGER DEFAULT 0)");
        return true;
    }

    /** The table a URI names; for a URI ending in a number, that row's id is added to where. */
    private String table(Uri uri, StringBuilder where) {
        List<String> path = uri.getPathSegments();
        String last = path.isEmpty() ? "" : path.get(path.size() - 1);
        switch (uri.getAuthority() + "/" + (path.isEmpty() ? "" : path.get(0))) {
            // Every media/external path, images, video or audio, maps to the images table, unlike
            // MediaStore, which keeps them apart.
            case "media/external":
                if (last.matches("\\d+")) {
                    where.append("_id = ").append(Long.parseLong(last));
                }
                return "images";
            case "com.android.contacts/contacts":
                if (path.size() > 1) {
                    where.append("_id = ").append(Long.parseLong(path.get(1)));
                }
                return "contacts";
            // Data rows are phone numbers only, unlike ContactsContract, whose data table holds
            // every kind, told apart by mimetype.
            case "com.android.contacts/data":
                return "phones";
            case "sms/inbox":
                where.append("type = 1");
                return "sms";
            case "sms/conversations":
                return "sms";
            // Other sms boxes, such as sent, get no type filter here.
            default:
                if (uri.getAuthority().equals("sms")) {
                    return "sms";
                }
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        StringBuilder where = new StringBuilder();
        builder.setTables(table(uri, where));
        if (where.length() > 0) {
            builder.appendWhere(where);
        }
        String groupBy = uri.getPath().equals("/conversations") ? "thread_id" : null;
        return builder.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        StringBuilder where = new StringBuilder();
        String table = table(uri, where);
        if (uri.getPath().equals("/inbox")) {
            values.put("type", 1);
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, "_id", values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // An id ending the URI is dropped here and in delete, so only selection limits rows,
        // unlike the system providers.
        return db.update(table(uri, new StringBuilder()), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri, new StringBuilder()), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        StringBuilder where = new StringBuilder();
        return "images".equals(table(uri, where)) && where.length() > 0 ? column(uri, "mime_type") : null;
    }

    /** An image row's file (_data), or a contact's photo (its display_photo). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getAuthority().equals("media") ? column(uri, "_data") : column(uri, "photo_file");
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The mode is ignored: files always open read-only.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private String column(Uri uri, String column) {
        try (Cursor cursor = query(uri, new String[] {column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
