/*
 * Works out the pixel size for shortcut bar icons once and caches it in static fields. Later calls
 * return the cached value and ignore their Context.
 */
package ecom.connect.plugins.keyboardplugin.iconscaler;

import android.content.Context;
import android.util.DisplayMetrics;

import ecom.connect.plugins.R;

public class IconScaler {
    private static int pixelSize = 0;
    private static boolean initialized = false;

    public static int getIconPixelSize(Context ctx) {
        if (!initialized) {
            pixelSize = ctx.getResources().getDimensionPixelSize(R.dimen.standard_icon_size);

            DisplayMetrics displaymetrics = ctx.getResources().getDisplayMetrics();
            int width = displaymetrics.widthPixels;
            int numItems = ctx.getResources().getInteger(R.integer.num_shortcutbar_items);
            // The big size is chosen only when more standard icons fit across the screen than the
            // bar has items. For example, 1080 px of width with 120 px icons fits 9, so with 6
            // items the big size wins.
            int iconsFit = width / pixelSize;
            if (iconsFit > numItems) {
                pixelSize = ctx.getResources().getDimensionPixelSize(R.dimen.big_icon_size);
            }
            initialized = true;
        }

        return pixelSize;
    }
}
