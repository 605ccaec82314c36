/*
 * Turns a click on a timer option icon into a KeyboardTime message for Unity, then tells the bar
 * so it can show the choice. TimerOptionsMap, keyed by view id, gives the numeric code that is
 * sent. ShortcutBar reads the same map in reverse to find the icon for a code. The static map is
 * built once at class load and shared by every instance.
 */
package ecom.connect.plugins.keyboardplugin.shortcutbar;

import android.view.View;

import ecom.connect.plugins.R;
import ecom.connect.unitybridge.UnityBridge;
import ecom.connect.unitybridge.protobuf.NativePluginMessages;

import java.util.HashMap;
import java.util.Map;

class TimerOptionClickListener implements View.OnClickListener {
    /**
     * The codes run from 0 to 12 and each is mapped from exactly one view id, so the values in
     * TimerOptionsMap are unique, which the reverse lookup in ShortcutBar depends on.
     */
    private static final class TimerOptions {
        public static final int OPTION_5S = 0;
        public static final int OPTION_10S = 1;
        public static final int OPTION_15S = 2;
        public static final int OPTION_30S = 3;
        public static final int OPTION_1MIN = 4;
        public static final int OPTION_5MIN = 5;
        public static final int OPTION_1H = 6;
        public static final int OPTION_6H = 7;
        public static final int OPTION_1D = 8;
        public static final int OPTION_1W = 9;
        public static final int OPTION_1M = 10;
        public static final int OPTION_1Y = 11;
        public static final int OPTION_INFINITE = 12;
    }
    /**
     * Package-private so that ShortcutBar can search it by value.
     */
    static final Map<Integer, Integer> TimerOptionsMap = new HashMap<>();
    static {
        TimerOptionsMap.put(R.id.timer_option_5s, TimerOptions.OPTION_5S);
        TimerOptionsMap.put(R.id.timer_option_10s, TimerOptions.OPTION_10S);
        TimerOptionsMap.put(R.id.timer_option_15s, TimerOptions.OPTION_15S);
        TimerOptionsMap.put(R.id.timer_option_30s, TimerOptions.OPTION_30S);
        TimerOptionsMap.put(R.id.timer_option_1min, TimerOptions.OPTION_1MIN);
        TimerOptionsMap.put(R.id.timer_option_5min, TimerOptions.OPTION_5MIN);
        TimerOptionsMap.put(R.id.timer_option_1h, TimerOptions.OPTION_1H);
        TimerOptionsMap.put(R.id.timer_option_6h, TimerOptions.OPTION_6H);
        TimerOptionsMap.put(R.id.timer_option_1d, TimerOptions.OPTION_1D);
        TimerOptionsMap.put(R.id.timer_option_1w, TimerOptions.OPTION_1W);
        TimerOptionsMap.put(R.id.timer_option_1m, TimerOptions.OPTION_1M);
        TimerOptionsMap.put(R.id.timer_option_1y, TimerOptions.OPTION_1Y);
        TimerOptionsMap.put(R.id.timer_option_infinite, TimerOptions.OPTION_INFINITE);
    }

    /**
     * Held through the interface; ShortcutBar passes itself as this callback.
     */
    private ITimerOptionSettable mShortcutBar;

    public TimerOptionClickListener(ITimerOptionSettable timerOptionSettable) {
        mShortcutBar = timerOptionSettable;
    }

    @Override
    public void onClick(View view) {
        // The clicked view's id must be one of the mapped timer option ids, because the code sent
        // is looked up from it in TimerOptionsMap.
        int timerOptionId = view.getId();

        // send selected time to Unity
        NativePluginMessages.MessageWrapper.Builder message = NativePluginMessages.MessageWrapper.newBuilder();
        message.setKeyboardTime(NativePluginMessages.KeyboardTime.newBuilder()
                .setTime(TimerOptionsMap.get(timerOptionId))
                .build());
        // Unity gets the code first. setTimerOption then copies the clicked icon onto the select
        // button and toggles the options bar, which closes it when it is open.
        UnityBridge.send(message);

        // handle UI
        mShortcutBar.setTimerOption(timerOptionId);
    }
}
