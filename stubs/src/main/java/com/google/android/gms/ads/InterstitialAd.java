// Stand-in for the mobile-ads SDK's full-screen ad (stubs/): no ad ever loads, so isLoaded()
// answers false and callers take their direct path.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** Shows the loaded ad; there never is one. */
    public void show() {
    }

    /**
     * Ignored; the SDK throws when an ID is set twice.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }
}
