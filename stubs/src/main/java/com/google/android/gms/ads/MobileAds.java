// Stand-in for the mobile-ads SDK's entry point (stubs/): there is no ad service to start.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public static void initialize(Context context, String appId) {
    }

    public static void a() {
    }
}
