/*
 * Signs in to the web messaging service as a user and reads users, conversations and messages,
 * sends messages and marks threads as read by scraping pages and posting forms over HTTP. One
 * HttpClient shares a cookie store for every request, so the session cookies that login gathers go
 * out with every later call. Login must run first: it fills the user id, form token and revision
 * fields that every form built by createDefaultForm needs. Every other call builds a form or JSON
 * query, sends it through sendRequest and maps the JSON reply into protobuf result builders.
 */
package ecom.connect.multimessenger.facebook

import android.util.Base64
import android.util.Log

import cz.msebera.android.httpclient.client.config.CookieSpecs
import cz.msebera.android.httpclient.client.config.RequestConfig
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.client.methods.HttpPost
import cz.msebera.android.httpclient.client.methods.HttpRequestBase
import cz.msebera.android.httpclient.client.protocol.HttpClientContext
import cz.msebera.android.httpclient.client.utils.URIBuilder
import cz.msebera.android.httpclient.cookie.Cookie
import cz.msebera.android.httpclient.entity.ContentType
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder
import cz.msebera.android.httpclient.impl.client.BasicCookieStore
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient
import cz.msebera.android.httpclient.impl.client.HttpClients
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie
import cz.msebera.android.httpclient.message.BasicNameValuePair
import cz.msebera.android.httpclient.util.EntityUtils

import ecom.connect.multimessenger.MultiMessengerGateway
import ecom.connect.multimessenger.protobuf.MultiMessenger

import java.io.File
import java.net.URI
import java.nio.charset.Charset
import java.text.MessageFormat
import java.util.UUID

import org.apache.commons.io.IOUtils
import org.json.JSONArray
import org.json.JSONObject

