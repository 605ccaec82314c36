package ecom.connect.plugins.keyboardplugin;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ecom.connect.plugins.R;
import ecom.connect.start.UnityHost;
import ecom.connect.unitybridge.protobuf.NativePluginMessages.KeyboardSettings;
import ecom.connect.unitybridge.protobuf.NativePluginMessages.MessageWrapper;
import github.ankushsachdeva.emojicon.EmojiconEditText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KeyboardPluginTest {
    private Activity activity;
    private final KeyboardPlugin keyboard = new KeyboardPlugin();
    private EmojiconEditText field;

    @Before
    public void setUp() {
        // Launching first gives onInitialize a fresh activity and an empty message list; idling
        // runs whatever it posted to the main thread before a test opens the keyboard.
        activity = UnityHost.launch();
        keyboard.onInitialize();
        UnityHost.idleMainLooper();
    }

    private void open(String text, boolean hideEmojis, boolean showShortcuts, int timer, boolean smsCounter) {
        keyboard.openKeyboard(text, hideEmojis, showShortcuts, false, timer, smsCounter);
        UnityHost.idleMainLooper();
        // Without this, the input method's show request never shrinks the display's visible frame,
        // and no global layout pass reports where the keyboard sits.
        UnityHost.syncSoftKeyboard(activity);
        // The field is looked up only after the keyboard has opened and the looper has run.
        field = activity.findViewById(R.id.emojicon_edit_text);
        UnityPlayer.sentMessages.clear();
    }

    /**
     * Keeps only frontend calls, formatted as "Method(argument)", so {"FrontendAndroidPlugins",
     * "OnMobileKeyboardSubmit", "See you"} becomes "OnMobileKeyboardSubmit(See you)".
     */
    private List<String> frontend() {
        List<String> calls = new ArrayList<>();
        for (String[] message : UnityPlayer.sentMessages) {
            if (message[0].equals("FrontendAndroidPlugins")) {
                calls.add(message[1] + "(" + message[2] + ")");
            }
        }
        return calls;
    }

    private MessageWrapper lastMessage() throws Exception {
        MessageWrapper last = null;
        for (String[] message : UnityPlayer.sentMessages) {
            // Each Providers message replaces the one before, so the result is the most recent
            // one, or null if none was sent.
            last = message[0].equals("Providers") ? UnityHost.decode(message) : last;
        }
        return last;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        UnityHost.idleMainLooper();
    }

    @Test
    public void theKeyboardOpensWithTheTextAndClosesWithIt() {
        keyboard.openKeyboard("Hello", false, true, false, 6, false);
        UnityHost.idleMainLooper();
        UnityHost.syncSoftKeyboard(activity);
        List<String> opened = frontend();
        assertEquals("Hello", ((TextView) activity.findViewById(R.id.emojicon_edit_text)).getText().toString());
        // Passing the list as the assertion message shows every call that was sent if the check
        // fails.
        assertTrue(opened.toString(), opened.contains("OnMobileKeyboardOpen()"));
        assertTrue(opened.toString(), opened.stream().anyMatch(call -> call.startsWith("OnMobileKeyboardTopChanged(")));

        UnityPlayer.sentMessages.clear();
        keyboard.closeKeyboard();
        UnityHost.idleMainLooper();
        UnityHost.syncSoftKeyboard(activity);
        // Closing reports the text the field held at that moment as its argument.
        assertEquals(List.of("OnMobileKeyboardClosed(Hello)"), frontend());
        // The field's parent container is hidden with GONE, so it no longer takes up layout space.
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.emojicon_edit_text).getParent()).getVisibility());
    }

    @Test
    public void submitSendsTheTextAndEmptiesTheField() {
        open("", false, true, 12, false);
        field.setText("See you");
        click(R.id.submit_btn);
        assertEquals(List.of("OnMobileKeyboardSubmit(See you)"), frontend());
        // After submitting, the field is emptied.
        assertEquals("", field.getText().toString());
    }

    @Test
    public void typingCountsSmsCharactersAndParts() {
        open("", false, false, 12, true);
        TextView chars = activity.findViewById(R.id.txtSmsCounterChars);
        TextView parts = activity.findViewById(R.id.txtSmsCounterSms);
        assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.loSmsCounter)).getVisibility());
        // Each row is {text length, count shown, parts shown}. The numbers follow 160 characters
        // for one part and 153 for each part of a longer message. For example, 161 needs two parts
        // (306 characters), leaving 145; 307 needs three (459), leaving 152; 460 needs four (612),
        // leaving 152.
        int[][] lengthCharsParts = {{100, 60, 1}, {160, 0, 1}, {161, 145, 2}, {306, 0, 2}, {307, 152, 3}, {460, 152, 4}};
        for (int[] expected : lengthCharsParts) {
            field.setText("x".repeat(expected[0]));
            assertEquals(String.valueOf(expected[1]), chars.getText().toString());
            assertEquals(String.valueOf(expected[2]), parts.getText().toString());
        }
        // The counter updates locally and sends nothing to Unity's frontend.
        assertEquals(List.of(), frontend());
    }

    @Test
    public void withoutEmojisEveryEditGoesToUnity() {
        open("", true, false, 12, false);
        field.setText("ab");
        // With emojis hidden, the setText reaches Unity at once as a single
        // OnMobileKeyboardTextChanged call.
        assertEquals(List.of("OnMobileKeyboardTextChanged(ab)"), frontend());
    }

    @Test
    public void theExpandButtonsSendTheSettings() throws Exception {
        open("", false, true, 12, false);
        click(R.id.expand_txt_btn);
        // Each click sends the whole KeyboardSettings message. Here expandText has turned on,
        // while showShortcuts is still true from open.
        assertEquals(KeyboardSettings.newBuilder().setExpandText(true).setShowShortcuts(true).build(),
                lastMessage().getKeyboardSettings());
        click(R.id.expand_shortcuts_btn);
        assertEquals(KeyboardSettings.newBuilder().setExpandText(true).setShowShortcuts(false).build(),
                lastMessage().getKeyboardSettings());
        // Turning shortcuts off hides the shortcut bar with INVISIBLE, which keeps its space in
        // the layout.
        assertEquals(View.INVISIBLE, ((View) activity.findViewById(R.id.shortcut_bar)).getVisibility());
    }

    @Test
    public void eachShortcutIconSendsItsShortcut() throws Exception {
        open("", false, true, 12, false);
        int[] icons = {R.id.camera_icon, R.id.gallery_icon, R.id.sticker_icon, R.id.sticker_icon3d};
        List<String> sent = new ArrayList<>();
        for (int icon : icons) {
            click(icon);
            sent.add(lastMessage().getKeyboardShortcut().getShortcut());
        }
        // The icons are clicked in this order, so each position pairs an icon with the shortcut
        // name it sent.
        assertEquals(List.of("camera", "gallery", "sticker", "sticker3d"), sent);
    }

    @Test
    public void theTimerButtonOpensTheOptionsAndAnOptionBecomesItsIcon() throws Exception {
        open("", false, true, 9, false);
        ImageView button = activity.findViewById(R.id.btn_select_timer_options);
        ImageView oneWeek = activity.findViewById(R.id.timer_option_1w);
        // With timer 9, the button starts with the one-week option's drawable; assertSame checks
        // that it is the very same object.
        assertSame(oneWeek.getDrawable(), button.getDrawable());

        click(R.id.btn_select_timer_options);
        View options = activity.findViewById(R.id.timer_option_scroll);
        assertEquals(View.VISIBLE, options.getVisibility());
        // The options row inside the scroll view holds 13 options.
        assertEquals(13, ((LinearLayout) ((android.view.ViewGroup) options).getChildAt(0)).getChildCount());

        click(R.id.timer_option_1h);
        // Choosing the one-hour option sends KeyboardTime 6, moves that option's drawable onto the
        // button and closes the list.
        assertEquals(6, lastMessage().getKeyboardTime().getTime());
        assertSame(((ImageView) activity.findViewById(R.id.timer_option_1h)).getDrawable(), button.getDrawable());
        assertEquals(View.GONE, options.getVisibility());
    }

    @Test
    public void anEmojiFromThePopupGoesInAtTheCursorAndBackspaceDeletes() {
        open("ab", false, true, 12, false);
        // The cursor goes between "a" and "b".
        field.setSelection(1);
        click(R.id.switch_keyboard_btn);
        // The emoji popup is held in the private field mEmojiKeyboardPopup of the fragment tagged
        // "mobilekeyboard", so it is read by reflection.
        PopupWindow popup = ReflectionHelpers.getField(activity.getFragmentManager().findFragmentByTag("mobilekeyboard"), "mEmojiKeyboardPopup");
        assertTrue(popup.isShowing());
        LinearLayout keys = (LinearLayout) popup.getContentView();

        keys.getChildAt(0).performClick();
        // The first key inserts one emoji, two UTF-16 units, at the cursor.
        assertEquals("a\uD83D\uDE00b", field.getText().toString());
        keys.getChildAt(keys.getChildCount() - 1).performClick();
        // The last key is backspace, and it removes both units of the emoji at once.
        assertEquals("ab", field.getText().toString());
    }
}
