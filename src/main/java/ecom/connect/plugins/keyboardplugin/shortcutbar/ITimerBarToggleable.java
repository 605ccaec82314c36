/*
 * Callback that ToggleTimerClickListener uses to show or hide the timer options bar.
 */
package ecom.connect.plugins.keyboardplugin.shortcutbar;

interface ITimerBarToggleable {
    void toggleTimerBar();
}