@Suppress("unused")
class FacebookGateway : MultiMessengerGateway {
    companion object {
        /**
         * Turns each map entry into a form pair. The order of the pairs follows the map's
         * iteration order, which for a HashMap is not the insertion order.
         */
        private fun convertToNameValuePairList(parameter: Map<String, String>) =
            parameter.entries.map { BasicNameValuePair(it.key, it.value) }.toList()

        /**
         * Builds a cookie from a comma-separated fragment scraped from the page. It needs at least
         * four fields, because index 3 is read as the path. For example, x","v",0,"/" splits into
         * x", "v", 0 and "/". Trimming and removing one leading and one trailing quote gives the
         * name x, the value v and the path /, and field 2 is ignored. The domain is always set to
         * facebook.com, whatever address() points at.
         */
        private fun createCookieFromString(cookieData: String): Cookie {
            val cookieDataArray = cookieData
                .split(",".toRegex())
                .dropLastWhile { it.isEmpty() }
                .map { it.trim { c -> c <= ' ' }.replace("^\"|\"$".toRegex(), "") }

            return BasicClientCookie(cookieDataArray[0], cookieDataArray[1]).also {
                it.path = cookieDataArray[3]
                it.domain = "facebook.com"
            }
        }

        /**
         * The service's address for one of its hosts ("www", "upload"). The setting facebook.address
         * points the gateway elsewhere: a %s in it stands for the host.
         */
        private fun address(host: String) =
            System.getProperty("facebook.address", "https://%s.facebook.com").format(host)

        // Millisecond timestamp in binary followed by 22 random bits, returned as a decimal number
        fun generateOfflineThreadingID(): String {
            // The existing comment's bits are the current millisecond clock in binary.
            val ret = System.currentTimeMillis()
            // Draws a value of up to 32 bits, but only its low 22 bits survive the padding and
            // substring step below.
            val value = Math.round(Math.floor(Math.random() * 4294967295L))
            // Pads to at least 22 digits, so the substring always yields exactly 22 bits. Shorter
            // values get leading zeros and longer ones lose their high bits.
            val str = "0000000000000000000000" + value.toString(2)
            // The result equals (millis shl 22) or (random and 0x3FFFFF). For example, millis 1
            // and random 5 give "1" plus twenty-one digits ending in 101, which is 4194309.
            // toLong(2) parses the string only while it has at most 63 digits, so the timestamp
            // must stay below 2^41.
            val msgs = ret.toString(2) + str.substring(str.length - 22)
            return msgs.toLong(2).toString(10)
        }

        /**
         * Returns the text between the first startToken and the next endToken after it. For
         * example, getFrom("a[b]c", "[", "]") returns "b".
         */
        fun getFrom(str: String, startToken: String, endToken: String): String {
            var start = str.indexOf(startToken)
            start += startToken.length
            // The check works because indexOf returns -1 when startToken is absent. Then start
            // becomes length minus 1, which is below length, so the result is "". An empty
            // startToken matches at index 0, which gives start 0, so it passes and the search
            // begins at the string start.
            if (start < startToken.length)
                return ""
            val lastHalf = str.substring(start)
            val end = lastHalf.indexOf(endToken)
            // A missing start token quietly returns "". A missing end token after a found start
            // throws instead.
            if (end == -1) {
                throw Exception(
                    MessageFormat.format(
                        "Could not find endTime `{0}` in the given string.",
                        endToken
                    )
                )
            }
            return lastHalf.substring(0, end)
        }

        /**
         * Reads the entire body as text in the JVM's default charset and closes the content stream
         * when done. The entity can be read only once, so each response gets one call to this or
         * to parseJSON.
         */
        fun fetchContent(response: CloseableHttpResponse) =
            response.entity.content.use {
                IOUtils.toString(it, Charset.defaultCharset())
            }

        // Strips the "for (;;);" prefix the server puts in front of JSON responses
        fun parseJSON(response: CloseableHttpResponse): JSONObject {
            // The regex is anchored at the start, so a body without the prefix passes through
            // unchanged. A non-JSON body then makes the JSONObject constructor throw.
            val fetched = fetchContent(response).replace("^for [(];;[)];".toRegex(), "")
            return JSONObject(fetched)
        }

        /**
         * Applies mapFunc to every index from 0 to length minus 1 and returns the results in
         * order. An empty array gives an empty list.
         */
        fun <T> JSONArray.elementsAs(mapFunc: (JSONArray, Int) -> T) =
            (0 until this.length()).map { mapFunc(this, it) }

        /**
         * Returns null only when the key is absent. A key that is present but holds null or a
         * non-object still makes getJSONObject throw.
         */
        fun JSONObject.keyAsObject(name: String) =
            if (this.has(name)) this.getJSONObject(name) else null

        fun JSONObject.keyAsArray(name: String) =
            if (this.has(name)) this.getJSONArray(name) else null

        /**
         * Lazily maps every key's value to an object, so any value that is not an object throws
         * only when the sequence is consumed.
         */
        fun JSONObject.keysAsObjects() =
            this.keys()
                .asSequence()
                .map { this.getJSONObject(it) }
    }

    /**
     * Shared by the client and read directly by login to find the user cookie. Cookies set by any
     * response stay here for the life of this gateway.
     */
    private val cookieStore = BasicCookieStore()
    private val httpClient: CloseableHttpClient
    /**
     * Bumped by each createDefaultForm call before use, so the first form sends 2.
     */
    private var reqCounter = 1

    /**
     * These three are assigned only inside login. Any request built through createDefaultForm
     * before login has succeeded throws UninitializedPropertyAccessException.
     */
    private lateinit var userFbId: String
    private lateinit var fbDtsg: String
    private lateinit var revision: String

    init {
        // The default cookie spec lets the client accept and resend the service's cookies
        // automatically through cookieStore.
        val globalConfig = RequestConfig.custom()
            .setCookieSpec(CookieSpecs.DEFAULT).build()
        httpClient = HttpClients.custom()
            .setDefaultRequestConfig(globalConfig)
            .setDefaultCookieStore(cookieStore)
            .build()
        val context = HttpClientContext.create().also {
            it.cookieStore = cookieStore
        }
    }

