/*
 * Exercises SMSPlugin for incoming messages, reading conversations from the SMS provider, and
 * sending. Incoming SMS and send reports reach Unity as messages sent through UnityPlayer.
 * UnityPlayer.sentMessages is decoded in order to check them. Conversations are read from rows
 * inserted through the host's content resolver and come back as an awaited protobuf payload. Setup
 * must call onInitialize, because the tests depend on what it sets up.
 */
package ecom.connect.plugins;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.net.Uri;
import android.telephony.SmsManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

import ecom.connect.start.UnityHost;
import ecom.connect.unitybridge.UnityBridge;
import ecom.connect.unitybridge.protobuf.NativePluginMessages.IncomingSms;
import ecom.connect.unitybridge.protobuf.NativePluginMessages.MessageWrapper;
import ecom.connect.unitybridge.protobuf.NativePluginMessages.SmsConversation;
import ecom.connect.unitybridge.protobuf.NativePluginMessages.SmsConversations;
import ecom.connect.unitybridge.protobuf.NativePluginMessages.SmsMessage;
import ecom.connect.unitybridge.protobuf.NativePluginMessages.SmsSendResult;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SMSPluginTest {
    private final SMSPlugin sms = new SMSPlugin();

    @Before
    public void setUp() {
        UnityHost.launch();
        sms.onInitialize();
    }

    private List<MessageWrapper> unityMessages() throws Exception {
        List<MessageWrapper> messages = new ArrayList<>();
        for (String[] message : UnityPlayer.sentMessages) {
            messages.add(UnityHost.decode(message));
        }
        return messages;
    }

    /**
     * Sets date and date_sent to the same value. A type of 1 marks a received message and a type
     * of 2 marks a sent one.
     */
    private void insert(String uri, long thread, String address, String body, int type, long date) {
        ContentValues values = new ContentValues();
        values.put("thread_id", thread);
        values.put("address", address);
        values.put("body", body);
        values.put("type", type);
        values.put("date", date);
        values.put("date_sent", date);
        UnityBridge.getContentResolver().insert(Uri.parse(uri), values);
    }

    @Test
    public void anIncomingSmsReachesUnity() throws Exception {
        // The SMS is simulated by the host, and the plug-in forwards it to Unity.
        UnityHost.receiveSms("+4915112345", "Hi there");

        IncomingSms incoming = unityMessages().get(0).getIncomingSms();
        assertEquals("+4915112345", incoming.getAddress());
        assertEquals("Hi there", incoming.getBody());
        assertEquals(1797069600000L, incoming.getDate()); // 2026-12-12 10:00 UTC
    }

    @Test
    public void conversationsHoldTheirMessagesAfterTheStartOldestFirst() throws Exception {
        // Dated 1000, before the start of 1500, so it is dropped.
        insert("content://sms/inbox", 1, "+49 151 1234567", "too old", 1, 1000);
        insert("content://sms/inbox", 1, "+49 151 1234567", "line 1\r\nline 2", 1, 3000);
        insert("content://sms", 1, "+49 151 1234567", "my reply", 2, 2000);
        // Thread 2 has only a sent message with no reply, and it does not appear in the result.
        insert("content://sms", 2, "+4930123456", "only sent, never answered", 2, 2500);
        // The sender is not a phone number, so thread 3 is left out.
        insert("content://sms/inbox", 3, "Vodafone", "your bill", 1, 2600);

        SmsConversations conversations = SmsConversations.parseFrom(
                UnityHost.awaitResult(sms.loadConversations(1500)).getPayload());

        // Only thread 1 remains out of the three threads.
        assertEquals(1, conversations.getConversationsCount());
        SmsConversation conversation = conversations.getConversations(0);
        assertEquals(1, conversation.getThreadId());
        // The partner's number comes back with its spaces removed.
        assertEquals("+491511234567", conversation.getPartnerPhoneNumber());
        assertEquals(2, conversation.getMessagesCount());
        SmsMessage reply = conversation.getMessages(0);
        // Messages run oldest first: the reply at 2000 comes before the received message at 3000.
        assertEquals("my reply", reply.getBody());
        assertEquals(true, reply.getOutgoing());
        assertEquals(2000, reply.getDateSent());
        // CRLF line breaks in the body are turned into LF.
        assertEquals("line 1\nline 2", conversation.getMessages(1).getBody());
        assertEquals(false, conversation.getMessages(1).getOutgoing());
    }

    @Test
    public void aSentSmsIsReportedSentThenDelivered() throws Exception {
        // 200 characters do not fit in one SMS, so the text is sent in parts.
        sms.sendSms("m1", "+4915112345", "x".repeat(200));

        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+4915112345", sent.getDestinationAddress());
        // Two parts, each with its own sent intent and delivery intent.
        assertEquals(2, sent.getParts().size());
        assertEquals(2, sent.getSentIntents().size());
        assertEquals(2, sent.getDeliveryIntents().size());

        UnityHost.reportSentSms();
        List<MessageWrapper> messages = unityMessages();
        // The first report only says sent. The last adds delivered, under the same id.
        assertEquals(SmsSendResult.newBuilder().setId("m1").setSent(true).build(), messages.get(0).getSmsSendResult());
        assertEquals(SmsSendResult.newBuilder().setId("m1").setSent(true).setDelivered(true).build(),
                messages.get(messages.size() - 1).getSmsSendResult());
    }

    @Test
    public void aFailedSmsIsReportedUnsentUnderItsOwnId() throws Exception {
        sms.sendSms("m1", "+4915112345", "first");
        sms.sendSms("m2", "+4915112345", "second");

        // The first sent intent of the most recent send, which belongs to m2.
        PendingIntent sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0);
        // Firing it with an error code is reported as not sent.
        sent.send(SmsManager.RESULT_ERROR_RADIO_OFF);
        // The result arrives through a broadcast, which is only handled once the main looper runs.
        UnityHost.idleMainLooper();
        // The report carries m2's id, not m1's, so each send keeps its own id.
        assertEquals(SmsSendResult.newBuilder().setId("m2").setSent(false).build(), unityMessages().get(0).getSmsSendResult());
    }
}
