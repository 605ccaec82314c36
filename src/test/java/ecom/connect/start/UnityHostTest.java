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
        new UnityHost().run(Arrays.asList(
                "# preferences",
                "AndroidPreferencesPlugin writeValue greeting \"hello from Unity\"",
                "AndroidPreferencesPlugin readValue greeting"), new PrintStream(printed, true));

        String text = printed.toString();
        assertTrue(text, text.startsWith("Started ecom.connect.unitybridge.ConnectUnityPlayerActivity"));
        assertTrue(text, text.contains("> AndroidPreferencesPlugin readValue greeting\n= hello from Unity\n"));
    }
}
