package com.misatix.android.get2clouds;

import android.provider.Settings;

/**
 * The app as the tests start it (robolectric.properties): on a phone whose device id (ANDROID_ID) stays
 * the same from test to test, as the app's statics do. Robolectric gives each test fresh settings, and a
 * device id that changes under the app's running threads makes the server drop its registration.
 */
public class TestApp extends App {
	@Override
	public void onCreate() {
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "standin-test-device");
		super.onCreate();
	}
}