    /**
     * Runs three requests in a fixed order. First it fetches the home page for hidden tokens and
     * cookies, then it posts the credentials, then it fetches the home page again for the tokens
     * that later forms need. The returned result is always empty; a failure is signalled only by
     * an exception.
     */
    override fun login(params: MultiMessenger.LoginParams): MultiMessenger.LoginResult {
        val result = MultiMessenger.LoginResult.newBuilder()

        val loginParameter = HashMap<String, String>().also {
            it["email"] = params.userName
            it["pass"] = params.password
            it["default_persistent"] = "0"
            it["timezone"] = "300"
            it["locale"] = "en_US"
            // Current time in whole seconds, formatted from a Double.
            it["lgnjs"] = Math.floor(System.currentTimeMillis() / 1000.0).toString()
            it["lgndim"] = Base64.encodeToString(
                "{\"w\":1440,\"h\":900,\"aw\":1440,\"ah\":834,\"c\":24}".toByteArray(charset("UTF-8")),
                Base64.DEFAULT
            )
        }

        // The hidden login fields and script-set cookies come only from this first page. If a
        // token is not found, getFrom puts "" into the form rather than failing.
        sendRequest(HttpGet("${address("www")}")) {
            val html = fetchContent(it)
            loginParameter["lsd"] =
                getFrom(html, "[\"LSD\",[],{\"token\":\"", "\"}")
            loginParameter["lgnrnd"] =
                getFrom(html, "name=\"lgnrnd\" value=\"", "\"")
            // Each piece after a "_js_ marker starts with a cookie's fields. The text up to the
            // first ] is parsed into a cookie and stored, so the login post carries it.
            html.split("\"_js_").drop(1).forEach {
                val cookieString = getFrom(it, "", "]")
                val cookie = createCookieFromString(cookieString)
                cookieStore.addCookie(cookie)
            }
        }

        val loginRequest =
            HttpPost("${address("www")}/login.php?login_attempt=1").also {
                it.entity = UrlEncodedFormEntity(convertToNameValuePairList(loginParameter))
            }

        // A redirect to the checkpoint path means the account needs extra approval, and login
        // stops there.
        sendRequest(loginRequest) {
            if (it.getHeaders("location")
                    .filter { it.value.contains("${address("www")}/checkpoint/") }
                    .isNotEmpty()
            ) {
                throw Exception("Account Approval turned on")
            }

            // The login counts as successful only if exactly one non-empty c_user cookie exists.
            // None, or more than one, throws "Login Error".
            userFbId = cookieStore.cookies.singleOrNull { it.name == "c_user" && it.value != "" }?.value
                    ?: throw Exception("Login Error")
        }

        // The second fetch happens after login, so the page now carries the signed-in user's form
        // token. Later requests depend on fb_dtsg and revision from here.
        sendRequest(HttpGet("${address("www")}")) {
            val html = fetchContent(it)
            fbDtsg = getFrom(
                html,
                "name=\"fb_dtsg\" value=\"",
                "\""
            )
            // Takes the text after revision": up to the next comma, which is the bare value that
            // follows the key.
            revision = getFrom(
                html,
                "revision\":",
                ","
            )
        }

        return result.build()
    }

    /**
     * Lists the users the signed-in user can see. Each value inside the payload object becomes one
     * user. If the payload is missing, the result is empty.
     */
    override fun getUsers(params: MultiMessenger.GetUsersParams): MultiMessenger.GetUsersResult {
        val result = MultiMessenger.GetUsersResult.newBuilder()

        val request = postForm("${address("www")}/chat/user_info_all") {
            it["viewer"] = userFbId
        }

        sendRequest(request) {
            parseJSON(it)
                .keyAsObject("payload")
                ?.keysAsObjects()
                ?.map {
                    val user = MultiMessenger.User.newBuilder()
                    user.userId = it.getString("id")
                    user.userName = it.getString("name")
                    // The picture links are built from the id alone and are not read from the
                    // response.
                    user.imageSrc = "http://graph.facebook.com/${user.userId}/picture?type=large"
                    user.imageThumbSrc = "http://graph.facebook.com/${user.userId}/picture?type=normal"
                    user
                }
                ?.forEach { result.addUser(it) }
        }

        return result.build()
    }

