package android.support.d.a;

import android.app.Fragment;
import android.os.Build;

// Sets a Fragment's user-visible hint where the platform supports it
@Deprecated
public final class a {
    /**
     * One implementation is chosen once, at class load. SDK 24 and up gets c, 23 gets b, 15 to 22
     * gets a_2, and below 15 gets d, which drops the call.
     */
    static final e a = Build.VERSION.SDK_INT >= 24 ? new c()
            : Build.VERSION.SDK_INT >= 23 ? new b() : Build.VERSION.SDK_INT >= 15 ? new a_2() : new d();

    @Deprecated
    public static void a(Fragment fragment, boolean isVisibleToUser) {
        a.a(fragment, isVisibleToUser);
    }

    interface e {
        void a(Fragment fragment, boolean isVisibleToUser);
    }

    /**
     * Does nothing, so on the lowest levels the hint is never set.
     */
    static class d implements e {
        @Override
        public void a(Fragment f, boolean isVisibleToUser) {
        }
    }

    static class a_2 extends d {
        @Override
        public void a(Fragment f, boolean isVisibleToUser) {
            f.setUserVisibleHint(isVisibleToUser);
        }
    }

    static class b extends a_2 {
    }

    static final class c extends b {
        @Override
        public final void a(Fragment f, boolean isVisibleToUser) {
            f.setUserVisibleHint(isVisibleToUser);
        }
    }
}
