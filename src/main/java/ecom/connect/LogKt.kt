/*
 * Writes a message to logcat under the tag Unity and also forwards it to UnityBridge.
 */
package ecom.connect

import android.util.Log

import ecom.connect.unitybridge.UnityBridge

fun log(s: String) {
    Log.d("Unity", s)
    UnityBridge.log(s)
}
