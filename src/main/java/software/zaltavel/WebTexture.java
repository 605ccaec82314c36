/*
 * Renders a WebView off screen into a bitmap and copies that bitmap into an existing OpenGL
 * texture, while passing synthetic touch, scroll and key input to the page. The constructor posts
 * the overlay setup, then builds the WebView on the activity's UI thread and waits for that. Every
 * later WebView access is posted to the UI thread as well. updateTexture blocks until the UI
 * thread has drawn into the shared bitmap, then uploads it from the calling thread, which must
 * hold the GL context. showOverlay and hideOverlay move the same WebView into and out of a
 * full-screen layer.
 */
package software.zaltavel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WebTexture {
    private static final String TAG = "software.zaltavel";

    /**
     * Must be an Activity, because the constructor casts the given context and posts all view work
     * through its runOnUiThread.
     */
    private Activity unityActivity;

    /**
     * Names an already allocated GL texture; updateTexture writes into it with texSubImage2D,
     * which needs existing storage of at least width by height.
     */
    private int textureName;
    private int width;
    private int height;

    private WebView webView;
    private WebViewClient webViewClient;
    /**
     * Reused for every frame: the UI thread draws into it and the GL thread reads it, and the
     * latch in updateTexture orders the two.
     */
    private Bitmap bitmap;
    /**
     * Full-screen layer that holds the WebView only while showOverlay has placed it there.
     */
    private FrameLayout overlay;

    public WebTexture(Context context, int width, int height, int textureName) {

        // On API levels above LOLLIPOP this lets draw() render the whole document instead of only
        // the visible part.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            WebView.enableSlowWholeDocumentDraw();

        this.unityActivity = (Activity) context;
        this.width = width;
        this.height = height;
        this.webViewClient = new WebViewClient();
        this.textureName = textureName;
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.overlay = new FrameLayout(unityActivity);

        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted before initWebView posts its own task, so the overlay is attached first.
                WebTexture.this.unityActivity.addContentView(overlay, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                overlay.setFocusable(true);
                overlay.setFocusableInTouchMode(true);
            }
        });

        initWebView();
    }

    /**
     * Both events are posted in order, so the page sees the down before the up at the same point.
     */
    public void click(int x, int y) {
        motionDown(x, y);
        motionUp(x, y);
    }

    public void motionDown(int x, int y) {
        final long time = SystemClock.uptimeMillis();
        // Down time and event time are equal and meta state is zero.
        final MotionEvent event = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.dispatchTouchEvent(event);
            }
        });
    }

    public void motionUp(int x, int y) {
        final long time = SystemClock.uptimeMillis();
        final MotionEvent event = MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0);
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.dispatchTouchEvent(event);
            }
        });
    }

    public void motionMove(int x, int y) {
        final long time = SystemClock.uptimeMillis();
        final MotionEvent event = MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0);
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.dispatchTouchEvent(event);
            }
        });
    }

    public void scrollBy(final int x, final int y) {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.scrollBy(x, y);
            }
        });
    }

    public void keyPress(int keyCode, int metaModifier) {
        keyDown(keyCode, metaModifier);
        keyUp(keyCode, metaModifier);
    }

    public void keyDown(int keyCode, int metaModifier) {
        // Down and event times are zero and the repeat count is zero; metaModifier becomes the
        // event's meta state, for example META_SHIFT_ON for a capital letter.
        final KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaModifier);
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.dispatchKeyEvent(event);
            }
        });
    }

    public void keyUp(int keyCode, int metaModifier) {
        final KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, metaModifier);
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.dispatchKeyEvent(event);
            }
        });
    }

    public void loadUrl(final String url) {

        // The field can still be null if initWebView stopped waiting after ten seconds before its
        // task ran; the request is then only logged and dropped.
        if (webView != null) {
            unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        } else {
            Log.i(TAG, "loadUrl - webView not initialized!");
        }
    }

    public void executeJavaScript(String script) {
        Log.d(TAG, "Execute JavaScript: " + script);
        // Runs the script through a javascript: URL, so it is skipped, with only a log line, when
        // the WebView does not exist yet.
        loadUrl("javascript:" + script);
    }

    public void updateTexture() {
        final CountDownLatch drawn = new CountDownLatch(1);
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flip below maps y to height minus y: with height 100, row 0 lands at 100 and
                // row 100 at 0, matching GL's bottom-up texture rows.
                Canvas canvas = new Canvas(bitmap);
                // Offsets the canvas against the current scroll so the scrolled view draws at the
                // bitmap origin; y keeps its sign because the flip below is applied first.
                canvas.translate(-webView.getScrollX(), webView.getScrollY());

                // flip y-axis
                canvas.scale(1.0f, -1.0f, width / 2, height / 2);

                // draw web view to bitmap
                webView.draw(canvas);
                // Released only after draw() returns, so the upload below never reads a half-drawn
                // bitmap.
                drawn.countDown();
            }
        });
        try {
            drawn.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted waiting for web view draw!", e);
            // On interruption the upload is skipped and the texture keeps its previous frame.
            return;
        }

        // update texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
        checkGlError("glBindTexture");
        // Copies the whole bitmap into mip level 0 at offset 0,0, replacing a width by height
        // region.
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        checkGlError("glTexSubImage2D");
    }

    public void showOverlay(final int x, final int y, final int width, final int height) {
        Log.d(TAG, "Show overlay");

        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // These parameters shadow the texture-size fields: they set the on-screen size,
                // and the left and top margins place the view at x, y.
                FrameLayout.LayoutParams webViewPosition = new FrameLayout.LayoutParams(width, height);
                webViewPosition.setMargins(x, y, 0, 0);

                overlay.addView(webView, webViewPosition);
                // Resets scrolling so the visible page starts at the top left.
                webView.scrollTo(0, 0);
            }
        });
    }

    public void hideOverlay() {
        Log.d(TAG, "Hide overlay");

        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Detaches the WebView and lays it out again at texture size, so later
                // updateTexture frames match the bitmap dimensions.
                overlay.removeAllViews();
                webView.measure(width, height);
                webView.layout(0, 0, width, height);
                webView.scrollTo(0, 0);
            }
        });
    }

    private void initWebView() {
        Log.i(TAG, "Begin - initWebView");
        final CountDownLatch waitForInit = new CountDownLatch(1);

        // create new web view
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView = new WebView(unityActivity);

                webView.setDrawingCacheEnabled(true);

                webView.setWebViewClient(webViewClient);
                webView.setWebChromeClient(new WebChromeClient());
                WebSettings webSettings = webView.getSettings();
                // JavaScript must be enabled for executeJavaScript's javascript: URLs to run.
                webSettings.setJavaScriptEnabled(true);
                webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

                // set size of webview
                webView.measure(width, height);
                // Sizes the unattached view to the texture so draw() fills the bitmap.
                webView.layout(0, 0, width, height);

                waitForInit.countDown();
            }
        });

        try {
            // await returns false after ten seconds without throwing, and that result is not
            // checked, so construction continues even if the WebView is not built yet.
            waitForInit.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "Timeout waiting for init of web view!", e);
        }

        Log.i(TAG, "End - initWebView");
    }

    private void checkGlError(String op) {
        int error;
        // glGetError reports one flag per call, so it is called until GL_NO_ERROR to log every
        // pending error.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + GLUtils.getEGLErrorString(error));
        }
    }
}
