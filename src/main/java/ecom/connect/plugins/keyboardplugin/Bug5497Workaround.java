/*
 * Shrinks a RelativeLayout in a FrameLayout when the window's visible area shrinks, keeping its
 * content above the soft keyboard. It restores the original height and bottom margin when the area
 * grows back. assistView builds the single static instance, which registers a global layout
 * listener. possibleResize runs the same check on demand and needs assistView to have run first.
 */
package ecom.connect.plugins.keyboardplugin;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class Bug5497Workaround {

	private RelativeLayout mMobileKeyboardView;
	/**
	 * Starts at 0, so the first check always applies layout parameters; later checks do nothing
	 * unless the visible height changed.
	 */
	private int mUsableHeightPrevious;
	private FrameLayout.LayoutParams mFrameLayoutParams;
	private int mOriginalHeight;
	private int mOriginalBottomMargin;

	private static Bug5497Workaround mInstance;

	public static void assistView(View view){
		mInstance = new Bug5497Workaround(view);
	}

	public static void possibleResize(){
		mInstance.possiblyResizeChildOfContent();
	}

	private Bug5497Workaround(View view) {
		// The view must be a RelativeLayout whose parent gives it FrameLayout.LayoutParams, or
		// these casts throw.
		mMobileKeyboardView = (RelativeLayout) view;
		mMobileKeyboardView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						possiblyResizeChildOfContent();
					}
				});
		mFrameLayoutParams = (FrameLayout.LayoutParams) mMobileKeyboardView.getLayoutParams();
		mOriginalHeight = mFrameLayoutParams.height;
		mOriginalBottomMargin = mFrameLayoutParams.bottomMargin;
	}

	private void possiblyResizeChildOfContent() {
		int usableHeightNow = computeUsableHeight();
		int usableHeightSansKeyboard = mMobileKeyboardView.getRootView().getHeight();
		if (usableHeightNow != mUsableHeightPrevious) {
			//usableHeightSansKeyboard - usableHeightNow = heightDifference
			int heightDifference = usableHeightSansKeyboard - usableHeightNow;
			// A gap above a quarter of the root height means the keyboard is shown: root 2000 and
			// visible 1200 give a gap of 800, above 500, so height becomes 1200 and bottomMargin
			// 800.
			if (heightDifference > (usableHeightSansKeyboard / 4)) {
				// keyboard probably just became visible
				mFrameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
				mFrameLayoutParams.bottomMargin = heightDifference;
			} else {
				// keyboard probably just became hidden
				mFrameLayoutParams.height = mOriginalHeight;
				mFrameLayoutParams.bottomMargin = mOriginalBottomMargin;
			}
			// Applied on every height change.
			mMobileKeyboardView.setLayoutParams(mFrameLayoutParams);
			mUsableHeightPrevious = usableHeightNow;
		}
	}

	private int computeUsableHeight() {
		Rect r = new Rect();
		mMobileKeyboardView.getWindowVisibleDisplayFrame(r);
		return (r.bottom - r.top);
	}
}
