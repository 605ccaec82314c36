/*
 * Routes messaging calls to a gateway chosen by network id, with the request arriving as protobuf
 * bytes. Each public method looks up the gateway, parses the bytes into the matching
 * MultiMessenger params message and calls the gateway inside async, or asyncNoReturn for
 * sendMessage and markAllAsRead. The map is filled only in onInitialize, so calls made before it
 * find no gateway.
 */
package ecom.connect.plugins

import ecom.connect.asyncNoReturn
import ecom.connect.async
import ecom.connect.multimessenger.MultiMessengerGateway
import ecom.connect.multimessenger.facebook.FacebookGateway
import ecom.connect.multimessenger.protobuf.MultiMessenger
import ecom.connect.unitybridge.PluginBase

class MultiMessengerPlugin : PluginBase() {
    /**
     * Keyed by network id string; "FACEBOOK" is the only key that onInitialize adds.
     */
    private val networks = mutableMapOf<String, MultiMessengerGateway>()

    override fun onInitialize() {
        networks["FACEBOOK"] = FacebookGateway()
    }

    /**
     * An id missing from networks makes the !! throw a NullPointerException inside the async
     * block, before any parsing.
     */
    fun login(networkId: String, params: ByteArray)
            = async { networks[networkId]!!.login(MultiMessenger.LoginParams.parseFrom(params)) }

    fun getUsers(networkId: String, params: ByteArray)
            = async { networks[networkId]!!.getUsers(MultiMessenger.GetUsersParams.parseFrom(params)) }

    fun getConversations(networkId: String, params: ByteArray)
            = async { networks[networkId]!!.getConversations(MultiMessenger.GetConversationsParams.parseFrom(params)) }

    fun getMessages(networkId: String, params: ByteArray)
            = async { networks[networkId]!!.getMessages(MultiMessenger.GetMessagesParams.parseFrom(params)) }

    fun sendMessage(networkId: String, params: ByteArray)
            = asyncNoReturn { networks[networkId]!!.sendMessage(MultiMessenger.SendMessageParams.parseFrom(params)) }

    fun markAllAsRead(networkId: String, params: ByteArray)
            = asyncNoReturn { networks[networkId]!!.markAllAsRead(MultiMessenger.MarkAllAsReadParams.parseFrom(params)) }
}