    /**
     * Sends one batched GraphQL query under the key o0 and reads the threads from the matching o0
     * entry of the reply.
     */
    override fun getConversations(params: MultiMessenger.GetConversationsParams): MultiMessenger.GetConversationsResult {
        val result = MultiMessenger.GetConversationsResult.newBuilder()

        val query = JSONObject()
        query.put("doc_id", "1349387578499440")
        val queryParams = JSONObject()
        query.put("query_params", queryParams)
        // The server is asked for limit plus offset threads. Every node that comes back is added
        // below, and none are skipped here.
        queryParams.put("limit", params.limit + params.offset)
        // Putting null removes the key from an org.json object, so before and tags are left out of
        // the query.
        queryParams.put("before", null)
        queryParams.put("tags", null)
        queryParams.put("includeDeliveryReceipts", true)
        queryParams.put("includeSeqID", false)

        val queriesString = JSONObject()
        queriesString.put("o0", query)

        val request = postForm("${address("www")}/api/graphqlbatch/") {
            it["queries"] = queriesString.toString()
        }

        Log.w("getConversations", "${address("www")}/api/graphqlbatch/")
        Log.w("getConversations", queriesString.toString())

        sendRequest(request) {

            Log.w("getConversations", it.toString())

            parseJSON(it).apply {
                this.keyAsObject("o0")
                    ?.keyAsObject("data")
                    ?.keyAsObject("viewer")
                    ?.keyAsObject("message_threads")
                    ?.keyAsArray("nodes")
                    ?.elementsAs { t, i -> t.getJSONObject(i) }
                    ?.forEach {
                        val conversation = MultiMessenger.Conversation.newBuilder()

                        var threadFBId: String? = null
                        var otherUserId: String? = null

                        val threadKey = it.keyAsObject("thread_key");
                        if (threadKey != null) {
                            threadFBId = threadKey.getString("thread_fbid")
                            otherUserId = threadKey.getString("other_user_id")
                        }

                        // A JSON null read through getString comes back as the text "null". In
                        // that case, or when thread_key is missing, the other user's id is used as
                        // the conversation id.
                        if (threadFBId == null || threadFBId == "null") {
                            threadFBId = otherUserId;
                        }

                        conversation.conversationId = threadFBId
                        // getInt throws if messages_count or unread_count is missing, which aborts
                        // the whole result.
                        conversation.messageCount = it.getInt("messages_count")
                        conversation.unreadCount = it.getInt("unread_count")
                        // Participant nodes without a messaging_actor are dropped. A missing
                        // participant list gives no user ids.
                        conversation.addAllUserIds(
                            it.keyAsObject("all_participants")
                                ?.keyAsArray("nodes")
                                ?.elementsAs { t, i -> t.getJSONObject(i) }
                                ?.mapNotNull { it.keyAsObject("messaging_actor")?.getString("id") }
                                ?: emptyList()
                        )
                        result.addConversation(conversation)
                    }
            }
        }

        return result.build()
    }

