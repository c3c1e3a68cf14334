package jp.co.velbemex.android.agediary.util;

import android.view.ViewGroup;

/**
 * Layout parameters shared by the screens.
 */
public final class LayoutParams {

	/**
	 * Fills the parent in both directions. A plain ViewGroup.LayoutParams, so each container
	 * makes its own copy when a child is added.
	 */
	public static final ViewGroup.LayoutParams F_F_PARAMS = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	private LayoutParams() {
	}
}
