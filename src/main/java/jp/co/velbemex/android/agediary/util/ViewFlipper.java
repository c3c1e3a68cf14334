package jp.co.velbemex.android.agediary.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's ViewFlipper, used in layouts as jp.co.velbemex.android.agediary.util.ViewFlipper.
 */
public class ViewFlipper extends android.widget.ViewFlipper {

	public ViewFlipper(Context context) {
		super(context);
	}

	public ViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
