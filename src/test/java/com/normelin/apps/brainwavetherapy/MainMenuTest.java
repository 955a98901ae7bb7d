/*
 * Checks MainMenu under Robolectric. Each menu button starts its screen for a result with a from
 * extra, and the promo dialog appears on the first launch only. The rate and promo links open
 * store pages and fall back to a web page when no store app can take them. Every test launches the
 * menu with the package's own launch intent.
 */
package com.normelin.apps.brainwavetherapy;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private static final String PACKAGE = "com.normelin.apps.brainwavetherapy";

    private MainMenu launch() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(MainMenu.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    @Test
    public void menuButtonsOpenTheirScreensWithRequestCodeOne() {
        MainMenu menu = launch();
        // Each row holds a button id, the expected activity class and the from extra. The five
        // wave buttons share Player and differ only in that extra.
        Object[][] buttons = {
                {R.id.deltaButton, Player.class, "DELTA WAVE"}, {R.id.thetaButton, Player.class, "THETA WAVE"},
                {R.id.alphaButton, Player.class, "ALPHA WAVE"}, {R.id.betaButton, Player.class, "BETA WAVE"},
                {R.id.gammaButton, Player.class, "GAMMA WAVE"}, {R.id.customButton, Generator.class, "CUSTOM WAVE"},
                {R.id.qmButton, Info.class, "Question Mark"}};
        for (Object[] button : buttons) {
            menu.findViewById((Integer) button[0]).performClick();
            // Taking the started intent off the queue means each pass of the loop sees only its
            // own button's start.
            ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
            assertEquals(((Class<?>) button[1]).getName(), started.intent.getComponent().getClassName());
            assertEquals(button[2], started.intent.getStringExtra("from"));
            assertEquals(1, started.requestCode);
        }
    }

    @Test
    public void promoDialogShowsOnTheFirstLaunchOnlyAndCloses() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.saveButton).performClick();
        assertFalse(dialog.isShowing());

        // The second launch runs in the same test, so whatever the first launch recorded keeps the
        // dialog away. The reset clears only the dialog record, so a dialog left from the first
        // launch cannot pass the null check.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void promoDialogGoOpensThePromotedStorePageAndCloses() {
        MainMenu menu = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.goButton).performClick();
        Intent store = shadowOf(menu).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.example.sampleplus"), store.getData());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateOpensThisAppsStorePage() {
        MainMenu menu = launch();
        menu.findViewById(R.id.rateButton).performClick();
        Intent store = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + PACKAGE), store.getData());
        // NO_HISTORY keeps the store page out of the back stack once the user leaves it.
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }

    @Test
    public void promoOpensThePromotedStorePage() {
        MainMenu menu = launch();
        menu.findViewById(R.id.promo).performClick();
        assertEquals(Uri.parse("market://details?id=com.example.sampleplus"), shadowOf(menu).getNextStartedActivity().getData());
    }

    @Test
    public void withoutAStoreAppTheWebPageOpens() {
        MainMenu menu = launch();
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, a start fails unless the package manager resolves the intent.
        // Only the web intent gets a resolver, so the store intent fails and the menu falls back
        // to the web address.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Any package and class name will do here; the resolver only has to exist.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        menu.findViewById(R.id.rateButton).performClick();
        assertEquals(web.getData(), shadowOf(menu).getNextStartedActivity().getData());
    }
}
