// Stand-in for the Crashlytics crash reporting service, which no registry serves: the app's logs go
// to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
