// Stand-in for the messenger web service FacebookGateway talks to (a server that can't be had
// here): a small HTTP server on loopback that keeps accounts, users, threads, messages, read state
// and uploads in memory and answers the pages and endpoints the gateway calls. The start and the
// tests fill it from JSON (see README) and point the gateway at it with the facebook.address setting.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MessengerService {
    private static final String THREADS_DOC_ID = "1349387578499440";
    private static final String MESSAGES_DOC_ID = "1498317363570230";
    private static final String JSON_PREFIX = "for (;;);";

    private final HttpServer server;
    private final String address;
    private final Map<String, JSONObject> users = new HashMap<>();
    private final List<JSONObject> threads = new ArrayList<>();
    /** Session secret (the xs cookie) to its user id, and each session's form token. */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> formTokens = new HashMap<>();
    private final List<String> loginTokens = new ArrayList<>();
    private final Map<String, JSONObject> uploads = new HashMap<>();
    private final Map<String, byte[]> uploadedBytes = new HashMap<>();
    private int nextId = 1;

    /**
     * Serves data {"users": [{"id", "name", "email", "password", "needsApproval"}], "threads":
     * [{"id" (group threads only), "participants": [ids], "messages": [{"sender", "time" (ms),
     * "text", "sticker" (url), "attachments": [{"type": "MessageImage" | "MessageVideo" |
     * "MessageAnimatedImage", "uri"}]}]}]} on a free loopback port, and sets facebook.address.
     */
    public static MessengerService start(JSONObject data) throws IOException, JSONException {
        MessengerService service = new MessengerService(data);
        System.setProperty("facebook.address", service.address);
        return service;
    }

    private MessengerService(JSONObject data) throws IOException, JSONException {
        JSONArray userList = data.getJSONArray("users");
        for (int i = 0; i < userList.length(); i++) {
            users.put(userList.getJSONObject(i).getString("id"), userList.getJSONObject(i));
        }
        JSONArray threadList = data.optJSONArray("threads");
        for (int i = 0; threadList != null && i < threadList.length(); i++) {
            JSONObject thread = threadList.getJSONObject(i);
            thread.put("lastRead", new JSONObject());
            JSONArray messages = thread.optJSONArray("messages");
            thread.put("messages", messages == null ? new JSONArray() : messages);
            for (int m = 0; m < thread.getJSONArray("messages").length(); m++) {
                thread.getJSONArray("messages").getJSONObject(m).put("id", "mid." + nextId++);
            }
            threads.add(thread);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The server speaks plain HTTP on a loopback port the system picks, whereas the real
        // service is reached over HTTPS at a fixed host.
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String user = sessions.get(cookies(exchange).get("xs"));
            if (path.equals("/")) {
                send(exchange, 200, user == null ? loginPage() : homePage(user));
            } else if (path.equals("/login.php")) {
                login(exchange, form(new String(body, StandardCharsets.UTF_8)));
            } else if (path.startsWith("/uploads/") && uploadedBytes.containsKey(path.substring(9))) {
                byte[] upload = uploadedBytes.get(path.substring(9));
                exchange.sendResponseHeaders(200, upload.length);
                exchange.getResponseBody().write(upload);
                exchange.close();
            } else {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                boolean multipart = contentType != null && contentType.startsWith("multipart/");
                Map<String, String> form = multipart ? new HashMap<>() : form(new String(body, StandardCharsets.UTF_8));
                form.putAll(form(exchange.getRequestURI().getRawQuery()));
                Map<String, Object> parts = null;
                if (multipart) {
                    parts = multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
                    for (Map.Entry<String, Object> part : parts.entrySet()) {
                        if (part.getValue() instanceof String) {
                            form.put(part.getKey(), (String) part.getValue());
                        }
                    }
                }
                if (user == null || !form.getOrDefault("fb_dtsg", "").equals(formTokens.get(user))) {
                    sendJson(exchange, new JSONObject().put("error", 1357001).put("errorSummary", "Not logged in"));
                    return;
                }
                sendJson(exchange, answer(path, user, form, parts));
            }
        } catch (JSONException e) {
            send(exchange, 500, e.toString());
        }
    }

    private JSONObject answer(String path, String user, Map<String, String> form, Map<String, Object> parts)
            throws JSONException {
        switch (path) {
            case "/chat/user_info_all": {
                JSONObject payload = new JSONObject();
                for (JSONObject other : users.values()) {
                    if (!other.getString("id").equals(user)) {
                        payload.put(other.getString("id"), new JSONObject()
                                .put("id", other.getString("id")).put("name", other.getString("name")));
                    }
                }
                return new JSONObject().put("payload", payload);
            }
            case "/api/graphqlbatch/": {
                JSONObject query = new JSONObject(form.get("queries")).getJSONObject("o0");
                JSONObject params = query.getJSONObject("query_params");
                // Only two queries are told apart here. The threads doc id gives the thread list,
                // and any other doc id is answered as a message-history query, whereas the real
                // endpoint serves many different queries, each chosen by its doc id.
                JSONObject data = query.getString("doc_id").equals(THREADS_DOC_ID)
                        ? new JSONObject().put("viewer", new JSONObject().put("message_threads",
                                new JSONObject().put("nodes", threadNodes(user, params.getInt("limit")))))
                        : new JSONObject().put("message_thread", new JSONObject().put("messages",
                                new JSONObject().put("nodes", messageNodes(user, thread(user, params.getString("id")),
                                        params.getInt("message_limit"), params.optLong("before", Long.MAX_VALUE)))));
                return new JSONObject().put("o0", new JSONObject().put("data", data));
            }
            case "/messaging/send/":
                return send(user, form);
            case "/ajax/mercury/change_read_status.php":
                for (String key : form.keySet()) {
                    if (key.startsWith("ids[") && form.get(key).equals("true")) {
                        JSONObject thread = thread(user, key.substring(4, key.length() - 1));
                        // Marking a thread read stores the largest long as the user's last-read
                        // time. Since unread() compares message times against that value, every
                        // message from others counts as read, including ones sent later. This
                        // differs from the real service, where new messages arrive unread.
                        thread.getJSONObject("lastRead").put(user, Long.MAX_VALUE);
                    }
                }
                return new JSONObject().put("payload", new JSONObject());
            case "/ajax/mercury/upload.php": {
                JSONArray metadata = new JSONArray();
                for (Map.Entry<String, Object> part : parts.entrySet()) {
                    if (part.getValue() instanceof Object[]) {
                        metadata.put(upload((Object[]) part.getValue()));
                    }
                }
                return new JSONObject().put("payload", new JSONObject().put("metadata", metadata));
            }
            default:
                return new JSONObject().put("error", 1357031).put("errorSummary", "Unknown page " + path);
        }
    }

    private String loginPage() {
        String token = UUID.randomUUID().toString();
        loginTokens.add(token);
        // The page carries only an LSD token, two cookie settings and the lgnrnd field, far less
        // than a real login page holds.
        return "<html><script>require([[\"LSD\",[],{\"token\":\"" + token + "\"}]]);"
                + "set([[\"_js_datr\",\"" + UUID.randomUUID() + "\",31536000,\"/\"],"
                + "[\"_js_reg_fb_ref\",\"" + address + "\",0,\"/\"]]);</script>"
                + "<form action=\"/login.php\"><input type=\"hidden\" name=\"lgnrnd\" value=\""
                + System.currentTimeMillis() + "\" /></form></html>";
    }

    private String homePage(String user) {
        return "<html><form><input type=\"hidden\" name=\"fb_dtsg\" value=\"" + formTokens.get(user)
                + "\" autocomplete=\"off\" /></form><script>{\"revision\":1000" + user.length()
                + ",\"tier\":\"\"}</script></html>";
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        JSONObject account = null;
        for (JSONObject user : users.values()) {
            if (form.getOrDefault("email", "").equals(user.optString("email"))
                    && form.getOrDefault("pass", "").equals(user.optString("password"))) {
                account = user;
            }
        }
        if (account == null || !loginTokens.remove(form.get("lsd"))) {
            send(exchange, 200, loginPage());
        } else if (account.optBoolean("needsApproval")) {
            exchange.getResponseHeaders().add("Location", address + "/checkpoint/?next=" + address);
            send(exchange, 302, "");
        } else {
            String secret = UUID.randomUUID().toString();
            sessions.put(secret, account.getString("id"));
            formTokens.put(account.getString("id"), UUID.randomUUID().toString());
            exchange.getResponseHeaders().add("Set-Cookie", "c_user=" + account.getString("id") + "; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "xs=" + secret + "; Path=/; HttpOnly");
            exchange.getResponseHeaders().add("Location", address + "/");
            send(exchange, 302, "");
        }
    }

    /** A group thread by its id, else the one-to-one thread of the user with that person, made on first use. */
    private JSONObject thread(String user, String id) throws JSONException {
        for (JSONObject thread : threads) {
            List<String> participants = participants(thread);
            if (id.equals(thread.optString("id", null))
                    || (!thread.has("id") && participants.contains(user) && participants.contains(id))) {
                return thread;
            }
        }
        JSONObject thread = new JSONObject().put("participants", new JSONArray().put(user).put(id))
                .put("messages", new JSONArray()).put("lastRead", new JSONObject());
        threads.add(thread);
        return thread;
    }

    private static List<String> participants(JSONObject thread) throws JSONException {
        List<String> ids = new ArrayList<>();
        JSONArray participants = thread.getJSONArray("participants");
        for (int i = 0; i < participants.length(); i++) {
            ids.add(participants.getString(i));
        }
        return ids;
    }

    private static long lastTime(JSONObject thread) throws JSONException {
        JSONArray messages = thread.getJSONArray("messages");
        return messages.length() == 0 ? 0 : messages.getJSONObject(messages.length() - 1).getLong("time");
    }

    private static boolean unread(JSONObject thread, JSONObject message, String user) throws JSONException {
        return !message.getString("sender").equals(user)
                && message.getLong("time") > thread.getJSONObject("lastRead").optLong(user, 0);
    }

    /** The user's threads, the most recently active first. */
    private JSONArray threadNodes(String user, int limit) throws JSONException {
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject thread : threads) {
            if (participants(thread).contains(user)) {
                own.add(thread);
            }
        }
        own.sort((a, b) -> {
            try {
                return Long.compare(lastTime(b), lastTime(a));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        JSONArray nodes = new JSONArray();
        for (JSONObject thread : own.subList(0, Math.min(limit, own.size()))) {
            List<String> participants = participants(thread);
            String other = null;
            JSONArray actors = new JSONArray();
            int unread = 0;
            for (String id : participants) {
                other = id.equals(user) ? other : id;
                actors.put(new JSONObject().put("messaging_actor", new JSONObject().put("id", id)));
            }
            JSONArray messages = thread.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                unread += unread(thread, messages.getJSONObject(i), user) ? 1 : 0;
            }
            nodes.put(new JSONObject()
                    .put("thread_key", new JSONObject()
                            .put("thread_fbid", thread.has("id") ? thread.get("id") : JSONObject.NULL)
                            .put("other_user_id", thread.has("id") ? JSONObject.NULL : other))
                    .put("messages_count", messages.length())
                    .put("unread_count", unread)
                    .put("all_participants", new JSONObject().put("nodes", actors)));
        }
        return nodes;
    }

    /** The last limit messages before the given time (ms), oldest first. */
    private JSONArray messageNodes(String user, JSONObject thread, int limit, long before) throws JSONException {
        JSONArray messages = thread.getJSONArray("messages");
        List<JSONObject> earlier = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getLong("time") < before) {
                earlier.add(messages.getJSONObject(i));
            }
        }
        JSONArray nodes = new JSONArray();
        for (JSONObject message : earlier.subList(Math.max(0, earlier.size() - limit), earlier.size())) {
            JSONArray blobs = new JSONArray();
            JSONArray attachments = message.optJSONArray("attachments");
            for (int i = 0; attachments != null && i < attachments.length(); i++) {
                JSONObject attachment = attachments.getJSONObject(i);
                String type = attachment.getString("type");
                JSONObject blob = new JSONObject().put("__typename", type);
                String uri = attachment.getString("uri");
                if (type.equals("MessageImage")) {
                    blob.put("large_preview", new JSONObject().put("uri", uri));
                } else if (type.equals("MessageVideo")) {
                    blob.put("playable_url", uri);
                } else if (type.equals("MessageAnimatedImage")) {
                    blob.put("animated_image", new JSONObject().put("uri", uri));
                } else {
                    blob.put("url", uri);
                }
                blobs.put(blob);
            }
            nodes.put(new JSONObject()
                    .put("message_id", message.getString("id"))
                    .put("message_sender", new JSONObject().put("id", message.getString("sender")))
                    .put("timestamp_precise", String.valueOf(message.getLong("time")))
                    .put("unread", unread(thread, message, user))
                    .put("message", new JSONObject().put("text", message.optString("text")))
                    .put("sticker", message.has("sticker")
                            ? new JSONObject().put("url", message.getString("sticker")) : JSONObject.NULL)
                    .put("blob_attachments", blobs));
        }
        return nodes;
    }

    private JSONObject send(String user, Map<String, String> form) throws JSONException {
        JSONObject thread = thread(user, form.get("specific_to_list[0]").replace("fbid:", ""));
        JSONObject message = new JSONObject().put("id", "mid." + nextId++).put("sender", user)
                .put("time", System.currentTimeMillis()).put("text", form.getOrDefault("body", ""));
        JSONArray attachments = new JSONArray();
        for (String kind : new String[] {"image_ids[0]", "gif_ids[0]", "video_ids[0]", "file_ids[0]", "audio_ids[0]"}) {
            if (form.containsKey(kind) && uploads.containsKey(form.get(kind))) {
                attachments.put(uploads.get(form.get(kind)));
            }
        }
        thread.getJSONArray("messages").put(message.put("attachments", attachments));
        return new JSONObject().put("payload", new JSONObject().put("actions", new JSONArray().put(new JSONObject()
                .put("message_id", message.getString("id"))
                .put("client_message_id", form.get("message_id"))
                .put("timestamp", message.getLong("time")))));
    }

    /** Keeps an uploaded file {file name, content type, bytes}; answers its id by kind. */
    private JSONObject upload(Object[] file) throws JSONException {
        String id = String.valueOf(nextId++);
        String contentType = (String) file[1];
        uploadedBytes.put(id, (byte[]) file[2]);
        String uri = address + "/uploads/" + id;
        // The kind comes from the content type alone, and checks run in this order. For example,
        // "image/gif" gives gif_id, "image/png" gives image_id, and "text/plain" falls through to
        // file_id.
        String kind = contentType.equals("image/gif") ? "gif_id" : contentType.startsWith("image/") ? "image_id"
                : contentType.startsWith("video/") ? "video_id" : contentType.startsWith("audio/") ? "audio_id" : "file_id";
        String type = kind.equals("gif_id") ? "MessageAnimatedImage" : kind.equals("image_id") ? "MessageImage"
                : kind.equals("video_id") ? "MessageVideo" : "MessageFile";
        uploads.put(id, new JSONObject().put("type", type).put("uri", uri));
        return new JSONObject().put(kind, id).put("filename", file[0]).put("filetype", contentType);
    }

    private static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : header.split(";")) {
                if (cookie.contains("=")) {
                    cookies.put(cookie.substring(0, cookie.indexOf('=')).trim(), cookie.substring(cookie.indexOf('=') + 1).trim());
                }
            }
        }
        return cookies;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] keyValue = pair.split("=", 2);
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    /** A multipart body's parts by name: a text, or {file name, content type, bytes} for a file. */
    private static Map<String, Object> multipart(byte[] body, String boundary) {
        Map<String, Object> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                String type = headers.contains("Content-Type: ")
                        ? headers.replaceAll("(?s).*Content-Type: ([^\\r\\n;]*).*", "$1") : "application/octet-stream";
                parts.put(name, new Object[] {headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), type,
                        content.getBytes(StandardCharsets.ISO_8859_1)});
            } else {
                parts.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return parts;
    }

    private void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, JSON_PREFIX + json);
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, status == 302 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
