/*
 * Declares the calls a messenger backend must serve (login, conversations, messages, users,
 * sending and marking read), each taking a protobuf params message and returning its matching
 * result message.
 */
package ecom.connect.multimessenger

import cz.msebera.android.httpclient.client.ClientProtocolException
import ecom.connect.multimessenger.protobuf.MultiMessenger
import java.io.UnsupportedEncodingException

interface MultiMessengerGateway {
    @Throws(ClientProtocolException::class, UnsupportedEncodingException::class)
    fun login(params: MultiMessenger.LoginParams): MultiMessenger.LoginResult
    @Throws(ClientProtocolException::class)
    fun markAllAsRead(params: MultiMessenger.MarkAllAsReadParams): MultiMessenger.MarkAllAsReadResult
    @Throws(ClientProtocolException::class)
    fun getMessages(params: MultiMessenger.GetMessagesParams): MultiMessenger.GetMessagesResult
    @Throws(ClientProtocolException::class)
    fun getConversations(params: MultiMessenger.GetConversationsParams): MultiMessenger.GetConversationsResult
    @Throws(ClientProtocolException::class)
    fun sendMessage(params: MultiMessenger.SendMessageParams): MultiMessenger.SendMessageResult
    @Throws(ClientProtocolException::class)
    fun getUsers(params: MultiMessenger.GetUsersParams): MultiMessenger.GetUsersResult
}
