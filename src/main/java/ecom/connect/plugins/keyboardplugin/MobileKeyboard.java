/*
 * Runs an Android fragment that lays a text entry bar, with an emoji popup, a shortcut bar and a
 * character/message counter, over the host activity, and reports its state through UnityBridge. A
 * caller invokes showMobileKeyboard with the current input and display options. The field is first
 * drawn transparent, and it is revealed only when the EmojiconsPopup's open/close listener sees
 * the soft keyboard open. Closing the soft keyboard clears the field, hides the fragment and sends
 * the typed text to Unity. The flags mIsActive, mTextExpanded and mHideEmojis are shared by the
 * show path, the click listeners and the layout and text listeners, which keep the field's heights
 * and the expand button's size in step with line count and available space.
 */
package ecom.connect.plugins.keyboardplugin;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ecom.connect.plugins.R;
import ecom.connect.plugins.keyboardplugin.iconscaler.IconScaler;
import ecom.connect.plugins.keyboardplugin.shortcutbar.ShortcutBar;
import ecom.connect.unitybridge.UnityBridge;
import ecom.connect.unitybridge.protobuf.NativePluginMessages;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * Every view field is assigned in onCreateView, so showMobileKeyboard and the listeners need that
 * method to have run first; only hideMobileKeyboard checks for a null field.
 */
public class MobileKeyboard extends Fragment {
    private EmojiconsPopup mEmojiKeyboardPopup;
    private EmojiconEditText mEmojiconEditText;
    private ImageView mSwitchKeyboardsButton;
    private ImageView mExpandShortcutsButton;
    private ImageView mExpandTextButton;
    private View mExpandTextButtonBackground;
    private ImageView mSubmitButton;
    private View mMobileKeyboardView;
    private ShortcutBar mShortcutBar;
    /**
     * Set true by showMobileKeyboard and false by onKeyboardClose. While it is false, the popup's
     * keyboard open/close callbacks do nothing, so keyboard changes outside a shown bar send no
     * Unity messages.
     */
    public boolean mIsActive = false;
    /**
     * True while the field is in expanded mode. Only toggleTextExpanded and the matching block in
     * showMobileKeyboard flip it, and the layout listeners read it to pick the field's max height.
     */
    private boolean mTextExpanded = false;
    /**
     * Copy of the last hideEmojis argument. In afterTextChanged it decides between forwarding each
     * text change to Unity and adjusting the button layout.
     */
    private boolean mHideEmojis = false;

    /**
     * Retry counter for the polling runnable in showMobileKeyboard. It is reset to 0 on each show
     * and caps polling at 50 dispatches.
     */
    private int mNumGlobalLayoutDispatches;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment instance and its flag fields survive activity recreation. onCreateView
        // still runs again and replaces the view references.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the views exist. Bottom minus height equals the field's
        // current top, which becomes the root's bottom margin; if the field has not been laid out
        // yet, both values are 0 and so is the margin.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mMobileKeyboardView.getLayoutParams();
        layoutParams.bottomMargin = mEmojiconEditText.getBottom() - mEmojiconEditText.getHeight();
        mMobileKeyboardView.setLayoutParams(layoutParams);
        Bug5497Workaround.assistView(mMobileKeyboardView);

        //capture the system ui visibility changes of the decorview of the activity
        //and reapply the immersive flags whenever they change
        final View decorView = getActivity().getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Any system UI visibility change is immediately overwritten with the fixed value
                // 5894, while the other lifecycle callbacks use 5895.
                decorView.setSystemUiVisibility(5894);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent so the fragment manager attaches the returned view. A
        // generated id gives the root an id no other view uses.
        mMobileKeyboardView = inflater.inflate(R.layout.mobile_keyboard, null, false);
        mMobileKeyboardView.setId(View.generateViewId());
        mEmojiconEditText = (EmojiconEditText) mMobileKeyboardView.findViewById(R.id.emojicon_edit_text);
        mSwitchKeyboardsButton = (ImageView) mMobileKeyboardView.findViewById(R.id.switch_keyboard_btn);
        mExpandShortcutsButton = (ImageView) mMobileKeyboardView.findViewById(R.id.expand_shortcuts_btn);
        mExpandTextButton = (ImageView) mMobileKeyboardView.findViewById(R.id.expand_txt_btn);
        mExpandTextButtonBackground = mMobileKeyboardView.findViewById(R.id.expand_txt_bkg);
        mSubmitButton = (ImageView) mMobileKeyboardView.findViewById(R.id.submit_btn);
        mShortcutBar = (ShortcutBar) mMobileKeyboardView.findViewById(R.id.shortcut_bar);

