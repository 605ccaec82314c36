/*
 * Covers the background runner that Unity uses: a call submitted to AsyncTaskRunner or through
 * asyncNoReturn returns an id straight away. Later one AsyncResult comes back through the Unity
 * message channel. The result carries that id, the serialized payload, the elapsed milliseconds
 * and any exception text. UnityHost.awaitResult blocks until the result for a given id has been
 * sent. UnityHost.launch must come first in each test.
 */
package ecom.connect;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ecom.connect.start.UnityHost;
import ecom.connect.unitybridge.protobuf.NativePluginMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskRunnerTest {
    @Test
    public void aResultCarriesItsIdPayloadAndElapsedTime() throws Exception {
        UnityHost.launch();
        NativePluginMessages.LogMessage payload = NativePluginMessages.LogMessage.newBuilder().setMessage("done").build();
        long id = AsyncTaskRunner.INSTANCE.run(() -> {
            try {
                // The 30 ms sleep is what lets the elapsed-time check require at least 30.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return payload;
        });

        NativePluginMessages.AsyncResult result = UnityHost.awaitResult(id);
        assertEquals(id, result.getCallId());
        // The payload arrives as serialized bytes and must be parsed back into the message type it
        // was built from.
        assertEquals(payload, NativePluginMessages.LogMessage.parseFrom(result.getPayload()));
        assertTrue(result.getElapsedMs() >= 30);
        // An empty exception string marks a call that returned normally.
        assertEquals("", result.getException());
    }

    @Test
    public void aThrowingCallReportsTheException() throws Exception {
        UnityHost.launch();
        long id = AsyncTaskRunnerKtKt.asyncNoReturn(() -> {
            throw new IllegalStateException("no recording");
        });

        NativePluginMessages.AsyncResult result = UnityHost.awaitResult(id);
        // The exception is reported as its toString form, class name then colon and message.
        assertEquals("java.lang.IllegalStateException: no recording", result.getException());
        // A call that throws sends an empty payload.
        assertTrue(result.getPayload().isEmpty());
    }

    @Test
    public void aCancelledCallNeverRuns() throws Exception {
        UnityHost.launch();
        CountDownLatch release = new CountDownLatch(1);
        // This call blocks the runner until released, so the next call is still waiting when it is
        // cancelled.
        long blocking = AsyncTaskRunnerKtKt.asyncNoReturn(() -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return null;
        });
        AtomicBoolean ran = new AtomicBoolean();
        long cancelled = AsyncTaskRunnerKtKt.asyncNoReturn(() -> {
            ran.set(true);
            return null;
        });
        AsyncTaskRunner.INSTANCE.cancel(cancelled);
        release.countDown();
        // Submitted last. Waiting for this call is how the test knows the cancelled call has had
        // its turn; the test relies on calls finishing in submission order.
        long after = AsyncTaskRunnerKtKt.asyncNoReturn(() -> null);

        UnityHost.awaitResult(after);
        assertNotEquals(blocking, cancelled);
        assertFalse(ran.get());
        // No result was sent to Unity under the cancelled id.
        for (String[] message : UnityPlayer.sentMessages) {
            NativePluginMessages.MessageWrapper wrapper = UnityHost.decode(message);
            assertNotEquals(cancelled, wrapper.getAsyncResult().getCallId());
        }
    }
}
