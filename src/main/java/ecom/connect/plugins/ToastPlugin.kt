package ecom.connect.plugins

import android.widget.Toast
import ecom.connect.unitybridge.PluginBase
import ecom.connect.unitybridge.UnityBridge

/**
 * Toast plugin callable from Unity.
 */
class ToastPlugin:PluginBase() {

    fun showToast(text: String){
        // Run the following lines on UI thread
        // Toast.maketext must run on UI Thread.
        UnityBridge.getActivity().runOnUiThread {
            // LENGTH_SHORT shows briefly; each call queues a new toast rather than replacing one
            // already shown.
            val toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
