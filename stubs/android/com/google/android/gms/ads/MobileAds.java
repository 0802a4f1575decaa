// Stand-in for Google Mobile Ads, an ad service that no registry serves: there is nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, Runnable onInitializationComplete) {
        // Calls back at once, while the real SDK calls back after initializing.
        onInitializationComplete.run();
    }
}
