// Stand-in for the mobile-ads SDK's full-screen ad (stubs/): no ad ever loads, so a.a() answers
// false and callers take their direct path.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public static final class State {
        /** Whether an ad is loaded. */
        public boolean a() {
            return false;
        }
    }

    public final State a = new State();

    public InterstitialAd(Context context) {
    }

    /** Shows the loaded ad; there never is one. */
    public void a() {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }
}
