/*
 * Pairs an image button with an EmojiconEditText and a flag that starts false.
 * setExpandTextButtonListeners routes a click on the button to toggleTextExpanded. That method
 * reads the text field's layout parameters, cast to RelativeLayout.LayoutParams, so the field's
 * parent must be a RelativeLayout.
 */
package ecom.connect.plugins.keyboardplugin;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import github.ankushsachdeva.emojicon.EmojiconEditText;

public class ExpandTextButtonHandler {

	private EmojiconEditText mEmojiconEditText;
	private ImageView mExpandTextButton;

	private boolean mTextExpanded = false;

	public ExpandTextButtonHandler(ImageView expandTextButton, EmojiconEditText emojiconEditText) {
		mExpandTextButton = expandTextButton;
		mEmojiconEditText = emojiconEditText;
	}
	
	private void setExpandTextButtonListeners() {
		mExpandTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleTextExpanded();
			}
		});
	}
	
	private void toggleTextExpanded() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEmojiconEditText.getLayoutParams();
	}

}
