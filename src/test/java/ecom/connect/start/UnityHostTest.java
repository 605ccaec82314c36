/*
 * Runs UnityHost.run on an in-memory script and checks the transcript it prints: the started
 * activity's class name comes first, then each call is echoed after "> " and followed by its "=
 * value" line.
 */
package ecom.connect.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UnityHostTest {
    @Test
    public void theStartRunsTheCallsOfItsFile() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The script mixes a comment line, a plug-in call, an insert into the media database, a
        // BetterCursor made with "new" and then called, and a read-back of the preference. The
        // selection keeps the inserted row because 900 > 600.
        new UnityHost().run(Arrays.asList(
                "# preferences",
                "AndroidPreferencesPlugin writeValue greeting \"hello from Unity\"",
                "insert content://media/external/images/media _data=/data/trip/b.png date_modified=900",
                "ecom.connect.unitybridge.BetterCursor new content://media/external/images/media _id,date_modified \"date_modified > 600\"",
                "ecom.connect.unitybridge.BetterCursor next",
                "ecom.connect.unitybridge.BetterCursor getLong date_modified",
                "AndroidPreferencesPlugin readValue greeting"), new PrintStream(printed, true));

        String text = printed.toString();
        assertTrue(text, text.startsWith("Started ecom.connect.unitybridge.ConnectUnityPlayerActivity"));
        // The value read by getLong comes from the row the insert line added.
        assertTrue(text, text.contains("getLong date_modified\n= 900\n"));
        // The preference written earlier is still there, because the host keeps one plug-in
        // instance per class name.
        assertTrue(text, text.contains("> AndroidPreferencesPlugin readValue greeting\n= hello from Unity\n"));
    }
}
