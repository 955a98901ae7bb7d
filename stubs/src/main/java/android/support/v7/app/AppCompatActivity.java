// Stand-in for the support library's AppCompatActivity (stubs/): a plain Activity whose
// getDelegate() hands out the delegate that reaches the window's action bar.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public AppCompatDelegate getDelegate() {
        // A new delegate on each call, unlike the support library, which keeps one per activity.
        return new AppCompatDelegate(this);
    }
}
