// Stand-in for the support library's AppCompatDelegate (stubs/): getSupportActionBar() gives the
// activity's framework action bar wrapped as ActionBar, or null where the window has none.
package android.support.v7.app;

import android.app.Activity;

public final class AppCompatDelegate {
    private final Activity activity;

    AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = activity.getActionBar();
        // A new wrapper on each call; the support library returns the same ActionBar object.
        return bar == null ? null : new ActionBar(bar);
    }
}
