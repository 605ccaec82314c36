/*
 * Horizontal bar that inflates the shortcut bar layout into itself, wires click listeners to its
 * shortcut icons, timer option icons and timer select button, and stretches these icons to fill
 * its width. Shortcut clicks go to ShortcutClickListener. Timer option clicks go to
 * TimerOptionClickListener, which reports back through setTimerOption. The select button reaches
 * toggleTimerBar through ToggleTimerClickListener. Every constructor calls init, which sets the
 * three view fields from the inflated layout before any other method can use them. Icon height and
 * base width come from IconScaler's cached size.
 */
package ecom.connect.plugins.keyboardplugin.shortcutbar;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ecom.connect.plugins.R;
import ecom.connect.plugins.keyboardplugin.iconscaler.IconScaler;

import java.util.Map;
import java.util.Set;

public class ShortcutBar extends LinearLayout implements ITimerBarToggleable, ITimerOptionSettable {

    /**
     * Scroll view whose first child is the LinearLayout of timer option icons; its visibility is
     * the open or closed state of the timer picker.
     */
    private HorizontalScrollView mTimerOptionsBar;
    /**
     * Button that opens the timer picker and shows the drawable of the currently selected option.
     */
    private ImageView mSelectTimerOptionsButton;
    private LinearLayout mShortCutBarScroll;

    public ShortcutBar(Context context) {
        super(context);
        init();
    }

    public ShortcutBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShortcutBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Rescales only when the bounds changed, and both bars use the full width r - l. The
        // select button is resized by each of the two calls.
        if (changed) {
            scaleBarContent(mShortCutBarScroll, r - l);
            scaleBarContent((LinearLayout) mTimerOptionsBar.getChildAt(0), r - l);
        }
    }

    @Override
    public void toggleTimerBar() {
        // Any visibility other than GONE, including INVISIBLE, counts as open and is switched to
        // GONE.
        if (mTimerOptionsBar.getVisibility() == View.GONE) {
            mTimerOptionsBar.setVisibility(View.VISIBLE);
        } else {
            mTimerOptionsBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTimerOption(int timerOptionId) {
        // The id is searched among all descendants, so it must name an ImageView in the inflated
        // layout. Its drawable is copied to the select button, and then the toggle closes the bar
        // if it was open.
        ImageView buttonView = (ImageView) findViewById(timerOptionId);
        mSelectTimerOptionsButton.setImageDrawable(buttonView.getDrawable());
        toggleTimerBar();
    }

    /**
     * Acts only while the timer bar is closed. An unknown value is logged, but the loop still runs
     * and changes nothing. The map's values are distinct, so at most one entry matches and sets
     * the button's drawable.
     */
    public void setTimerOptionByValue(int optionValue) {
        if (mTimerOptionsBar.getVisibility() == View.GONE) {
            if (!TimerOptionClickListener.TimerOptionsMap.containsValue(optionValue)) {
                Log.e("ShortcutBar", "Error: trying to set timer option that is not in options map");
            }

            Set<Map.Entry<Integer, Integer>> entries = TimerOptionClickListener.TimerOptionsMap.entrySet();
            for (Map.Entry<Integer, Integer> entry: entries) {
                if (entry.getValue() == optionValue) {
                    ImageView buttonView = (ImageView) findViewById(entry.getKey());
                    mSelectTimerOptionsButton.setImageDrawable(buttonView.getDrawable());
                }
            }
        }
    }

    public void setSmsConfig(boolean smsConfig) {
    }

    private void init() {
        // Inflating with this view as parent attaches the layout's children, which is what lets
        // the findViewById calls below find them.
        inflate(getContext(), R.layout.shortcut_bar, this);

        mTimerOptionsBar = (HorizontalScrollView) findViewById(R.id.timer_option_scroll);
        mSelectTimerOptionsButton = (ImageView) findViewById(R.id.btn_select_timer_options);
        mShortCutBarScroll = (LinearLayout) findViewById(R.id.shortcut_bar_scroll);

        // The root's height is set to the icon size before listeners are attached, so the bar is
        // one icon tall.
        View rootLayout = findViewById(R.id.shortcut_bar_root);
        ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
        params.height = IconScaler.getIconPixelSize(getContext());
        rootLayout.setLayoutParams(params);

        initListeners();
    }

    /**
     * Each group shares one listener instance. Only the direct children present at this point get
     * one: those of the shortcut container and those of the timer bar's first child.
     */
    private void initListeners() {
        OnClickListener shortcutListener = new ShortcutClickListener();
        for (int i = 0; i < mShortCutBarScroll.getChildCount(); i++) {
            mShortCutBarScroll.getChildAt(i).setOnClickListener(shortcutListener);
        }

        LinearLayout timerBarScrollContent = (LinearLayout) mTimerOptionsBar.getChildAt(0);
        OnClickListener timerTimeOptionListener = new TimerOptionClickListener(this);
        for (int i = 0; i < timerBarScrollContent.getChildCount(); i++) {
            timerBarScrollContent.getChildAt(i).setOnClickListener(timerTimeOptionListener);
        }

        mSelectTimerOptionsButton.setOnClickListener(new ToggleTimerClickListener(this));
    }

    /**
     * Gives every child, plus the select button, a height equal to the icon size and a width equal
     * to the icon size plus an equal share of the leftover width. A null or empty container is
     * skipped.
     */
    private void scaleBarContent(LinearLayout scrollBarContent, int scrollBarWidth) {
        if(scrollBarContent == null || scrollBarContent.getChildCount() < 1) {
            return;
        }

        // The last iteration targets the select button, which is not one of scrollBarContent's
        // children; that is why one is added to the count.
        int numScrollbarElements = scrollBarContent.getChildCount() + 1; // notice + 1 from toggle view
        int standardWidthPerElement = IconScaler.getIconPixelSize(getContext());
        int numShowableScrollBarElements = scrollBarWidth / standardWidthPerElement;
        // Example: with a width of 1000 and icons of 120, 8 elements fit and 1000 - 960 = 40 px
        // are left. That gives 40 / 8 = 5 extra px each, for a width of 125.
        int remainingWidth = scrollBarWidth - numShowableScrollBarElements * standardWidthPerElement;
        int additionalWidthPerElement = remainingWidth / numShowableScrollBarElements;

        for (int i = 0;i < numScrollbarElements;i++) {
            final View v;
            if(i == numScrollbarElements-1) {
                v = mSelectTimerOptionsButton;
            } else {
                v = scrollBarContent.getChildAt(i);
            }

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = standardWidthPerElement + additionalWidthPerElement;
            params.height = standardWidthPerElement;
            if (i < remainingWidth) {
                // to make sure remaining width is fully covered in the event of non-modulo rest
                params.width++;
            }

            final ViewGroup.LayoutParams paramsFinal = params;

            // The params are applied in a later message on this thread's looper, so that
            // setLayoutParams, which requests a new layout, runs after the current layout pass.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    v.setLayoutParams(paramsFinal);
                }
            });
        }
    }
}
