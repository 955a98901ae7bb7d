/*
 * Routes the user-visible hint through one implementation object picked by SDK level when the
 * class loads, so every call to the static method goes to that shared object with no per-call
 * version check. Levels 15 and up forward the call to Fragment.setUserVisibleHint. The level 23
 * and 24 classes keep that forwarding, one by inheriting it and one by overriding it with the same
 * call.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.os.Build;

// Sets a Fragment's user-visible hint where the platform supports it
@Deprecated
public final class FragmentCompat {
    /**
     * One implementation is chosen once, at class load. SDK 24 and up gets
     * FragmentCompatApi24Impl, 23 gets FragmentCompatApi23Impl, 15 to 22 gets
     * FragmentCompatApi15Impl, and below 15 gets FragmentCompatBaseImpl, which drops the call.
     */
    static final FragmentCompatImpl IMPL = Build.VERSION.SDK_INT >= 24
            ? new FragmentCompatApi24Impl()
            : Build.VERSION.SDK_INT >= 23 ? new FragmentCompatApi23Impl()
            : Build.VERSION.SDK_INT >= 15 ? new FragmentCompatApi15Impl()
            : new FragmentCompatBaseImpl();

    @Deprecated
    public static void setUserVisibleHint(Fragment fragment, boolean isVisibleToUser) {
        // Delegates to IMPL. With the base implementation the fragment is left unchanged, so
        // callers cannot count on the hint being set below level 15.
        IMPL.setUserVisibleHint(fragment, isVisibleToUser);
    }

    /**
     * Each level's class implements this one method, and the static wrapper calls only it.
     */
    interface FragmentCompatImpl {
        void setUserVisibleHint(Fragment fragment, boolean isVisibleToUser);
    }

    /**
     * Does nothing, so on the lowest levels the hint is never set.
     */
    static class FragmentCompatBaseImpl implements FragmentCompatImpl {
        @Override
        public void setUserVisibleHint(Fragment f, boolean isVisibleToUser) {
        }
    }

    static class FragmentCompatApi15Impl extends FragmentCompatBaseImpl {
        @Override
        public void setUserVisibleHint(Fragment f, boolean isVisibleToUser) {
            f.setUserVisibleHint(isVisibleToUser);
        }
    }

    /**
     * Adds nothing, so level 23 behaves exactly as level 15 through inheritance.
     */
    static class FragmentCompatApi23Impl extends FragmentCompatApi15Impl {
    }

    static final class FragmentCompatApi24Impl extends FragmentCompatApi23Impl {
        @Override
        public final void setUserVisibleHint(Fragment f, boolean isVisibleToUser) {
            f.setUserVisibleHint(isVisibleToUser);
        }
    }
}
