/*
 * Tests, under Robolectric, a WebTexture that draws an off-screen WebView into a 64 by 32 bitmap.
 * setUp builds the texture on its own thread while it pumps the main looper, then reads the
 * private webView by reflection. Several tests swap in RecordingWebView to capture forwarded input
 * and to paint a known red row. The tests cover page and script loading, touch, key and scroll
 * forwarding, overlay placement in the activity's content view, the flip into the bitmap, and the
 * log message sent to Unity when a bitmap becomes a texture.
 */
package software.zaltavel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ecom.connect.TextureUtils;
import ecom.connect.start.UnityHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebTextureTest {
    private Activity activity;
    private WebTexture texture;
    private WebView webView;

    /** Unity makes the texture on its own thread, which waits for the UI thread to make the view. */
    @Before
    public void setUp() throws Exception {
        activity = UnityHost.launch();
        // A one-slot array lets the lambda hand back the texture, since a lambda may only capture
        // effectively final locals.
        WebTexture[] made = new WebTexture[1];
        Thread unity = new Thread(() -> made[0] = new WebTexture(activity, 64, 32, 7));
        unity.start();
        // A plain join would block for good, because the main looper would never run the view work
        // the constructor waits for, so the loop runs pending main-thread tasks and then waits up
        // to 10 ms at a time.
        while (unity.isAlive()) {
            UnityHost.idleMainLooper();
            unity.join(10);
        }
        // The thread has ended and been joined, so its write to made[0] is visible here.
        texture = made[0];
        webView = ReflectionHelpers.getField(texture, "webView");
    }

    /**
     * Records what reaches it and, as a view draws its visible part at its scroll offset, draws a
     * red top row there, where Robolectric's WebView draws nothing.
     */
    static class RecordingWebView extends WebView {
        final List<String> received = new ArrayList<>();

        RecordingWebView(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            received.add(MotionEvent.actionToString(event.getAction()) + " " + (int) event.getX() + "," + (int) event.getY());
            // Returning true reports the event as handled.
            return true;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Entries take the form action:keyCode:metaState, for example 0:29:1 for a down press
            // of A with shift.
            received.add(event.getAction() + ":" + event.getKeyCode() + ":" + event.getMetaState());
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            Paint red = new Paint();
            red.setColor(Color.RED);
            canvas.drawRect(getScrollX(), getScrollY(), getScrollX() + 64, getScrollY() + 1, red);
        }
    }

    @Test
    public void pagesAndScriptsLoadIntoTheOffScreenView() {
        assertSame(activity, webView.getContext());
        texture.loadUrl("https://example.org/");
        assertEquals("https://example.org/", shadowOf(webView).getLastLoadedUrl());
        texture.executeJavaScript("go()");
        // executeJavaScript reaches the view as a javascript: URL.
        assertEquals("javascript:go()", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void inputReachesTheView() {
        RecordingWebView recording = new RecordingWebView(activity);
        ReflectionHelpers.setField(texture, "webView", recording);

        // One click becomes a down and an up event at the same point.
        texture.click(5, 6);
        texture.motionMove(7, 8);
        texture.keyPress(KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON);
        texture.scrollBy(0, 20);

        assertEquals(java.util.Arrays.asList("ACTION_DOWN 5,6", "ACTION_UP 5,6", "ACTION_MOVE 7,8",
                "0:29:1", "1:29:1"), recording.received);
        // The scroll is applied to the view itself, taking scrollY from 0 to 20.
        assertEquals(20, recording.getScrollY());
    }

    @Test
    public void theOverlayShowsTheViewAtItsPlaceAndHidesIt() {
        texture.showOverlay(10, 20, 30, 40);
        // The overlay is only checked after the main looper has been idled, while the effect of
        // hideOverlay below is checked at once.
        UnityHost.idleMainLooper();
        FrameLayout overlay = (FrameLayout) webView.getParent();
        assertSame(activity.findViewById(android.R.id.content), overlay.getParent());
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(30, place.width);
        assertEquals(40, place.height);
        assertEquals(10, place.leftMargin);
        assertEquals(20, place.topMargin);

        texture.hideOverlay();
        assertNull(webView.getParent());
        assertEquals(0, overlay.getChildCount());
    }

    @Test
    public void theViewIsDrawnFlippedIntoTheBitmap() {
        RecordingWebView recording = new RecordingWebView(activity);
        ReflectionHelpers.setField(texture, "webView", recording);
        texture.updateTexture();
        Bitmap bitmap = ReflectionHelpers.getField(texture, "bitmap");
        // The view's top row lands in the bitmap's last row, 31, and row 0 stays empty, so the
        // image is flipped vertically.
        assertEquals(Color.RED, bitmap.getPixel(5, 31));
        assertEquals(0, bitmap.getPixel(5, 0));

        // A scrolled view's visible part fills the texture from its corner.
        bitmap.eraseColor(0);
        // After the scroll the red row sits at view position 3,4. It still arrives at x 0 in
        // bottom row 31, so the texture follows the scroll offset.
        recording.scrollTo(3, 4);
        texture.updateTexture();
        assertEquals(Color.RED, bitmap.getPixel(0, 31));
    }

    @Test
    public void aBitmapBecomesATexture() throws Exception {
        // Robolectric has a current EGL context and no GL errors, so gl { } logs nothing of its own.
        TextureUtils.INSTANCE.fromBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        List<String> logged = new ArrayList<>();
        // Each message sent to Unity is decoded to get its log text.
        for (String[] message : UnityPlayer.sentMessages) {
            logged.add(UnityHost.decode(message).getLogMessage().getMessage());
        }
        // Exactly one message is expected, and it names texture id 0.
        assertEquals(java.util.Arrays.asList("created texture 0"), logged);
    }
}
