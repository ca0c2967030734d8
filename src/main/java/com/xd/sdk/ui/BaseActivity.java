package com.xd.sdk.ui;

import android.app.Activity;

/**
 * Common superclass of the SDK's screens; each screen registers itself with ActivityManager.
 */
public class BaseActivity extends Activity {
}
