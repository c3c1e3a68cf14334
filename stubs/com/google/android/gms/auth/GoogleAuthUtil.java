// Stand-in for Google Play services (com.google.android.gms), which is not served here.
// Only what google-api-client-android's GoogleAccountCredential calls: getToken hands out a
// token for the named account, and invalidateToken has nothing to drop.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	/**
	 * @return "token-" followed by the account name
	 * @throws GoogleAuthException when no account is named
	 */
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		if (accountName == null || accountName.length() == 0) {
			throw new GoogleAuthException("No account selected");
		}
		return "token-" + accountName;
	}

	public static void invalidateToken(Context context, String token) {
	}
}
