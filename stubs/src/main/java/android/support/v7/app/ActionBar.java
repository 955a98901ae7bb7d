// Stand-in for the support library's ActionBar (stubs/): wraps the framework action bar; hide()
// hides it.
package android.support.v7.app;

/**
 * Final and concrete here; the support library's ActionBar is abstract.
 */
public final class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void hide() {
        bar.hide();
    }
}
