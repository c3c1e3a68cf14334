// Stand-in for Google Play services (com.google.android.gms), which is not served here.
// Only what the app calls: an ad view that can sit in layouts, accepts loadAd and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** No ads are served: the request is ignored. */
	public void loadAd(AdRequest request) {
	}

	/** Takes no room on screen. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}
}
