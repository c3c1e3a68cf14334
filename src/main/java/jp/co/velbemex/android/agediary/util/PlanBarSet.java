package jp.co.velbemex.android.agediary.util;

import java.util.TimeZone;

/**
 * Time settings shared by the diary screens.
 */
public final class PlanBarSet {

	/** Days are stored as UTC dates; formatting them in this zone shows the stored date. */
	public static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

	private PlanBarSet() {
	}
}
