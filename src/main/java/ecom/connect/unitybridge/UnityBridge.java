/*
 * Static gateway for sending data to Unity scene objects and for reaching the Android Activity.
 * When setTestAppActivity has supplied a TextView, send, sendFrontend and log append text to it
 * instead of calling UnityPlayer.UnitySendMessage. When it has supplied an Activity, getActivity
 * returns it instead of UnityPlayer.currentActivity. The static fields are set once and are shared
 * by every caller.
 */
package ecom.connect.unitybridge;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Base64;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import ecom.connect.unitybridge.protobuf.NativePluginMessages;

public class UnityBridge {
    private static Activity _testAppActivity;
    private static TextView _log;

    public static void setTestAppActivity(Activity activity, TextView log) {
        _testAppActivity = activity;
        _log = log;
    }

    public static void send(NativePluginMessages.MessageWrapper.Builder msg) {

        NativePluginMessages.MessageWrapper message = msg.build();
        // UnitySendMessage carries only strings, so the protobuf bytes are Base64 encoded; the
        // DEFAULT flag adds line breaks.
        String messageString = Base64.encodeToString(message.toByteArray(), Base64.DEFAULT);
        if (_log != null) {
            _log.append("[Sending] " + messageString + "\n");
        } else {
            UnityPlayer.UnitySendMessage("Providers", "ReceiveMessage", messageString);
        }
    }

    public static void sendFrontend(String methodName, String methodParameter) {
        if (_log != null) {
            _log.append("[SendingFrontend] " + methodName + "(" + methodParameter + ")\n");
        } else {
            UnityPlayer.UnitySendMessage("FrontendAndroidPlugins", methodName, methodParameter);
        }
    }

    public static void log(String message) {
        if (_log != null) {
            _log.append(message + "\n");
        } else {
            // Outside test mode a log line becomes a LogMessage protobuf and goes through send to
            // the Providers object.
            send(NativePluginMessages.MessageWrapper.newBuilder().setLogMessage(NativePluginMessages.LogMessage.newBuilder().setMessage(message)));
        }
    }

    public static Activity getActivity() {
        // Once set, the test Activity takes precedence over Unity's current Activity.
        return (_testAppActivity == null) ? UnityPlayer.currentActivity : _testAppActivity;
    }

    public static ContentResolver getContentResolver() {
        return getActivity().getContentResolver();
    }

    public static Context getContext() {
        return getActivity();
    }
}
