/*
 * Turns a click on a shortcut icon into the fixed name mapped from its view id. The name is sent
 * to Unity as a KeyboardShortcut inside a MessageWrapper through UnityBridge.send. Ids missing
 * from the map are only logged.
 */
package ecom.connect.plugins.keyboardplugin.shortcutbar;

import android.util.Log;
import android.view.View;

import ecom.connect.plugins.R;
import ecom.connect.unitybridge.UnityBridge;
import ecom.connect.unitybridge.protobuf.NativePluginMessages;

import java.util.HashMap;
import java.util.Map;

class ShortcutClickListener implements View.OnClickListener {
    /**
     * Static and filled once at class load, so all listener instances share it.
     */
    private static final Map<Integer, String> mshortcutIdMap = new HashMap<>();
    static {
        mshortcutIdMap.put(R.id.camera_icon, "camera");
        mshortcutIdMap.put(R.id.gallery_icon, "gallery");
        mshortcutIdMap.put(R.id.sticker_icon, "sticker");
        mshortcutIdMap.put(R.id.sticker_icon3d, "sticker3d");
    }

    @Override
    public void onClick(View view) {
        if (!mshortcutIdMap.containsKey(view.getId())) {
            Log.e("ShortcutBar", "ERROR: Clicked shortcut is not present in map of implemented shortcuts");
        } else {
            NativePluginMessages.MessageWrapper.Builder message = NativePluginMessages.MessageWrapper.newBuilder();
            message.setKeyboardShortcut(NativePluginMessages.KeyboardShortcut.newBuilder()
                    .setShortcut(mshortcutIdMap.get(view.getId()))
                    .build());
            UnityBridge.send(message);
        }
    }


}