        // This one pixel size is used throughout the class for button sizes and the shortcut bar
        // height. For the expand-button background only the width is set; its height stays as the
        // layout defines it.
        int iconSize = IconScaler.getIconPixelSize(getActivity());
        // Resize views based on screen resolution
        ViewGroup.LayoutParams switchKeyboardsButtonParams = mSwitchKeyboardsButton.getLayoutParams();
        switchKeyboardsButtonParams.height = iconSize;
        switchKeyboardsButtonParams.width = iconSize;
        mSwitchKeyboardsButton.setLayoutParams(switchKeyboardsButtonParams);

        ViewGroup.LayoutParams expandShortcutsButtonParams = mExpandShortcutsButton.getLayoutParams();
        expandShortcutsButtonParams.height = iconSize;
        expandShortcutsButtonParams.width = iconSize;
        mExpandShortcutsButton.setLayoutParams(expandShortcutsButtonParams);

        ViewGroup.LayoutParams expandTextButtonParams = mExpandTextButton.getLayoutParams();
        expandTextButtonParams.height = iconSize;
        expandTextButtonParams.width = iconSize;
        mExpandTextButton.setLayoutParams(expandTextButtonParams);

        ViewGroup.LayoutParams expandTextButtonBackgroundParams = mExpandTextButtonBackground.getLayoutParams();
        expandTextButtonBackgroundParams.width = iconSize;
        mExpandTextButtonBackground.setLayoutParams(expandTextButtonBackgroundParams);

        ViewGroup.LayoutParams submitButtonParams = mSubmitButton.getLayoutParams();
        submitButtonParams.height = iconSize;
        submitButtonParams.width = iconSize;
        mSubmitButton.setLayoutParams(submitButtonParams);

        // Both calls reach the view fields assigned above, so they must stay after the
        // findViewById lookups.
        setupEmojiKeyboardPopup();
        setupListeners();

