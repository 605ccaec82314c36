// Stand-in for Unity's player (the host engine, not rebuilt here): a plain view that makes its
// activity the current one and records each message the plug-ins send to Unity's C# side.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /** Every UnitySendMessage call as {object, method, text}, oldest first. */
    public static final List<String[]> sentMessages = new CopyOnWriteArrayList<>();

    /** What the player's soft-input runnables handed to the engine, oldest first. */
    public final List<String> softInputEvents = new CopyOnWriteArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        currentActivity = (Activity) context;
    }

    /**
     * Unity hands this to the named C# object; the stub only records and prints it.
     */
    public static void UnitySendMessage(String gameObject, String method, String text) {
        sentMessages.add(new String[] {gameObject, method, text});
        System.out.println("[Unity] " + gameObject + "." + method + "(" + text.replace("\n", "") + ")");
    }

    final void nativeSetInputString(String text) {
        softInputEvents.add("setInputString:" + text);
    }

    final void nativeSoftInputClosed() {
        softInputEvents.add("softInputClosed");
    }

    static void access$16600(UnityPlayer player) {
        player.softInputEvents.add("softInputCanceled");
    }

    /** The player's base of work posted to the engine's thread. */
    abstract class d implements Runnable {
        d(byte ignored) {
        }

        public abstract void a();

        @Override
        public final void run() {
            a();
        }
    }
}
