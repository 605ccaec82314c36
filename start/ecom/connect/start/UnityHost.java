package ecom.connect.start;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;

import com.android.internal.telephony.ISms;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.google.protobuf.UnknownFieldSet;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ecom.connect.multimessenger.protobuf.MultiMessenger;
import ecom.connect.unitybridge.ConnectUnityPlayerActivity;
import ecom.connect.unitybridge.PluginBase;
import ecom.connect.unitybridge.protobuf.NativePluginMessages;
import host.MessengerService;
import host.PhoneDatabasesProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays Unity's part under Robolectric. It launches ConnectUnityPlayerActivity, then runs
 * the calls of a text file, one a line: the plug-in's class (a bare name is taken from
 * ecom.connect.plugins), the method and its arguments, separated by spaces ("double quotes" keep
 * spaces in one argument; a line starting with # is a comment). The phone's part has lines of its
 * own: "insert URI column=value ..." puts a row into the phone's databases, "sms FROM TEXT" lets an
 * SMS arrive, "camera ok" or "camera cancel" answers the capture the camera app was started for,
 * "messenger FILE" starts the messenger service stand-in with the JSON data of that file. A byte[]
 * argument is Base64, or MultiMessenger params in protobuf text: GetUsersParams{}. As Unity's AndroidJavaObject does,
 * each plug-in is created once and initialized, and each argument converted to its parameter's
 * type. It prints each call's return value, waits for the asynchronous result of a plug-in's call
 * that handed back a call id (a Long from a PluginBase), and prints every message Unity receives, decoded.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * A word starting with a quote gives the text between the quotes, possibly empty. Otherwise a
     * word is a run of non-spaces, so a"b c" splits into a"b and c".
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    /**
     * How long awaitResult keeps idling the main looper before the run fails.
     */
    private static final long ASYNC_TIMEOUT_MS = 10_000;

    /**
     * Keyed by the class name as written in the calls file, so a bare name and its full name make
     * two separate plug-ins.
     */
    private final Map<String, Object> plugins = new HashMap<>();
    private PrintStream out = System.out;
    private Activity activity;
    /**
     * Index of the first message in UnityPlayer.sentMessages not printed yet. It carries across
     * lines, so each message prints once.
     */
    private int messagesShown;
    private MessengerService messenger;

    public static void main(String[] args) {
        // JUnit hands the test no arguments, so the path reaches play() through this system
        // property.
        System.setProperty("unityhost.calls", args.length > 0 ? args[0] : "start/calls.txt");
        Result result = new JUnitCore().run(UnityHost.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        // Any failure, including an awaitResult timeout, exits with 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        run(Files.readAllLines(Paths.get(System.getProperty("unityhost.calls", "start/calls.txt"))), System.out);
    }

    /** Launches the activity as the host does and runs the calls, printing to out. */
    public void run(List<String> lines, PrintStream out) throws Exception {
        this.out = out;
        activity = launch();
        out.println("Started " + activity.getClass().getName());
        for (String line : lines) {
            List<String> words = split(line);
            // Blank lines and # comments are skipped without being echoed.
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            out.println("> " + line.trim());
            if (words.get(0).equals("insert")) {
                ContentValues values = new ContentValues();
                // Each pair splits at its first '=', so a value may itself hold '='. A pair
                // without '=' throws StringIndexOutOfBoundsException.
                for (String pair : words.subList(2, words.size())) {
                    values.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                out.println("= " + activity.getContentResolver().insert(Uri.parse(words.get(1)), values));
            } else if (words.get(0).equals("messenger")) {
                messenger = MessengerService.start(new JSONObject(new String(Files.readAllBytes(Paths.get(words.get(1))))));
            } else if (words.get(0).equals("camera")) {
                // Any word but ok answers as a cancel.
                answerCamera(activity, words.get(1).equals("ok"));
            } else if (words.get(0).equals("sms")) {
                receiveSms(words.get(1), words.get(2));
            } else {
                Object value = call(words.get(0), words.get(1), words.subList(2, words.size()));
                out.println("= " + value);
                // Only a Long returned by a PluginBase is taken as a call id. A Long from any
                // other plug-in is just printed.
                if (value instanceof Long && plugins.get(words.get(0)) instanceof PluginBase) {
                    awaitResult((Long) value);
                }
            }
            // This order matters: posted work finishes, the keyboard follows what the line asked,
            // any SMS sent is answered, and then messages are printed. Messages caused by the
            // keyboard or the SMS reports therefore show under the same line.
            idleMainLooper();
            syncSoftKeyboard(activity);
            reportSentSms();
            printMessages();
        }
        if (messenger != null) {
            messenger.stop();
        }
    }

    /** Launches the activity on a phone with empty media, contacts and SMS databases. */
    public static Activity launch() {
        // These statics outlive a run within one JVM, so they are reset before each launch.
        UnityPlayer.sentMessages.clear();
        SoftKeyboardShadowDisplay.keyboardHeight = 0;
        Robolectric.buildContentProvider(PhoneDatabasesProvider.class).create("media;com.android.contacts;sms");
        ShadowTelephonyManager phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        phone.setIsSmsCapable(true);
        phone.setDeviceSmsCapable(true);
        // The phone's SMS service: subscription 1, every other question answered with a default.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, (proxy, method, args) ->
                        method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false
                                : method.getReturnType() == IBinder.class ? new Binder() : null));
        // The phone plays every medium the player is handed: 8 s long, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        // Capture intents resolve to this app unless installCameraApp(false) is called later.
        installCameraApp(true);
        // mkdirs on an existing folder does nothing, so repeated launches are fine.
        for (String folder : new String[] {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MOVIES}) {
            Environment.getExternalStoragePublicDirectory(folder).mkdirs();
        }
        // setup() takes the activity through create, start, resume and visible, so plug-ins see a
        // running activity.
        return Robolectric.buildActivity(ConnectUnityPlayerActivity.class).setup().get();
    }

    /** The phone's camera app, answering the photo and video capture intents, or none. */
    public static void installCameraApp(boolean installed) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Capture");
        if (!installed) {
            // With it removed, the capture intents resolve to no activity.
            packageManager.removeActivity(camera);
            return;
        }
        packageManager.addActivityIfNotPresent(camera);
        for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            IntentFilter filter = new IntentFilter(action);
            // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so a filter without
            // it would not match them.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packageManager.addIntentFilterForActivity(camera, filter);
        }
    }

    /**
     * The camera app's part: it answers the capture intent it was last started with, having written
     * its output file when the user took the picture, or cancelled.
     */
    public static void answerCamera(Activity activity, boolean taken) throws Exception {
        // Takes the next queued started-for-result intent. If none is queued, started is null and
        // the lines below throw NullPointerException.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (taken) {
            Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream file = activity.getContentResolver().openOutputStream(output)) {
                // The file holds the action name, such as android.media.action.IMAGE_CAPTURE, so
                // photo and video output differ. The intent must carry EXTRA_OUTPUT.
                file.write(started.intent.getAction().getBytes(StandardCharsets.UTF_8));
            }
        }
        // The result data is an empty Intent; the plug-in finds the file only through the URI it
        // passed.
        shadowOf(activity).receiveResult(started.intent, taken ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        idleMainLooper();
    }

    /**
     * The soft keyboard's part: it comes up (300 px high) or goes down as the plug-ins asked the
     * input method, and the window lays out again.
     */
    public static void syncSoftKeyboard(Activity activity) {
        InputMethodManager inputMethod = activity.getSystemService(InputMethodManager.class);
        // 300 px while the input method shows, 0 otherwise. The display shadow takes it off the
        // screen's bottom.
        int height = shadowOf(inputMethod).isSoftInputVisible() ? 300 : 0;
        // A layout pass is dispatched only on a change, so global layout listeners run once per
        // open or close.
        if (height != SoftKeyboardShadowDisplay.keyboardHeight) {
            SoftKeyboardShadowDisplay.keyboardHeight = height;
            // Dispatched by hand so global layout listeners read the new visible frame.
            activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
            idleMainLooper();
        }
    }

    /** The radio's part: an SMS from this number arrives as the SMS_RECEIVED broadcast. */
    public static void receiveSms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(0);                                  // no service centre address
        pdu.write(0x04);                               // SMS-DELIVER, no more messages
        // The length counts digits, not bytes: "+4917" gives 4.
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81); // international or unknown number type
        // Digits are packed two to a byte, low nibble first, with F filling an odd count: "12345"
        // gives 0x21 0x43 0xF5. Only 0-9 and a leading + are expected.
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | low);
        }
        pdu.write(0);                                  // protocol identifier
        pdu.write(0x08);                               // UCS-2 text
        pdu.write(new byte[] {0x62, 0x21, 0x21, 0x01, 0, 0, 0}, 0, 7); // sent 26-12-12 10:00:00 UTC
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The length is in bytes, so "Hi" gives 4. Only the low 8 bits of the count are written.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        // pdus, format and the subscription index are the extras
        // Telephony.Sms.Intents.getMessagesFromIntent reads.
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu.toByteArray()})
                .putExtra("format", SmsMessage.FORMAT_3GPP)
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, 1);
        // Idled right after, so receivers run before the caller goes on.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idleMainLooper();
    }

    /** The radio's part: each part of the last SMS sent is reported sent, then delivered. */
    public static void reportSentSms() throws Exception {
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        // The shadow keeps only the last multipart send, so a single-part sendTextMessage is not
        // reported here.
        ShadowSmsManager.TextMultipartParams sent = smsManager.getLastSentMultipartTextMessageParams();
        if (sent == null) {
            return;
        }
        // Cleared first so the next line does not report the same message again.
        smsManager.clearLastSentMultipartTextMessageParams();
        // All sent reports go before any delivery report, and the looper is idled after each so
        // receivers run in that order.
        for (List<PendingIntent> intents : Arrays.asList(sent.getSentIntents(), sent.getDeliveryIntents())) {
            for (PendingIntent intent : intents) {
                intent.send(Activity.RESULT_OK);
                idleMainLooper();
            }
        }
    }

    /**
     * Runs all main-looper work that is due now, so the effects of each simulated event show
     * before the next one.
     */
    public static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, running the main looper, until Unity has the AsyncResult of the call with this id. */
    public static NativePluginMessages.AsyncResult awaitResult(long callId) throws Exception {
        // A wall-clock deadline, since results may come from other threads. The 10 ms sleep gives
        // them time.
        long end = System.currentTimeMillis() + ASYNC_TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            // Every message ever sent is scanned, so a result that arrived before this call is
            // found too.
            for (String[] message : UnityPlayer.sentMessages) {
                NativePluginMessages.MessageWrapper wrapper = decode(message);
                if (wrapper != null && wrapper.hasAsyncResult() && wrapper.getAsyncResult().getCallId() == callId) {
                    return wrapper.getAsyncResult();
                }
            }
            idleMainLooper();
            Thread.sleep(10);
        }
        throw new AssertionError("no result for call " + callId);
    }

    /** The protobuf message of a message sent to Providers.ReceiveMessage, else null. */
    public static NativePluginMessages.MessageWrapper decode(String[] message) throws Exception {
        // Only Providers.ReceiveMessage carries a Base64 MessageWrapper. Other messages are
        // printed raw.
        if (!"Providers".equals(message[0]) || !"ReceiveMessage".equals(message[1])) {
            return null;
        }
        return NativePluginMessages.MessageWrapper.parseFrom(Base64.decode(message[2], Base64.DEFAULT));
    }

    private Object call(String className, String methodName, List<String> args) throws Exception {
        if (methodName.equals("new")) {
            return construct(className, args);
        }
        Object plugin = plugin(className);
        // A plug-in stored as a Class object has its static methods called with no receiver.
        Class<?> type = plugin instanceof Class ? (Class<?>) plugin : plugin.getClass();
        for (Method method : type.getMethods()) {
            // The first public method, inherited ones included, with this name and argument count
            // wins. getMethods has no fixed order, so overloads with the same count are not told
            // apart.
            if (method.getName().equals(methodName) && method.getParameterCount() == args.size()) {
                return method.invoke(plugin instanceof Class ? null : plugin, convert(args, method.getParameterTypes()));
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + methodName + " with " + args.size() + " arguments");
    }

    /** "CLASS new ARGS": creates the object Unity's later calls on CLASS go to. */
    private Object construct(String className, List<String> args) throws Exception {
        // The class name is taken as written, without the ecom.connect.plugins prefix.
        for (java.lang.reflect.Constructor<?> constructor : Class.forName(className).getConstructors()) {
            if (constructor.getParameterCount() == args.size()) {
                // Replaces any plug-in stored under this name, and onInitialize is not called for
                // it.
                plugins.put(className, constructor.newInstance(convert(args, constructor.getParameterTypes())));
                return plugins.get(className);
            }
        }
        throw new NoSuchMethodException(className + " with " + args.size() + " arguments");
    }

    /** The plug-in object, created and initialized on first use; a class of static methods as itself. */
    private Object plugin(String className) throws Exception {
        Object plugin = plugins.get(className);
        if (plugin == null) {
            Class<?> type = Class.forName(className.contains(".") ? className : "ecom.connect.plugins." + className);
            try {
                // A static INSTANCE field makes that object the plug-in.
                plugin = type.getField("INSTANCE").get(null);
            } catch (NoSuchFieldException notAnObject) {
                try {
                    // Only a public constructor taking exactly an Activity matches. Without one, a
                    // missing no-argument constructor throws NoSuchMethodException.
                    plugin = type.getConstructor(Activity.class).newInstance(activity);
                } catch (NoSuchMethodException noActivity) {
                    plugin = type.getConstructor().newInstance();
                }
            }
            // Runs once, before the first call, and the looper is idled so the work it posts is
            // done before that call.
            if (plugin instanceof PluginBase) {
                ((PluginBase) plugin).onInitialize();
                idleMainLooper();
            }
            plugins.put(className, plugin);
        }
        return plugin;
    }

    private Object[] convert(List<String> args, Class<?>[] types) {
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            // types has an entry for every argument, since the callers matched the parameter
            // count.
            values[i] = convert(args.get(i), types[i]);
        }
        return values;
    }

    private Object convert(String text, Class<?> type) {
        // The word activity stands for the launched activity wherever the parameter accepts it.
        if (text.equals("activity") && type.isInstance(activity)) return activity;
        // For a primitive parameter, null falls through: int, long, float and double throw
        // NumberFormatException, and boolean gives false.
        if (text.equals("null") && !type.isPrimitive()) return null;
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        // Any text but true, in any case, gives false.
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
        if (type == float.class || type == Float.class) return Float.parseFloat(text);
        if (type == double.class || type == Double.class) return Double.parseDouble(text);
        // Text of the form Name{...} is protobuf text of a MultiMessenger message.
        // GetUsersParams{} gives the empty message's zero bytes.
        if (type == byte[].class && text.matches("(?s)\\w+\\{.*}")) return multiMessengerParams(text);
        if (type == byte[].class) return Base64.decode(text, Base64.DEFAULT);
        if (type == Uri.class) return Uri.parse(text);
        // Split on commas without trimming: "a,,b" gives three items, while "a,b," drops the
        // trailing empty one.
        if (type == String[].class) return text.split(",");
        // Any other type gets the text, and invoke throws if the parameter cannot take a String.
        return text;
    }

    /** "LoginParams{user_name: 'a' password: 'b'}": the serialized MultiMessenger message. */
    private static byte[] multiMessengerParams(String text) {
        try {
            // The name before the first { picks the nested class MultiMessenger$Name.
            String type = text.substring(0, text.indexOf('{'));
            Message.Builder builder = (Message.Builder) Class.forName(MultiMessenger.class.getName() + "$" + type)
                    .getMethod("newBuilder").invoke(null);
            // Drops the name, the { and the last character, which convert's pattern makes a }.
            TextFormat.merge(text.substring(type.length() + 1, text.length() - 1), builder);
            return builder.build().toByteArray();
        } catch (Exception e) {
            throw new IllegalArgumentException("Not MultiMessenger params: " + text, e);
        }
    }

    private void printMessages() throws Exception {
        // Copied so this pass works on a fixed list. Messages added meanwhile print after the next
        // line.
        List<String[]> messages = new ArrayList<>(UnityPlayer.sentMessages);
        for (; messagesShown < messages.size(); messagesShown++) {
            String[] message = messages.get(messagesShown);
            NativePluginMessages.MessageWrapper wrapper = decode(message);
            if (wrapper == null) {
                out.println("Unity " + message[0] + "." + message[1] + "(" + message[2] + ")");
                continue;
            }
            out.println("Unity Providers.ReceiveMessage: " + TextFormat.printer().shortDebugString(wrapper));
            // The payload's type is not known here, so it prints as bare field numbers.
            if (wrapper.hasAsyncResult() && !wrapper.getAsyncResult().getPayload().isEmpty()) {
                out.println("  payload: " + TextFormat.printer().shortDebugString(
                        UnknownFieldSet.parseFrom(wrapper.getAsyncResult().getPayload())));
            }
        }
    }

    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        Matcher matcher = WORD.matcher(line);
        while (matcher.find()) {
            words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        return words;
    }
}
