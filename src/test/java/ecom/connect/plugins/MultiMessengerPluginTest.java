/*
 * Runs MultiMessengerPlugin against a local MessengerService that is started from the DATA JSON
 * and stopped after each test. All calls go through the FACEBOOK network name with serialized
 * protobuf parameters. Each call returns a call id whose AsyncResult is awaited through UnityHost.
 * Most tests log in as Ada (user 100) first, because the later calls act on behalf of the
 * logged-in user. Failures arrive as exception text on the result instead of being thrown.
 */
package ecom.connect.plugins;

import com.google.protobuf.ByteString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import ecom.connect.multimessenger.protobuf.MultiMessenger.Conversation;
import ecom.connect.multimessenger.protobuf.MultiMessenger.GetConversationsParams;
import ecom.connect.multimessenger.protobuf.MultiMessenger.GetConversationsResult;
import ecom.connect.multimessenger.protobuf.MultiMessenger.GetMessagesParams;
import ecom.connect.multimessenger.protobuf.MultiMessenger.GetMessagesResult;
import ecom.connect.multimessenger.protobuf.MultiMessenger.GetUsersParams;
import ecom.connect.multimessenger.protobuf.MultiMessenger.GetUsersResult;
import ecom.connect.multimessenger.protobuf.MultiMessenger.LoginParams;
import ecom.connect.multimessenger.protobuf.MultiMessenger.MarkAllAsReadParams;
import ecom.connect.multimessenger.protobuf.MultiMessenger.Message;
import ecom.connect.multimessenger.protobuf.MultiMessenger.SendMessageParams;
import ecom.connect.start.UnityHost;
import ecom.connect.unitybridge.protobuf.NativePluginMessages.AsyncResult;
import host.MessengerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MultiMessengerPluginTest {
    /**
     * Times are in milliseconds; the plug-in reports them in seconds. The thread between Ada and
     * Bob has no id and is reached as conversation 200. The group thread is 900. Cy needs
     * approval, so Cy's login must fail.
     */
    private static final String DATA = "{users: ["
            + "{id: '100', name: 'Ada', email: 'ada@example.org', password: 'secret'},"
            + "{id: '101', name: 'Cy', email: 'cy@example.org', password: 'pw', needsApproval: true},"
            + "{id: '200', name: 'Bob'}],"
            + "threads: [{participants: ['100', '200'], messages: ["
            + "  {sender: '200', time: 1000000, text: 'one'},"
            + "  {sender: '100', time: 2000000, text: 'two'},"
            + "  {sender: '200', time: 3000000, sticker: 'https://example.org/wave.png'},"
            + "  {sender: '200', time: 4000000, text: 'media', attachments: ["
            + "    {type: 'MessageImage', uri: 'https://example.org/a.jpg'},"
            + "    {type: 'MessageVideo', uri: 'https://example.org/b.mp4'},"
            + "    {type: 'MessageAnimatedImage', uri: 'https://example.org/c.gif'}]}]},"
            + " {id: '900', participants: ['100', '200', '101'], messages: [{sender: '101', time: 500000, text: 'group'}]}]}";

    private MessengerService service;
    private final MultiMessengerPlugin plugin = new MultiMessengerPlugin();

    @Before
    public void setUp() throws Exception {
        UnityHost.launch();
        // A fresh service per test, so messages sent or marked read in one test never reach
        // another.
        service = MessengerService.start(new JSONObject(DATA));
        plugin.onInitialize();
    }

    @After
    public void tearDown() {
        service.stop();
        // Clears the facebook.address system property so that no address carries over into the
        // next test.
        System.clearProperty("facebook.address");
    }

    private AsyncResult login(String email, String password) throws Exception {
        return UnityHost.awaitResult(plugin.login("FACEBOOK",
                LoginParams.newBuilder().setUserName(email).setPassword(password).build().toByteArray()));
    }

    private ByteString ok(long callId) throws Exception {
        // Asserts an empty exception first, so a failed call stops the test here rather than at a
        // later parse.
        AsyncResult result = UnityHost.awaitResult(callId);
        assertEquals("", result.getException());
        return result.getPayload();
    }

    private GetMessagesResult messages(GetMessagesParams.Builder params) throws Exception {
        // Always asks about conversation 200, the Ada–Bob thread.
        return GetMessagesResult.parseFrom(ok(plugin.getMessages("FACEBOOK", params.setConversationId("200").build().toByteArray())));
    }

    @Test
    public void loginThenUsers() throws Exception {
        assertEquals("", login("ada@example.org", "secret").getException());

        GetUsersResult users = GetUsersResult.parseFrom(ok(plugin.getUsers("FACEBOOK", GetUsersParams.getDefaultInstance().toByteArray())));
        // Two of the three users come back. The check only requires Bob to be among them.
        assertEquals(2, users.getUserCount());
        assertTrue(users.getUserList().stream().anyMatch(u -> u.getUserId().equals("200") && u.getUserName().equals("Bob")));
    }

    @Test
    public void conversationsCoverLimitPlusOffsetNewestFirst() throws Exception {
        login("ada@example.org", "secret");

        GetConversationsResult result = GetConversationsResult.parseFrom(ok(plugin.getConversations("FACEBOOK",
                GetConversationsParams.newBuilder().setLimit(1).setOffset(1).build().toByteArray())));

        // With limit 1 and offset 1, two conversations come back, as many as limit plus offset.
        assertEquals(2, result.getConversationCount());
        Conversation direct = result.getConversation(0);
        // The Ada–Bob thread comes first, because its newest message (4,000,000 ms) is later than
        // the group's (500,000 ms).
        assertEquals("200", direct.getConversationId());
        assertEquals(4, direct.getMessageCount());
        // Three unread: the three messages Bob sent. Ada's own message does not count.
        assertEquals(3, direct.getUnreadCount());
        assertEquals(Arrays.asList("100", "200"), direct.getUserIdsList());
        assertEquals("900", result.getConversation(1).getConversationId());
    }

    @Test
    public void messagesComeWithStickersAndAttachmentsAndStopAtTheGivenTime() throws Exception {
        login("ada@example.org", "secret");

        GetMessagesResult last = messages(GetMessagesParams.newBuilder().setLimit(2));
        // The two newest messages, oldest first: the sticker at 3000 s, then the media message at
        // 4000 s.
        assertEquals(2, last.getMessageCount());
        // A sticker is reported as an image attachment source.
        assertEquals(Arrays.asList("https://example.org/wave.png"), last.getMessage(0).getImageAttachmentSrcList());
        Message media = last.getMessage(1);
        assertEquals("media", media.getBody());
        // 4,000,000 ms in DATA is reported as 4000 seconds.
        assertEquals(4000, media.getUnixTimestamp());
        assertTrue(media.getIsUnread());
        // Image, video and animated-image attachments are all listed as image attachment sources,
        // in their original order.
        assertEquals(Arrays.asList("https://example.org/a.jpg", "https://example.org/b.mp4", "https://example.org/c.gif"),
                media.getImageAttachmentSrcList());

        // Until 2500 s keeps the messages at 1000 s and 2000 s. The limit of 5 does not add any
        // more.
        GetMessagesResult before = messages(GetMessagesParams.newBuilder().setLimit(5).setUntilUnixTimestamp(2500));
        assertEquals(2, before.getMessageCount());
        assertEquals("one", before.getMessage(0).getBody());
        assertEquals("200", before.getMessage(0).getSenderId());
        // The second message is Ada's own, so it is not unread.
        assertFalse(before.getMessage(1).getIsUnread());
    }

    @Test
    public void sentMessagesArriveWithTheirUploadedAttachments() throws Exception {
        login("ada@example.org", "secret");
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});

        ok(plugin.sendMessage("FACEBOOK", SendMessageParams.newBuilder().setConversationId("200").setBody("plain").build().toByteArray()));
        // The attachment is given inline as a data URI.
        ok(plugin.sendMessage("FACEBOOK", SendMessageParams.newBuilder().setConversationId("200").setBody("data")
                .setAttachmentUri("data:image/png;base64,iVBORw0KGgo=").build().toByteArray()));
        // The attachment is given as a local file URI.
        ok(plugin.sendMessage("FACEBOOK", SendMessageParams.newBuilder().setConversationId("200").setBody("file")
                .setAttachmentUri(photo.toURI().toString()).build().toByteArray()));

        // The three newest messages are the three just sent, in the order they were sent.
        GetMessagesResult sent = messages(GetMessagesParams.newBuilder().setLimit(3));
        assertEquals(Arrays.asList("plain", "data", "file"), Arrays.asList(sent.getMessage(0).getBody(),
                sent.getMessage(1).getBody(), sent.getMessage(2).getBody()));
        assertEquals("100", sent.getMessage(0).getSenderId());
        // A message sent without an attachment URI has no attachment source.
        assertEquals(0, sent.getMessage(0).getImageAttachmentSrcCount());
        try (InputStream uploaded = new URL(sent.getMessage(1).getImageAttachmentSrc(0)).openStream()) {
            // The uploaded attachment is served with exactly the decoded bytes of the data URI.
            assertEquals(ByteString.copyFrom(android.util.Base64.decode("iVBORw0KGgo=", 0)), ByteString.readFrom(uploaded));
        }
        try (InputStream uploaded = new URL(sent.getMessage(2).getImageAttachmentSrc(0)).openStream()) {
            assertEquals(ByteString.copyFrom(new byte[] {1, 2, 3}), ByteString.readFrom(uploaded));
        }
    }

    @Test
    public void markingAllAsReadLeavesNothingUnread() throws Exception {
        login("ada@example.org", "secret");
        ok(plugin.markAllAsRead("FACEBOOK", MarkAllAsReadParams.newBuilder().setConversationId("200").build().toByteArray()));

        GetConversationsResult result = GetConversationsResult.parseFrom(ok(plugin.getConversations("FACEBOOK",
                GetConversationsParams.newBuilder().setLimit(5).build().toByteArray())));
        assertEquals(0, result.getConversation(0).getUnreadCount());
        // Marking all as read only affects conversation 200. The group thread keeps its one unread
        // message, from Cy.
        assertEquals(1, result.getConversation(1).getUnreadCount());
        assertFalse(messages(GetMessagesParams.newBuilder().setLimit(1)).getMessage(0).getIsUnread());
    }

    @Test
    public void failuresReachUnityAsExceptions() throws Exception {
        // A wrong password arrives as an Exception with the message Login Error.
        assertEquals("java.lang.Exception: Login Error", login("ada@example.org", "wrong").getException());
        // Cy's account needs approval, so the login fails even with the right password.
        assertEquals("java.lang.Exception: Account Approval turned on", login("cy@example.org", "pw").getException());
        AsyncResult unknownNetwork = UnityHost.awaitResult(plugin.getUsers("TWITTER", GetUsersParams.getDefaultInstance().toByteArray()));
        // An unknown network name makes the call fail with a NullPointerException, reported as
        // text like any other failure.
        assertTrue(unknownNetwork.getException().startsWith("java.lang.NullPointerException"));
    }
}