    /**
     * Reads one thread's messages through the same batched GraphQL form as getConversations.
     */
    override fun getMessages(params: MultiMessenger.GetMessagesParams): MultiMessenger.GetMessagesResult {
        val result = MultiMessenger.GetMessagesResult.newBuilder()

        val query = JSONObject()
        query.put("doc_id", "1498317363570230")
        val queryParams = JSONObject()
        query.put("query_params", queryParams)
        queryParams.put("id", params.conversationId)
        // Like getConversations, this asks for limit plus offset messages and keeps all that are
        // returned.
        queryParams.put("message_limit", params.limit + params.offset)
        queryParams.put("load_messages", 1)
        queryParams.put("load_read_receipts", false)
        if (params.hasUntilUnixTimestamp()) {
            // Converts seconds to the milliseconds the query expects. For example, 1700 becomes
            // 1700000.
            queryParams.put("before", params.untilUnixTimestamp * 1000)
        }
        else {
            queryParams.put("before", null)
        }

        val queriesString = JSONObject()
        queriesString.put("o0", query)

        val request = postForm("${address("www")}/api/graphqlbatch/") {
            it["queries"] = queriesString.toString()
        }

        sendRequest(request) {
            parseJSON(it).apply {
                this.keyAsObject("o0")
                    ?.keyAsObject("data")
                    ?.keyAsObject("message_thread")
                    ?.keyAsObject("messages")
                    ?.keyAsArray("nodes")
                    ?.elementsAs { t, i -> t.getJSONObject(i) }
                    ?.forEach {
                        val message = MultiMessenger.Message.newBuilder()
                        message.messageId = it.getString("message_id")
                        message.senderId = it.keyAsObject("message_sender")?.getString("id")
                        // The reply holds milliseconds, and integer division truncates to whole
                        // seconds. For example, 1500999 becomes 1500.
                        message.unixTimestamp = it.getLong("timestamp_precise") / 1000
                        message.isUnread = it.getBoolean("unread")
                        // A missing message key gives an empty body.
                        message.body = if (it.has("message")) {
                            it.keyAsObject("message")?.getString("text")
                        } else {
                            ""
                        }

                        // A sticker's url is stored as an image attachment, just like picture
                        // attachments.
                        if (it.has("sticker") && !it.isNull("sticker")) {
                            val sticker = it.keyAsObject("sticker")
                            if (sticker != null) {
                                if (sticker.has("url")) {
                                    val url = sticker.getString("url")
                                    message.addImageAttachmentSrc(url);
                                }
                            }
                        }

                        if (it.has("blob_attachments") && !it.isNull("blob_attachments")) {
                            val blobArray = it.getJSONArray("blob_attachments")

                            val blobs = blobArray.elementsAs { t, i -> t.getJSONObject(i) };

                            for (blobAttachment in blobs) {

                                // The direct url wins. Each known type has a fallback field, used
                                // only when the url is missing or reads as "null". Other types
                                // rely on url alone.
                                var url: String? = null
                                if (blobAttachment.has("url")) {
                                    url = blobAttachment.getString("url")
                                }

                                when (blobAttachment.getString("__typename")) {
                                    "MessageImage" -> {
                                        if (url == null || url == "null") {
                                            url = blobAttachment.keyAsObject("large_preview")?.getString("uri")
                                        }
                                    }

                                    "MessageVideo" -> {
                                        if (url == null || url == "null") {
                                            // Unlike the other fallbacks, getString throws if
                                            // playable_url is absent.
                                            url = blobAttachment.getString("playable_url")
                                        }
                                    }

                                    "MessageAnimatedImage" -> {
                                        if (url == null || url == "null") {
                                            url = blobAttachment.keyAsObject("animated_image")?.getString("uri")
                                        }
                                    }
                                }

                                if (url != null && url != "null") {
                                    message.addImageAttachmentSrc(url);
                                }
                            }
                        }

                        result.addMessage(message)
                    }
            }
        }

        return result.build()
    }

