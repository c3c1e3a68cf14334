// Stand-in for Google Play services (com.google.android.gms), which is not served here.
// Only what the app calls: the SUCCESS status code.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
