/*
 * Stores string values in the activity's private SharedPreferences, read and written by key
 * through this plugin.
 */
package ecom.connect.plugins

import android.content.Context
import android.content.SharedPreferences
import ecom.connect.unitybridge.PluginBase
import ecom.connect.unitybridge.UnityBridge

class AndroidPreferencesPlugin : PluginBase() {

    private val pref: SharedPreferences = UnityBridge.getActivity().getPreferences(Context.MODE_PRIVATE)

    fun readValue(key: String) = pref.getString(key, "")

    fun writeValue(key: String, value: String) {
        val editor = pref.edit()
        editor.putString(key, value)
        // apply updates the in-memory values at once and writes them to disk in the background.
        editor.apply()
    }

}