    /**
     * Uploads one image and returns the form fields that name it, such as image_ids[0], for
     * sendMessage to merge into its send form. An unsupported URI is logged and gives an empty
     * map, so the message goes out without the attachment.
     */
    private fun uploadAttachment(attachmentUri: String): HashMap<String, String> {

        var fileName: String? = null
        var contentType: ContentType? = null
        val content: ByteArray
        if (attachmentUri.startsWith("data:image/png;base64,")) {
            // 22 is the length of the data:image/png;base64, prefix, so only the Base64 payload is
            // decoded. The jpg prefix below is the same length, and jpeg is one longer, at 23.
            content = Base64.decode(attachmentUri.substring(22), Base64.DEFAULT)

            // The file name is ten characters cut from a random UUID plus an extension matching
            // the content type.
            fileName = "${UUID.randomUUID().toString().substring(5, 15)}.png"
            contentType = ContentType.create("image/png");
        }
        else if (attachmentUri.startsWith("data:image/jpg;base64,")) {
            content = Base64.decode(attachmentUri.substring(22), Base64.DEFAULT)

            fileName = "${UUID.randomUUID().toString().substring(5, 15)}.jpg"
            contentType = ContentType.create("image/jpeg");
        }
        else if (attachmentUri.startsWith("data:image/jpeg;base64,")) {
            content = Base64.decode(attachmentUri.substring(23), Base64.DEFAULT)

            fileName = "${UUID.randomUUID().toString().substring(5,15)}.jpg"
            contentType = ContentType.create("image/jpeg");
        }
        else if(attachmentUri.startsWith("file:")) {
            // For file: URIs the bytes are read before the type is known. The extension alone
            // decides the type, and any extension other than .png, .jpg or .jpeg ends the upload.
            val file = File(URI(attachmentUri).path)
            content = file.readBytes()

            if (attachmentUri.endsWith(".png")) {
                fileName = "${UUID.randomUUID().toString().substring(5,15)}.png"
                contentType = ContentType.create("image/png");
            }
            if (attachmentUri.endsWith(".jpg") || attachmentUri.endsWith(".jpeg")) {
                fileName = "${UUID.randomUUID().toString().substring(5,15)}.jpg"
                contentType = ContentType.create("image/jpeg");
            }
            if (contentType == null) {
                Log.e("uploadAttachment", "Could not send: $attachmentUri")
                return HashMap()
            }
        }
        else {
            Log.e("uploadAttachment", "Could not send: $attachmentUri")
            return HashMap()
        }

        val uriBuilder = URIBuilder("${address("upload")}/ajax/mercury/upload.php");

        // The default form fields go both into the query string and into the multipart body. Each
        // call to createDefaultForm advances reqCounter, so the two copies carry different __req
        // values.
        createDefaultForm().forEach { (k, v) ->
            uriBuilder.setParameter(k, v);
        }

        val post = HttpPost(uriBuilder.build());

        val builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        createDefaultForm().forEach { (k, v) ->
            builder.addTextBody(k, v);
        }

        builder.addBinaryBody("upload_1024", content, contentType, fileName)
        builder.addTextBody("voice_clip", "true")
        post.entity = builder.build()

        Log.w("uploadAttachment", content.toString())

        val result = HashMap<String, String>();
        sendRequest(post) {
            Log.w("uploadAttachment", it.toString())
            val array =
                parseJSON(it).keyAsObject("payload")?.keyAsArray("metadata")

            // Only the first metadata entry is used. getJSONObject(0) throws if the array is
            // empty.
            val jsonObject = array?.getJSONObject(0)

            if (jsonObject != null) {
                if (jsonObject.has("image_id")) {
                    // Each id that is present is stored under the indexed key that the send form
                    // expects, such as image_ids[0].
                    jsonObject.getString("image_id")?.let { it1 -> result.put("image_ids[0]", it1) };
                }
                if (jsonObject.has("gif_id")) {
                    jsonObject.getString("gif_id")?.let { it1 -> result.put("gif_ids[0]", it1) };
                }
                if (jsonObject.has("file_id")) {
                    jsonObject.getString("file_id")?.let { it1 -> result.put("file_ids[0]", it1) };
                }
                if (jsonObject.has("video_id")) {
                    jsonObject.getString("video_id")?.let { it1 -> result.put("video_ids[0]", it1) };
                }
                if (jsonObject.has("audio_id")) {
                    jsonObject.getString("audio_id")?.let { it1 -> result.put("audio_ids[0]", it1) };
                }
            }
        }

        return result
    }

