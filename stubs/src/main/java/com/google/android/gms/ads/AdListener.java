// Stand-in for the mobile-ads SDK's ad listener (stubs/): a() is told when an ad closes, b() when
// one has loaded; with no ad ever loading, neither is called.
package com.google.android.gms.ads;

public class AdListener {
    public void a() {
    }

    public void b() {
    }
}
