package com.talnora.android.followme;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;

/**
 * Base of the app's secondary activities, such as SimpleWebView: the flexible bar with the
 * quick-access bar above their own layout.
 */
public class TimedDualPaneActivity extends FlexibleActionBarActivity {
}
