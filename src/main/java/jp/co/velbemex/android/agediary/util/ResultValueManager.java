package jp.co.velbemex.android.agediary.util;

import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the days (UTC millis) a screen changed, so they can be handed back to the calling
 * screen, which redraws each of them.
 */
public class ResultValueManager {

	/** Extra holding the collected days as long[]. */
	private static final String EXTRA_MILLIS = "millis";
	/** Extra telling the caller to rebuild its whole view. */
	private static final String EXTRA_REFRESH = "isRefreshView";

	/** Marks a missing day (getLongExtra default used by the callers). */
	private static final long NO_VALUE = -1;

	private final Set<Long> values = new LinkedHashSet<Long>();
	private boolean refresh = false;

	/**
	 * Adds days to the collection. A day already collected is kept once, and -1 (no day) is
	 * skipped.
	 */
	public void setValues(long[] millis) {
		if (millis == null) {
			return;
		}
		for (long m : millis) {
			if (m != NO_VALUE) {
				values.add(m);
			}
		}
	}

	/**
	 * Marks that the caller has to rebuild its view, not just redraw some days.
	 */
	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	/**
	 * Puts every collected day into the intent as the long[] extra "millis", and the refresh
	 * flag as "isRefreshView" when it is set.
	 */
	public void setResultIntent(Intent intent) {
		long[] millis = new long[values.size()];
		int i = 0;
		for (Long m : values) {
			millis[i++] = m;
		}
		intent.putExtra(EXTRA_MILLIS, millis);
		if (refresh) {
			intent.putExtra(EXTRA_REFRESH, true);
		}
	}
}
