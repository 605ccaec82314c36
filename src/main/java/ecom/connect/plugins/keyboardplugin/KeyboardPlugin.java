/*
 * Lets Unity-side callers open and close a MobileKeyboard fragment. onInitialize creates the
 * fragment, places it hidden in the activity's content view and stores it in a static field.
 * openKeyboard and closeKeyboard post their work to the UI thread, because fragment and view
 * changes must happen there. onInitialize must run before either, or mobileKeyboard is null.
 */
package ecom.connect.plugins.keyboardplugin;

import ecom.connect.unitybridge.PluginBase;
import ecom.connect.unitybridge.UnityBridge;

public class KeyboardPlugin extends PluginBase {

    /**
     * Static, so every plugin instance shares the keyboard created by the latest onInitialize.
     */
    private static MobileKeyboard mobileKeyboard;

    @Override
    public void onInitialize() {
        mobileKeyboard = new MobileKeyboard();
        // replace removes any fragment already in the content container before adding the
        // keyboard, and hide keeps it invisible until openKeyboard.
        UnityBridge.getActivity().getFragmentManager().beginTransaction().replace(android.R.id.content, mobileKeyboard, "mobilekeyboard").hide(mobileKeyboard).commit();
    }

    public void openKeyboard(final String input, final boolean hideEmojis, final boolean showShortcuts, final boolean expandText, final int messageTimeOption, final boolean showSmsCounter) {
        UnityBridge.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mobileKeyboard.showMobileKeyboard(input, hideEmojis, showShortcuts, expandText, messageTimeOption, showSmsCounter);
            }
        });
    }

    public void closeKeyboard() {
        UnityBridge.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mobileKeyboard.hideMobileKeyboard();
            }
        });
    }

}