        return mMobileKeyboardView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing always asks the input method to hide, and hides the fragment only if the popup
        // still reports the keyboard open.
        hideMobileKeyboard();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape hides the keyboard; every orientation change reapplies the system UI value.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideMobileKeyboard();
        }

        //overwrite the visibility of the soft ui elements (status bar, menu bar...)
        getActivity().getWindow().getDecorView().setSystemUiVisibility(5895);
    }

    @Override
    public void onResume() {
        super.onResume();

        //overwrite the visibility of the soft ui elements (status bar, menu bar...)
        getActivity().getWindow().getDecorView().setSystemUiVisibility(5895);
    }

    /**
     * Does nothing if the popup already reports the soft keyboard open. Otherwise it loads
     * currentInput while keeping text and buttons invisible, sizes the buttons for plain
     * (hideEmojis) or emoji mode, and requests the soft keyboard. It then polls until the popup
     * detects the keyboard; the visible reveal happens in onKeyboardOpen. currentInput must be
     * non-null whenever expandText differs from the current state, because contains and length are
     * called on it.
     */
    public void showMobileKeyboard(String currentInput, boolean hideEmojis, boolean showShortcutBar, boolean expandText, int messageTimerOption, boolean showSmsCounter) {
        Log.d("MobileKeyboard", "showMobileKeyboard: hideEmojis = " + (hideEmojis ? "[true]" : "[false]"));
        // Set before the open check, so the bar is marked active even when the keyboard is already
        // open and nothing else runs.
        mIsActive = true;
        if (!mEmojiKeyboardPopup.isKeyBoardOpen()) {
            mEmojiconEditText.setText(currentInput);
            // Text, background and cursor stay transparent until onKeyboardOpen restores black
            // text on white with a visible cursor.
            mEmojiconEditText.setTextColor(Color.TRANSPARENT);
            mEmojiconEditText.setBackgroundColor(Color.TRANSPARENT);
            mEmojiconEditText.setCursorVisible(false);
            mExpandTextButton.setVisibility(View.INVISIBLE);
            mSwitchKeyboardsButton.setVisibility(View.INVISIBLE);
            mExpandShortcutsButton.setVisibility(View.INVISIBLE);
            mSubmitButton.setVisibility(View.INVISIBLE);

            mHideEmojis = hideEmojis;

            // Plain mode: zero widths collapse the switch, shortcut and submit buttons. Expanded
            // text is collapsed, and an open shortcut bar is closed through its click handler,
            // which also sends KeyboardSettings to Unity.
            if (mHideEmojis) {
                final ViewGroup.LayoutParams layoutParams1 = mSwitchKeyboardsButton.getLayoutParams();
                layoutParams1.width = 0;
                mSwitchKeyboardsButton.setLayoutParams(layoutParams1);

                final ViewGroup.LayoutParams layoutParams = mExpandShortcutsButton.getLayoutParams();
                layoutParams.width = 0;
                mExpandShortcutsButton.setLayoutParams(layoutParams);

                final ViewGroup.LayoutParams layoutParams2 = mSubmitButton.getLayoutParams();
                layoutParams2.width = 0;
                mSubmitButton.setLayoutParams(layoutParams2);

                if (mTextExpanded)
                    toggleTextExpanded();
                if (mShortcutBar.getVisibility() == View.VISIBLE)
                    mExpandShortcutsButton.callOnClick();
                // Without TYPE_TEXT_FLAG_MULTI_LINE the field stays single-line in this mode.
                mEmojiconEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
            } else {
                final ViewGroup.LayoutParams layoutParams1 = mSwitchKeyboardsButton.getLayoutParams();
                // Restores the icon width because an earlier plain-mode call may have left it at
                // 0.
                layoutParams1.width = IconScaler.getIconPixelSize(getActivity());
                mSwitchKeyboardsButton.setLayoutParams(layoutParams1);

                final ViewGroup.LayoutParams layoutParams = mExpandShortcutsButton.getLayoutParams();
                layoutParams.width = IconScaler.getIconPixelSize(getActivity());
                mExpandShortcutsButton.setLayoutParams(layoutParams);

                final ViewGroup.LayoutParams layoutParams2 = mSubmitButton.getLayoutParams();
                layoutParams2.width = IconScaler.getIconPixelSize(getActivity());
                mSubmitButton.setLayoutParams(layoutParams2);

                boolean currentlyShowingShortcutBar = (mShortcutBar.getVisibility() == View.VISIBLE);

                // The bar should show only when showShortcutBar is true and showSmsCounter false,
                // and layout changes only when that target differs from the current visibility.
                // Example: bar visible, showShortcutBar true, showSmsCounter true gives target
                // false, so the bar drops to height 0.
                if (currentlyShowingShortcutBar != (showShortcutBar && !showSmsCounter)) {
                    final ViewGroup.LayoutParams shortcutBarLayoutParams = mShortcutBar.getLayoutParams();

                    int visibility;
                    if (showShortcutBar && !showSmsCounter) {
                        shortcutBarLayoutParams.height = IconScaler.getIconPixelSize(getActivity());
                        visibility = View.VISIBLE;
                        mExpandShortcutsButton.setImageResource(R.drawable.ic_action_collapse_shortcuts);
                    } else {
                        shortcutBarLayoutParams.height = 0;
                        visibility = View.INVISIBLE;
                        mExpandShortcutsButton.setImageResource(R.drawable.ic_action_expand_shortcuts);
                    }

                    mShortcutBar.setLayoutParams(shortcutBarLayoutParams);
                    mShortcutBar.setVisibility(visibility);
                }

                //handles whether the text need to be shown as collapsed or expanded.
                if (mTextExpanded != expandText) {
                    // Same steps as toggleTextExpanded, except that only multi-line input or input
                    // longer than 26 characters releases the top alignment. Example: a
                    // 27-character single line releases it; 26 characters keeps it. The shortcut
                    // deduction follows the showShortcutBar argument, not the bar's current
                    // visibility.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEmojiconEditText.getLayoutParams();
                    if (!mTextExpanded) {
                        //only release the top alignment for multi-line or long text
                        if (currentInput.contains("\n") || currentInput.contains("\r") || currentInput.length() > 26) {
                            params.addRule(RelativeLayout.ALIGN_TOP, 0);
                        }
                        // The field's current bottom becomes its max height, less one icon size
                        // when a shortcut bar was requested.
                        mEmojiconEditText.setMaxHeight(mEmojiconEditText.getBottom() - (showShortcutBar ? IconScaler.getIconPixelSize(getActivity()) : 0));
                        mExpandTextButton.setImageResource(R.drawable.ic_action_collapse_text);
                    } else {
                        params.addRule(RelativeLayout.ALIGN_TOP, R.id.expand_txt_btn);
                        // Collapsed max height is the sum of the submit and expand buttons'
                        // current heights.
                        mEmojiconEditText.setMaxHeight(mSubmitButton.getHeight() + mExpandTextButton.getHeight());
                        mExpandTextButton.setImageResource(R.drawable.ic_action_expand_text);
                    }

                    mTextExpanded = !mTextExpanded;
                    mEmojiconEditText.setLayoutParams(params);
                    mMobileKeyboardView.requestLayout();
                }

                // The timer selection reaches the shortcut bar only in emoji mode.
                mShortcutBar.setTimerOptionByValue(messageTimerOption);

                mEmojiconEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }

            // The counter area follows showSmsCounter in both modes.
            mMobileKeyboardView.findViewById(R.id.loSmsCounter).setVisibility(showSmsCounter ? View.VISIBLE : View.INVISIBLE);

            mExpandShortcutsButton.setEnabled(!showSmsCounter);
            if (showSmsCounter) {
                // The disabled shortcut button gets a different tint from the black used when it
                // is enabled.
                mExpandShortcutsButton.setColorFilter(0xff999999);
            } else {
                mExpandShortcutsButton.setColorFilter(Color.BLACK);
            }

            mMobileKeyboardView.setVisibility(View.VISIBLE);
            mEmojiconEditText.setFocusableInTouchMode(true);
            // The field must hold focus before showSoftInput, which targets this view.
            mEmojiconEditText.requestFocus();
            mMobileKeyboardView.getParent().requestLayout();

            showSoftInput();

            mSubmitButton.requestLayout();
            mMobileKeyboardView.requestLayout();
            mEmojiconEditText.requestLayout();

            //keep dispatching global layout (at most 50 times) until the keyboard is detected as open
            final Handler handler = new Handler();
            mNumGlobalLayoutDispatches = 0;
            // The first run comes after 100 ms and each re-post waits another 100 ms. Each run
            // forces a global layout dispatch so the popup's listener re-checks, and stops once
            // isKeyBoardOpen is true. With the 50 cap, the last dispatch is at about 5000 ms and
            // the run at 5100 ms ends the loop.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mEmojiKeyboardPopup.isKeyBoardOpen() && mNumGlobalLayoutDispatches < 50) {
                        mMobileKeyboardView.getViewTreeObserver().dispatchOnGlobalLayout();
                        handler.postDelayed(this, 100);
                        mNumGlobalLayoutDispatches++;
                    }
                }
            }, 100);

            // Shows the fragment again after an earlier hide by onKeyboardClose or
            // hideMobileKeyboard.
            getFragmentManager().beginTransaction().show(this).commit();
        }
    }

    /**
     * The null check covers calls before onCreateView. This method neither clears mIsActive nor
     * notifies Unity; those happen in onKeyboardClose when the popup detects the keyboard closing.
     */
    public void hideMobileKeyboard() {
        if (mEmojiconEditText != null) {
            // Dropping focusability clears any focus the field holds, so the focus listener may
            // re-enter this method once; the nested call finds the field already unfocusable and
            // repeats the remaining steps.
            mEmojiconEditText.setFocusable(false);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mMobileKeyboardView.getWindowToken(), 0);
            if (mEmojiKeyboardPopup != null && mEmojiKeyboardPopup.isKeyBoardOpen()) {
                // The fragment is hidden here only when the popup still reports the keyboard open.
                getFragmentManager().beginTransaction().hide(this).commit();
            }

        }
    }

    /**
     * Used by showMobileKeyboard and by the switch button when neither keyboard is showing. It
     * sets the window's soft input state and makes an implicit show request for the field.
     */
    private void showSoftInput() {
        Log.d("MobileKeyboardTest", "showSoftInput");
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEmojiconEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void setupEmojiKeyboardPopup() {
        //keep the popup hooked to the root View of the application
        mEmojiKeyboardPopup = new EmojiconsPopup(getActivity().findViewById(android.R.id.content), getActivity());

        //initialize globalLayoutListener
        mEmojiKeyboardPopup.setupOnGlobalLayoutListener();

        //what should we do whenever the emoji popup gets dismissed
        mEmojiKeyboardPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The switch button sets the text-keyboard icon when the popup opens; dismissal,
                // however triggered, restores the emoji icon.
                mSwitchKeyboardsButton.setImageResource(R.drawable.ic_action_keyboard_emoji);
            }
        });

        //what should we do depending on whether the softKeyboard was open or not
        mEmojiKeyboardPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
            @Override
            public void onKeyboardOpen(int keyBoardHeight) {
                Log.d("MobileKeyboard", "OnKeyboardOpen");

                // The popup reports any soft keyboard it detects, so this acts only while the bar
                // is active.
                if (mIsActive) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                    // The rule is added to the existing params object without setLayoutParams; it
                    // takes effect on the requestLayout below.
                    RelativeLayout.LayoutParams newLayout = (RelativeLayout.LayoutParams) mSwitchKeyboardsButton.getLayoutParams();
                    newLayout.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.anchor);
                    mSwitchKeyboardsButton.setVisibility(View.VISIBLE);

                    // Empty text shows the shortcut button and non-empty text the submit button.
                    // afterTextChanged keeps the same either/or as the user types.
                    if (mEmojiconEditText.getText().toString().equals("")) {
                        mExpandShortcutsButton.setVisibility(View.VISIBLE);
                    } else {
                        mSubmitButton.setVisibility(View.VISIBLE);
                    }
                    mEmojiconEditText.setTextColor(Color.BLACK);
                    mEmojiconEditText.setBackgroundColor(Color.WHITE);
                    mEmojiconEditText.setCursorVisible(true);

                    mMobileKeyboardView.setVisibility(View.VISIBLE);
                    mMobileKeyboardView.setBackgroundColor(0x00FF0000);
                    mEmojiconEditText.setFocusableInTouchMode(true);
                    mEmojiconEditText.requestFocus();
                    mMobileKeyboardView.requestLayout();

                    UnityBridge.sendFrontend("OnMobileKeyboardOpen", "");

                    // The shortcut bar's top, in its parent's coordinates, is reported as the
                    // keyboard top. The bar's layout listener reports it again whenever it moves.
                    updateUnityKeyboardHeight(mShortcutBar.getTop());
                }
            }

            @Override
            public void onKeyboardClose() {
                Log.d("MobileKeyboard", "OnKeyboardClose");

                if (mIsActive) {
                    //dismiss the emoji keyboard
                    if (mEmojiKeyboardPopup.isShowing()) {
                        mEmojiKeyboardPopup.dismiss();
                    }

                    mMobileKeyboardView.setVisibility(View.GONE);

                    // Text is read before the clear so Unity receives what was typed, and the
                    // field starts empty on the next show.
                    String msg = mEmojiconEditText.getText().toString();
                    mEmojiconEditText.getText().clear();

                    // Cleared before the hide and the message, so later keyboard callbacks are
                    // ignored until the next showMobileKeyboard.
                    mIsActive = false;
                    mEmojiconEditText.setFocusable(false);

                    //overwrite the visibility of the soft ui elements (status bar, menu bar...)
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(5895);

                    //effectively hide the fragment
                    getFragmentManager().beginTransaction().hide(MobileKeyboard.this).commit();

                    UnityBridge.sendFrontend("OnMobileKeyboardClosed", msg);
                }
            }
        });

        mEmojiKeyboardPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                // Ignores a click that arrives before the field exists or without an emoji.
                if (mEmojiconEditText == null || emojicon == null) {
                    return;
                }

                // Replaces the selected range with the emoji, using min and max so a reversed
                // selection works; a negative start, meaning no selection, appends instead.
                // Example: "abc" with selection 1..2 becomes "a", the emoji, "c".
                int start = mEmojiconEditText.getSelectionStart();
                int end = mEmojiconEditText.getSelectionEnd();
                if (start < 0) {
                    mEmojiconEditText.append(emojicon.getEmoji());
                } else {
                    mEmojiconEditText.getText().replace(Math.min(start, end),
                            Math.max(start, end), emojicon.getEmoji(), 0,
                            emojicon.getEmoji().length());
                }
            }
        });

        mEmojiKeyboardPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // The popup's backspace becomes one synthetic KEYCODE_DEL event dispatched to the
                // field, which handles it as a delete key press.
                KeyEvent event = new KeyEvent(
                        0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                mEmojiconEditText.dispatchKeyEvent(event);
            }
        });
    }

    private void setupListeners() {

        // Each helper attaches listeners to one view; the focus and layout listeners below are
        // added after them.
        setSwitchKeyboardButtonListeners();
        setSubmitButtonListeners();
        setExpandTextButtonListeners();
        setExpandShortcutsButtonListeners();
        setEmojiconEditTextListeners();

        mEmojiconEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard by the same path as onPause.
                if (!hasFocus) {
                    hideMobileKeyboard();
                }
            }
        });
        mShortcutBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Reports only when the top actually moves, so layout passes at the same position
                // send nothing.
                if (top != oldTop)
                    updateUnityKeyboardHeight(top);
            }
        });
        mMobileKeyboardView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs only when the root's bottom moves. The work is posted so its layout changes
                // apply after the current layout pass instead of inside it.
                if (bottom != oldBottom) {
                    mMobileKeyboardView.post(new Runnable() {
                        @Override
                        public void run() {

                            int mEditFieldNewMaxHeight = 0;
                            if (mTextExpanded) {
                                // Expanded: max height is the new bottom, less one icon size if
                                // the shortcut bar is visible. Example: bottom 1200, icon 96, bar
                                // visible gives 1104; hidden bar gives 1200.
                                mEditFieldNewMaxHeight = bottom - (mShortcutBar.getVisibility() == View.VISIBLE ? IconScaler.getIconPixelSize(getActivity()) : 0);
                            } else {
                                mEditFieldNewMaxHeight = mExpandTextButton.getHeight() + mSubmitButton.getHeight();
                            }
                            mEmojiconEditText.setMaxHeight(mEditFieldNewMaxHeight);

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEmojiconEditText.getLayoutParams();
                            // Expanded multi-line text releases the top alignment. Otherwise the
                            // field aligns to the expand button, and for multi-line text the
                            // button gets full icon height and the field a min height of submit
                            // height plus that.
                            if (mTextExpanded && mEmojiconEditText.getLineCount() > 1)
                                params.addRule(RelativeLayout.ALIGN_TOP, 0);
                            else {
                                params.addRule(RelativeLayout.ALIGN_TOP, R.id.expand_txt_btn);
                                if (mEmojiconEditText.getLineCount() > 1) {
                                    final ViewGroup.LayoutParams layoutParams = mExpandTextButton.getLayoutParams();
                                    layoutParams.height = IconScaler.getIconPixelSize(getActivity());
                                    mEmojiconEditText.setMinHeight(mSubmitButton.getHeight() + layoutParams.height);
                                    mExpandTextButton.setLayoutParams(layoutParams);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Three cases: popup hidden with keyboard open shows the popup; both hidden focuses the field
     * and requests both; popup showing dismisses it, and the dismiss listener resets the icon.
     */
    private void setSwitchKeyboardButtonListeners() {
        mSwitchKeyboardsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mEmojiKeyboardPopup.isShowing()) {
                    if (mEmojiKeyboardPopup.isKeyBoardOpen()) { //if emoji popup was closed
                        mEmojiKeyboardPopup.showAtBottom();
                        mSwitchKeyboardsButton.setImageResource(R.drawable.ic_action_keyboard_text);
                    } else { //if both the emoji popup and the keyboard were hidden
                        // Focus comes first so the showSoftInput call below targets the field.
                        mEmojiconEditText.setFocusableInTouchMode(true);
                        mEmojiconEditText.requestFocus();
                        mEmojiKeyboardPopup.showAtBottomPending();
                        showSoftInput();
                        mSwitchKeyboardsButton.setImageResource(R.drawable.ic_action_keyboard_text);
                    }
                } else {
                    mEmojiKeyboardPopup.dismiss();
                }
            }
        });
    }

    private void setSubmitButtonListeners() {
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends and clears but leaves the keyboard up and mIsActive true, unlike
                // onKeyboardClose.
                String msg = mEmojiconEditText.getText().toString();
                mEmojiconEditText.getText().clear();

                UnityBridge.sendFrontend("OnMobileKeyboardSubmit", msg);
            }
        });
    }

    private void setExpandTextButtonListeners() {
        mExpandTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toggleTextExpanded();

                // Unity receives both settings after the toggle, with the shortcut state read from
                // the bar's current visibility.
                final NativePluginMessages.MessageWrapper.Builder message = NativePluginMessages.MessageWrapper.newBuilder();
                message.setKeyboardSettings(NativePluginMessages.KeyboardSettings.newBuilder()
                        .setExpandText(mTextExpanded)
                        .setShowShortcuts(mShortcutBar.getVisibility() == View.VISIBLE)
                        .build());
                UnityBridge.send(message);
            }
        });
    }

    /**
     * Expanding adds ALIGN_TOP with anchor 0, which removes that rule, and sets max height to the
     * field's bottom less one icon if the bar is visible. Collapsing re-anchors to the expand
     * button and caps the height at the two buttons' heights. It sends nothing to Unity; the click
     * listener does that.
     */
    private void toggleTextExpanded() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEmojiconEditText.getLayoutParams();

        if (!mTextExpanded) {
            params.addRule(RelativeLayout.ALIGN_TOP, 0);
            mEmojiconEditText.setMaxHeight(mEmojiconEditText.getBottom() - (mShortcutBar.getVisibility() == View.VISIBLE ? IconScaler.getIconPixelSize(getActivity()) : 0));
            mExpandTextButton.setImageResource(R.drawable.ic_action_collapse_text);
        } else {
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.expand_txt_btn);
            mEmojiconEditText.setMaxHeight(mSubmitButton.getHeight() + mExpandTextButton.getHeight());
            mExpandTextButton.setImageResource(R.drawable.ic_action_expand_text);
        }
        // Flipped after the branch so the branch reads the old state.
        mTextExpanded = !mTextExpanded;
        mEmojiconEditText.setLayoutParams(params);
        mMobileKeyboardView.requestLayout();
    }

    private void setExpandShortcutsButtonListeners() {
        mExpandShortcutsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the bar between height 0, invisible and icon height, visible. When text
                // is expanded, the field's max height grows or shrinks by one icon size to match.
                final ViewGroup.LayoutParams params = mShortcutBar.getLayoutParams();
                int visibility;
                if (mShortcutBar.getVisibility() == View.VISIBLE) {
                    params.height = 0;
                    visibility = View.INVISIBLE;
                    mExpandShortcutsButton.setImageResource(R.drawable.ic_action_expand_shortcuts);
                    if (mTextExpanded) {
                        mEmojiconEditText.setMaxHeight(mEmojiconEditText.getBottom());
                    }
                } else {
                    params.height = IconScaler.getIconPixelSize(getActivity());
                    visibility = View.VISIBLE;
                    mExpandShortcutsButton.setImageResource(R.drawable.ic_action_collapse_shortcuts);

                    int minHeightShortcutBar = IconScaler.getIconPixelSize(getActivity());
                    if (mTextExpanded)
                        mEmojiconEditText.setMaxHeight(mEmojiconEditText.getBottom() - minHeightShortcutBar);
                }

                // The message is built from the new visibility before the params are applied, so
                // Unity gets the state the bar is about to take.
                final NativePluginMessages.MessageWrapper.Builder message = NativePluginMessages.MessageWrapper.newBuilder();
                message.setKeyboardSettings(NativePluginMessages.KeyboardSettings.newBuilder()
                        .setExpandText(mTextExpanded)
                        .setShowShortcuts(visibility == View.VISIBLE)
                        .build());
                UnityBridge.send(message);

                mShortcutBar.setLayoutParams(params);
                mShortcutBar.setVisibility(visibility);
            }
        });
    }

    private void setEmojiconEditTextListeners(){
        mEmojiconEditText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                //the expand text button only takes up space when the text has more than one line
                final ViewGroup.LayoutParams layoutParams = mExpandTextButton.getLayoutParams();
                // Remembers the old height. The params object is changed at once, but
                // setLayoutParams is posted only on a real change; the next layout then finds the
                // height unchanged and stops re-posting.
                int testedHeight = layoutParams.height;

                if (mEmojiconEditText.getLineCount() > 1) {
                    layoutParams.height = IconScaler.getIconPixelSize(getActivity());
                } else {
                    layoutParams.height = 0;
                }

                //if the height of the collapse button had to be adjusted
                if (layoutParams.height != testedHeight) {
                    android.os.Handler handler = new android.os.Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mExpandTextButton.setLayoutParams(layoutParams);
                        }
                    });
                }

                // The field's own height is passed as the container height.
                adjustExpandTextButtonVisibility(bottom - top);
            }
        });

        mEmojiconEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                final TextView txtSmsCounterChars = (TextView) mMobileKeyboardView.findViewById(R.id.txtSmsCounterChars);
                final TextView txtSmsCounterSms = (TextView) mMobileKeyboardView.findViewById(R.id.txtSmsCounterSms);

                // Counter from text length. Up to 160: one message, 160 − length left. 161–306:
                // two messages, 306 − length left. Beyond that, each further 153 adds one message.
                // Examples: 0 gives 160 and 1; 200 gives 106 and 2; 307 gives 152 and 3; 459 gives
                // 0 and 3; 460 gives 152 and 4.
                final int length = s.length();
                int numberOfChars;
                int numberOfSms;

                if (length <= 306) {
                    if (length <= 160) {
                        numberOfChars = 160 - length;
                        numberOfSms = 1;
                    } else {
                        numberOfChars = 306 - length;
                        numberOfSms = 2;
                    }
                } else {
                    numberOfChars = 152 - (length - 307) % 153;
                    numberOfSms = 3 + (length - 307) / 153;
                }

                txtSmsCounterChars.setText(Integer.toString(numberOfChars));
                txtSmsCounterSms.setText(Integer.toString(numberOfSms));

                // Plain mode forwards every change to Unity. Emoji mode sends nothing here and
                // adjusts the buttons instead.
                if (mHideEmojis)  {
                    UnityBridge.sendFrontend("OnMobileKeyboardTextChanged", s.toString());
                } else {
                    final ViewGroup.LayoutParams layoutParams = mExpandTextButton.getLayoutParams();
                    //collapse the expand text button if the text is one line or less
                    int newSubmitButtonVisibility;

                    // More than one line gives the expand button full icon height and shows
                    // submit. One line collapses it to height 0 and hides submit only when the
                    // text is empty. The shortcut button always takes the opposite visibility of
                    // submit.
                    if (mEmojiconEditText.getLineCount() > 1) {
                        layoutParams.height = IconScaler.getIconPixelSize(getActivity());
                        newSubmitButtonVisibility = View.VISIBLE;
                    } else {
                        layoutParams.height = 0;
                        //hide if text is empty
                        if (s.length() == 0 && !mHideEmojis) {
                            newSubmitButtonVisibility = View.INVISIBLE;
                        } else {
                            newSubmitButtonVisibility = View.VISIBLE;
                        }
                    }
                    mSubmitButton.setVisibility(newSubmitButtonVisibility);
                    mExpandShortcutsButton.setVisibility((newSubmitButtonVisibility == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
                    // Min height is one submit-button height when the expand button is collapsed
                    // and two otherwise. Example: submit 96 gives 96 or 192.
                    mEmojiconEditText.setMinHeight(mSubmitButton.getHeight() * (layoutParams.height == 0 ? 1 : 2));

                    mExpandTextButton.setLayoutParams(layoutParams);

                    adjustExpandTextButtonVisibility( mMobileKeyboardView.getHeight());
                    mMobileKeyboardView.requestLayout();
                }
            }
        });
    }

    /**
     * Shows the background in place of the button when the container is no taller than the two
     * buttons together and the field cannot scroll either way. Example: buttons 96 + 96 = 192,
     * container 180, no scrolling shows the background; a container of 200 shows the button.
     */
    private void adjustExpandTextButtonVisibility(int containerHeight){
        if (containerHeight <= (mExpandTextButton.getHeight() + mSubmitButton.getHeight())
                && !mEmojiconEditText.canScrollVertically(1) && !mEmojiconEditText.canScrollVertically(-1)) {
            //show the background instead of the button when there is enough space
            mExpandTextButton.setVisibility(View.INVISIBLE);
            mExpandTextButtonBackground.setVisibility(View.VISIBLE);
        } else {
            mExpandTextButton.setVisibility(View.VISIBLE);
            mExpandTextButtonBackground.setVisibility(View.INVISIBLE);
        }
    }

    private void updateUnityKeyboardHeight(int newTop) {
        // The top is sent as a decimal string, for example 842 becomes "842".
        UnityBridge.sendFrontend("OnMobileKeyboardTopChanged", Integer.toString(newTop));
    }
}
