package jp.co.velbemex.android.agediary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view of the day page, used in layouts as
 * jp.co.velbemex.android.agediary.view.OriginalScrollView.
 */
public class OriginalScrollView extends ScrollView {

	public OriginalScrollView(Context context) {
		super(context);
	}

	public OriginalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
