package jp.co.velbemex.android.agediary.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Turns a ViewFlipper with a horizontal swipe: a swipe to the left shows the next child coming
 * in from the right, a swipe to the right shows the previous child coming in from the left.
 * The listener is asked first, so it can add the page that is about to be shown.
 */
public class AnimationHelper {

	/**
	 * Where the current touch started, shared by every touch listener of the calendars (the
	 * tiles and the flipping containers), so a gesture begun on one view can be finished on
	 * another.
	 */
	public static class TouchStatus {
		/** 0 idle, 1 a press is in progress. */
		public static int status = 0;
		/** Raw x of the press. */
		public static int x = 0;
		/** Raw y of the press. */
		public static int y = 0;
	}

	/** Slide time at speed 1, in milliseconds. */
	private static final long BASE_DURATION = 300;
	/** Shortest horizontal move that counts as a swipe, in dp. */
	private static final float MIN_SWIPE_DP = 50f;

	public Animation inFromRight;
	public Animation outToLeft;
	public Animation inFromLeft;
	public Animation outToRight;

	private final ViewFlipper flipper;
	private OnFlipListener flipListener;

	/**
	 * @param flipper the flipper to turn
	 * @param speed slide speed, 1 for the normal speed; a larger value makes the slide shorter
	 */
	public AnimationHelper(ViewFlipper flipper, int speed) {
		this.flipper = flipper;
		long duration = BASE_DURATION / Math.max(1, speed);
		inFromRight = slide(1.0f, 0.0f, duration);
		outToLeft = slide(0.0f, -1.0f, duration);
		inFromLeft = slide(-1.0f, 0.0f, duration);
		outToRight = slide(0.0f, 1.0f, duration);
	}

	private static Animation slide(float fromX, float toX, long duration) {
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(duration);
		return animation;
	}

	public void setFlipListener(OnFlipListener listener) {
		this.flipListener = listener;
	}

	/**
	 * Follows one touch event of a gesture on the flipper. A press records its start in
	 * TouchStatus; the release measures the move from there, and a mostly horizontal move of at
	 * least 50dp turns the flipper with the matching animations.
	 * 
	 * @param v the child shown now (nothing is turned when it is null)
	 * @param event the touch event
	 * @param context used for the screen density
	 * @return true while a press is followed and when the flipper was turned, so the caller
	 *         keeps getting the gesture
	 */
	public boolean flipWithAnimation(View v, MotionEvent event, Context context) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			TouchStatus.x = (int) event.getRawX();
			TouchStatus.y = (int) event.getRawY();
			TouchStatus.status = 1;
			return true;

		case MotionEvent.ACTION_MOVE:
			return TouchStatus.status == 1;

		case MotionEvent.ACTION_UP:
			if (TouchStatus.status != 1) {
				return false;
			}
			TouchStatus.status = 0;
			if (v == null) {
				return false;
			}
			int dx = (int) event.getRawX() - TouchStatus.x;
			int dy = (int) event.getRawY() - TouchStatus.y;
			float minSwipe = MIN_SWIPE_DP * context.getResources().getDisplayMetrics().density;
			if (Math.abs(dx) < minSwipe || Math.abs(dx) <= Math.abs(dy)) {
				return false;
			}
			if (dx < 0) {
				return showNext();
			}
			return showPrevious();

		case MotionEvent.ACTION_CANCEL:
			TouchStatus.status = 0;
			return false;

		default:
			return false;
		}
	}

	private boolean showNext() {
		flipper.setInAnimation(inFromRight);
		flipper.setOutAnimation(outToLeft);
		if (flipListener != null && !flipListener.onNextFlip()) {
			return false;
		}
		flipper.showNext();
		return true;
	}

	private boolean showPrevious() {
		flipper.setInAnimation(inFromLeft);
		flipper.setOutAnimation(outToRight);
		if (flipListener != null && !flipListener.onPreviewFlip()) {
			return false;
		}
		flipper.showPrevious();
		return true;
	}
}
