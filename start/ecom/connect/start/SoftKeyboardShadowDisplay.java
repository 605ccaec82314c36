package ecom.connect.start;

import android.graphics.Rect;
import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The phone's soft keyboard, which Robolectric does not have: while it is up, the part of the
 * display a window sees (its visible frame) ends this many pixels above the bottom of the screen.
 * Registered in robolectric.properties.
 */
@Implements(Display.class)
public class SoftKeyboardShadowDisplay extends ShadowDisplay {
    /**
     * In pixels; 0 means no keyboard. It is static, so it holds for every display and lasts until
     * it is reset, as UnityHost.launch does.
     */
    static int keyboardHeight;

    @RealObject
    private Display display;

    @Implementation
    protected void getRectSize(Rect outSize) {
        // Direct runs Display's own method rather than this shadow again, so the keyboard is taken
        // off the unshadowed size.
        reflector(DisplayReflector.class, display).getRectSize(outSize);
        outSize.bottom -= keyboardHeight;
    }

    @ForType(Display.class)
    interface DisplayReflector {
        @Direct
        void getRectSize(Rect outSize);
    }
}
