/*
 * Puts three SMS rows into the phone databases that UnityHost.launch installs, then reads them
 * through BetterCursor using a selection, its arguments and a sort order. It checks the typed
 * getters by column name, the closing of the cursor after the last row, and the column list that
 * dumpInfo logs to Unity.
 */
package ecom.connect.unitybridge;

import android.content.ContentValues;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ecom.connect.start.UnityHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BetterCursorTest {
    @Test
    public void readsSelectedRowsByColumnNameAndClosesAtTheEnd() throws Exception {
        UnityHost.launch();
        Uri sms = Uri.parse("content://sms");
        // The rows get dates 1000, 2000 and 3000, and read values i % 2, which are 1, 0 and 1.
        for (int i = 1; i <= 3; i++) {
            ContentValues values = new ContentValues();
            values.put("thread_id", 7);
            values.put("body", "message " + i);
            values.put("date", 1000L * i);
            values.put("read", i % 2);
            UnityBridge.getContentResolver().insert(sms, values);
        }

        // "date > ?" with 1000 drops the first row, and "date desc" puts the 3000 row first.
        BetterCursor cursor = new BetterCursor(sms, new String[] {"body", "date", "read", "thread_id"},
                "date > ?", new String[] {"1000"}, "date desc");
        cursor.dumpInfo();
        assertEquals(2, cursor.getCount());
        assertTrue(cursor.next());
        assertEquals("message 3", cursor.getString("body"));
        assertEquals(3000L, cursor.getLong("date"));
        assertEquals(7, cursor.getInt("thread_id"));
        // Row 3 has read 1, so getBoolean gives true; row 2 has read 0, so the next check gives
        // false.
        assertTrue(cursor.getBoolean("read"));
        assertTrue(cursor.next());
        assertFalse(cursor.getBoolean("read"));
        assertFalse(cursor.next());
        // Once next returns false past the last row, the underlying cursor is already closed.
        assertTrue(cursor.cursor.isClosed());
        // dumpInfo's log line is the first message sent to Unity after launch.
        assertEquals("Columns: [body, date, read, thread_id]",
                UnityHost.decode(UnityPlayer.sentMessages.get(0)).getLogMessage().getMessage());
    }
}
