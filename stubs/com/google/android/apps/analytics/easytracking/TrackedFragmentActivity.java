// Stand-in for the EasyTracker library's TrackedFragmentActivity: a plain FragmentActivity that
// tracks nothing.
package com.google.android.apps.analytics.easytracking;

import android.support.v4.app.FragmentActivity;

public class TrackedFragmentActivity extends FragmentActivity {
}
