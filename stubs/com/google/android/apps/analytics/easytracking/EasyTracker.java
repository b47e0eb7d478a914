// Stand-in for the Google Analytics EasyTracker library, which no package registry serves: it
// sends nothing and only logs each page view under the tag "EasyTracker".
package com.google.android.apps.analytics.easytracking;

import android.util.Log;

public class EasyTracker {

	private static final EasyTracker TRACKER = new EasyTracker();

	public static EasyTracker getTracker() {
		return TRACKER;
	}

	public void trackPageView(String page) {
		Log.i("EasyTracker", page);
	}
}