    /**
     * Any attachment is uploaded first, because the returned ids are added to the send form.
     */
    override fun sendMessage(params: MultiMessenger.SendMessageParams): MultiMessenger.SendMessageResult {


        var uploadValues = HashMap<String, String>();
        if (params.hasAttachmentUri()) {
            uploadValues = uploadAttachment(params.attachmentUri)
        }

        val result = MultiMessenger.SendMessageResult.newBuilder()
        // The same id is sent as both offline_threading_id and message_id.
        val messageAndOTID = FacebookGateway.generateOfflineThreadingID()

        val request = postForm("${address("www")}/messaging/send/") {

            it["client"] = "mercury"
            it["timestamp"] = System.currentTimeMillis().toString()
            it["source"] = "source:chat:web"
            it["ui_push_phase"] = "V3"
            it["offline_threading_id"] = messageAndOTID
            it["message_id"] = messageAndOTID
            it["ephemeral_ttl_mode:"] = "0"
            it["action_type"] = "ma-type:user-generated-message"
            it["has_attachment"] = "false"
            it["body"] = params.body

            // The recipient thread and the signed-in user are both listed as targets.
            it["specific_to_list[0]"] = "fbid:${params.conversationId}"
            it["specific_to_list[1]"] = "fbid:$userFbId"

            // Upload ids are written after the fixed fields, so they would replace any field with
            // the same key.
            uploadValues.forEach { (k, v) ->
                it[k] = v;
            }


        }

        sendRequest(request) {
            val payload = parseJSON(it).keyAsObject("payload");
            // Only the first action's client_message_id becomes sentMessageId. If the payload or
            // actions are missing, the field stays unset.
            payload?.keyAsArray("actions")
                ?.let { t -> t.getJSONObject(0) }
                ?.let { o -> o.getString("client_message_id") }
                ?.let { mid -> result.sentMessageId = mid }
        }

        return result.build()
    }

    override fun markAllAsRead(params: MultiMessenger.MarkAllAsReadParams): MultiMessenger.MarkAllAsReadResult {
        val result = MultiMessenger.MarkAllAsReadResult.newBuilder()

        val request = postForm("${address("www")}/ajax/mercury/change_read_status.php") {
            // The conversation id is part of the field name, not its value.
            it["ids[${params.conversationId}]"] = "true"
            it["shouldSendReadReceipt"] = "true"
        }

        // The reply is not inspected. sendRequest still drains and closes it.
        sendRequest(request) {

        }

        return result.build()
    }

    /**
     * Runs the handler on the response, then always drains the entity in finally, even when the
     * handler throws, before use closes the response. Handler exceptions still reach the caller
     * after cleanup.
     */
    private fun sendRequest(
        request: HttpRequestBase,
        responseHandler: (CloseableHttpResponse) -> Unit
    ) =
        httpClient
            .execute(request)
            .use {
                try {
                    responseHandler(it)
                } finally {
                    EntityUtils.consume(it.entity);
                }
            }

    /**
     * Returns a new map on each call, so callers can add fields without affecting other requests.
     */
    private fun createDefaultForm(): HashMap<String, String> {
        reqCounter++;
        return HashMap<String, String>().also {
            it["fb_dtsg"] = fbDtsg
            it["__user"] = userFbId
            // The counter is sent in base 36. For example, 11 becomes b and 36 becomes 10.
            it["__req"] = reqCounter.toString(36)
            it["__rev"] = revision
            it["__a"] = "1"
        }
    }

    private fun postForm(url: String, initForm: (HashMap<String, String>) -> Unit): HttpPost {
        val post =
            HttpPost(url).also { post ->
                val form = createDefaultForm().also(initForm)

                // The form is encoded as UTF-8, so message bodies and other non-ASCII text are
                // sent intact.
                post.entity =
                    UrlEncodedFormEntity(
                        convertToNameValuePairList(form),
                        Charset.forName("UTF-8")
                    )
            }

        return post
    }
}
