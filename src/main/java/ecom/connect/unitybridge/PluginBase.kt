package ecom.connect.unitybridge

import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Base of every plug-in Unity creates by name. A plug-in is a Fragment so it can be added to the
 * activity when it needs activity results; one never added still reaches the activity as its
 * context.
 */
open class PluginBase : Fragment() {
    /** Called by Unity once, after it created the plug-in. */
    open fun onInitialize() {
    }

    /**
     * A plug-in never added to an activity has no context of its own, so the Unity activity stands
     * in.
     */
    override fun getContext(): Context = super.getContext() ?: UnityBridge.getActivity()

    /** The handler runs with the receiver as this, so it can read resultCode. */
    fun registerBroadcastReceiver(action: String, handler: BroadcastReceiver.(Intent) -> Unit) {
        // Each call makes its own receiver, so registering one action twice runs the handler
        // twice.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = handler(intent)
        }
        context.registerReceiver(receiver, IntentFilter(action))
    }
}
