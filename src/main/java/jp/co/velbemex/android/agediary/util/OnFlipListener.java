package jp.co.velbemex.android.agediary.util;

/**
 * Told by AnimationHelper before a swipe turns the ViewFlipper, so the screen can prepare the
 * page that is about to be shown.
 */
public interface OnFlipListener {

	/**
	 * Called before the flipper moves to the next child.
	 * 
	 * @return true to go on with showNext, false to stay on the current child
	 */
	boolean onNextFlip();

	/**
	 * Called before the flipper moves to the previous child.
	 * 
	 * @return true to go on with showPrevious, false to stay on the current child
	 */
	boolean onPreviewFlip();
}
