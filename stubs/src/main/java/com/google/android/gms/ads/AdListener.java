// Stand-in for the mobile-ads SDK's ad listener (stubs/): onAdClosed() is told when an ad closes,
// onAdLoaded() when one has loaded; with no ad ever loading, neither is called.
package com.google.android.gms.ads;

/**
 * Only two of the SDK listener's callbacks.
 */
public class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
