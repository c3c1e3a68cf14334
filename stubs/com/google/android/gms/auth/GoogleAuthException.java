// Stand-in for Google Play services (com.google.android.gms), which is not served here.
// Only what the app and google-api-client-android use: the checked exception of token requests.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	private static final long serialVersionUID = 1L;

	public GoogleAuthException(String message) {
		super(message);
	}
}
