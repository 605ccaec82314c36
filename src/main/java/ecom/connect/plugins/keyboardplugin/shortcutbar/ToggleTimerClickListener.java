/*
 * Click listener for the timer select button that forwards each click to toggleTimerBar on the
 * object given at construction.
 */
package ecom.connect.plugins.keyboardplugin.shortcutbar;

import android.view.View;

class ToggleTimerClickListener implements View.OnClickListener {
    private ITimerBarToggleable mShortcutBar;

    public ToggleTimerClickListener(ITimerBarToggleable timerToggleable) {
        mShortcutBar = timerToggleable;
    }

    @Override
    public void onClick(View view) {
        mShortcutBar.toggleTimerBar();
    }
}
