/*
 * Callback through which TimerOptionClickListener hands back the clicked timer option's view id.
 */
package ecom.connect.plugins.keyboardplugin.shortcutbar;

interface ITimerOptionSettable {
    void setTimerOption(int timerOptionId);
}
