/*
 * Checks how UnityBridge reaches Unity. Launching puts ConnectUnityPlayer as the first child of
 * the content view and registers the activity with both UnityBridge and UnityPlayer. send,
 * sendFrontend and log each record one message with UnityPlayer, in call order. Once a test-app
 * activity and TextView are set, the same calls write lines to that view instead, and nothing
 * reaches UnityPlayer.
 */
package ecom.connect.unitybridge;

import android.app.Activity;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ecom.connect.start.UnityHost;
import ecom.connect.unitybridge.protobuf.NativePluginMessages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    @After
    public void tearDown() {
        // The test-app activity is static bridge state, so it is cleared after each test to keep
        // the redirect out of the next one.
        UnityBridge.setTestAppActivity(null, null);
    }

    @Test
    public void activityStartsWithConnectUnityPlayer() {
        Activity activity = UnityHost.launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ConnectUnityPlayer);
        assertSame(activity, UnityBridge.getActivity());
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void messagesReachUnityBase64Encoded() throws Exception {
        UnityHost.launch();
        UnityBridge.send(NativePluginMessages.MessageWrapper.newBuilder()
                .setKeyboardShortcut(NativePluginMessages.KeyboardShortcut.newBuilder().setShortcut("camera")));
        UnityBridge.sendFrontend("OnMobileKeyboardSubmit", "hi");
        UnityBridge.log("a log line");

        // send wraps the protobuf as Base64 text addressed to Providers.ReceiveMessage.
        String[] sent = UnityPlayer.sentMessages.get(0);
        assertEquals("Providers", sent[0]);
        assertEquals("ReceiveMessage", sent[1]);
        assertEquals("camera", NativePluginMessages.MessageWrapper.parseFrom(Base64.decode(sent[2], Base64.DEFAULT))
                .getKeyboardShortcut().getShortcut());
        // sendFrontend passes its method and argument as plain strings to FrontendAndroidPlugins.
        assertArrayEquals(new String[] {"FrontendAndroidPlugins", "OnMobileKeyboardSubmit", "hi"},
                UnityPlayer.sentMessages.get(1));
        // log travels as a MessageWrapper carrying a LogMessage.
        assertEquals("a log line", UnityHost.decode(UnityPlayer.sentMessages.get(2)).getLogMessage().getMessage());
    }

    @Test
    public void aTestAppActivityTakesTheMessagesInItsTextView() {
        Activity host = UnityHost.launch();
        // A bare, unlaunched Activity is enough here, because the bridge only has to hand it back.
        Activity testApp = new Activity();
        TextView log = new TextView(host);
        UnityBridge.setTestAppActivity(testApp, log);

        UnityBridge.sendFrontend("OnMobileKeyboardOpen", "text");
        UnityBridge.log("logged");
        UnityBridge.send(NativePluginMessages.MessageWrapper.newBuilder());

        // Nothing was recorded by UnityPlayer, so all three calls went to the view.
        assertEquals(0, UnityPlayer.sentMessages.size());
        assertSame(testApp, UnityBridge.getActivity());
        String[] lines = log.getText().toString().split("\n");
        // Each call adds one line: frontend calls as "[SendingFrontend] Method(argument)", log
        // text as is, and protobuf sends prefixed with "[Sending] ".
        assertEquals("[SendingFrontend] OnMobileKeyboardOpen(text)", lines[0]);
        assertEquals("logged", lines[1]);
        assertTrue(lines[2].startsWith("[Sending] "));
    }
}
