// Stand-in for the EasyTracker library's TrackedActivity: a plain Activity that tracks nothing.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

public class TrackedActivity extends Activity {
}
