package jp.co.velbemex.android.agediary.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;

import jp.co.velbemex.android.agediary.R;

/**
 * Resources shared by the calendar views: the tile ids of the month and week layouts, the image
 * arrays for digits, days and weekdays, and the character images of the chosen character.
 */
public class CalendarResources {

	/** 月カレンダーのタイル [週][曜日] */
	private static final int[][] M_DATE_LAYOUTS = {
		{ R.id.mdate_0_0, R.id.mdate_0_1, R.id.mdate_0_2, R.id.mdate_0_3, R.id.mdate_0_4, R.id.mdate_0_5, R.id.mdate_0_6 },
		{ R.id.mdate_1_0, R.id.mdate_1_1, R.id.mdate_1_2, R.id.mdate_1_3, R.id.mdate_1_4, R.id.mdate_1_5, R.id.mdate_1_6 },
		{ R.id.mdate_2_0, R.id.mdate_2_1, R.id.mdate_2_2, R.id.mdate_2_3, R.id.mdate_2_4, R.id.mdate_2_5, R.id.mdate_2_6 },
		{ R.id.mdate_3_0, R.id.mdate_3_1, R.id.mdate_3_2, R.id.mdate_3_3, R.id.mdate_3_4, R.id.mdate_3_5, R.id.mdate_3_6 },
		{ R.id.mdate_4_0, R.id.mdate_4_1, R.id.mdate_4_2, R.id.mdate_4_3, R.id.mdate_4_4, R.id.mdate_4_5, R.id.mdate_4_6 },
		{ R.id.mdate_5_0, R.id.mdate_5_1, R.id.mdate_5_2, R.id.mdate_5_3, R.id.mdate_5_4, R.id.mdate_5_5, R.id.mdate_5_6 },
	};

	/** 週カレンダーのタイル */
	private static final int[] W_DATE_LAYOUTS = {
		R.id.wdate_0, R.id.wdate_1, R.id.wdate_2, R.id.wdate_3, R.id.wdate_4, R.id.wdate_5, R.id.wdate_6
	};

	private final Context mContext;
	private final Resources res;

	private TypedArray headerWeekImages;
	private TypedArray weekImages;
	private TypedArray dateImages;
	private TypedArray dateHalfImages;
	private TypedArray headerDigitImages;

	public CalendarResources(Context context) {
		mContext = context;
		res = context.getResources();
	}

	/**
	 * The chosen character, as stored by SelectCharacterDialog (1 to 4, or 9); 1 when unset.
	 */
	public int getCharNum() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getInt("CHARACTER_NO", 1);
	}

	public int[][] getmDateLayouts() {
		return M_DATE_LAYOUTS;
	}

	public int[] getwDateLayouts() {
		return W_DATE_LAYOUTS;
	}

	/** 曜日ヘッダ画像 (日曜始まり 7件) */
	public TypedArray getHeaderWeekImages() {
		if (headerWeekImages == null) {
			headerWeekImages = res.obtainTypedArray(R.array.ca_header_weeks);
		}
		return headerWeekImages;
	}

	/** 曜日画像 (日曜始まり 7件) */
	public TypedArray getWeekImages() {
		if (weekImages == null) {
			weekImages = res.obtainTypedArray(R.array.week_images);
		}
		return weekImages;
	}

	/** 日付画像 (1日〜31日) */
	public TypedArray getDateImages() {
		if (dateImages == null) {
			dateImages = res.obtainTypedArray(R.array.date_images);
		}
		return dateImages;
	}

	/** 当月以外の日付画像 (1日〜31日) */
	public TypedArray getDateHalfImages() {
		if (dateHalfImages == null) {
			dateHalfImages = res.obtainTypedArray(R.array.date_half_images);
		}
		return dateHalfImages;
	}

	/** 数字画像 (添字がそのまま数字 0〜31) */
	public TypedArray getHeaderDigitImages() {
		if (headerDigitImages == null) {
			headerDigitImages = res.obtainTypedArray(R.array.header_digit_images);
		}
		return headerDigitImages;
	}

	/** 月カレンダーのキャラ画像 (テンション 1〜3 の順) */
	public int[] getCmCharImages() {
		return getCharImages();
	}

	/** 週カレンダー・一覧のキャラ画像 */
	public int[] getCwCharImages() {
		return getCharImages();
	}

	/** 日表示のキャラ画像 */
	public int[] getCdCharImages() {
		return getCharImages();
	}

	/** ヘッダのキャラ画像 */
	public int[] getHeaderCharIamges() {
		return getCharImages();
	}

	/**
	 * The animation-lists chara_N_1 (bad), chara_N_2 (normal), chara_N_3 (good) of the chosen
	 * character.
	 */
	private int[] getCharImages() {
		int charNum = getCharNum();
		int[] images = new int[3];
		for (int i = 0; i < 3; i++) {
			images[i] = res.getIdentifier("chara_" + charNum + "_" + (i + 1), "drawable", mContext.getPackageName());
		}
		return images;
	}
}
