/*
 * Exercises preset saving, listing, loading and deleting in the Generator screen, plus
 * PresetDatabase's queries on their own. openGenerator() binds one GeneratorService to the
 * application, reports a wired headset, and opens Generator through MainMenu's custom button.
 * save() and open() go through the same dialogs a user would, and row() builds list rows straight
 * from the adapter. The tests check what the dialogs stored by reading generator.database
 * directly.
 */
package com.normelin.apps.brainwavetherapy;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.normelin.apps.brainwavetherapy.a.PresetDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PresetTest {
    /**
     * Opened fresh before each test; its database field lets tests query what the dialogs wrote.
     */
    private Generator generator;

    @Before
    public void openGenerator() {
        Application app = RuntimeEnvironment.getApplication();
        GeneratorService service = Robolectric.buildService(GeneratorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GeneratorService.class), service.onBind(new Intent()));
        ((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.customButton).performClick();
        generator = Robolectric.buildActivity(Generator.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // Two seconds let the tasks Generator posts on start run before tests touch its bars.
        idle(2000);
    }

    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Counts and closes the cursor, so a query can be checked in one expression without leaving it
     * open.
     */
    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    private SeekBar bar(int id) {
        return generator.findViewById(id);
    }

    /** Saves the bars' setting under a name through the save dialog. */
    private Dialog save(String name) {
        generator.findViewById(R.id.save).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.saveText)).setText(name);
        dialog.findViewById(R.id.saveButton).performClick();
        // Runs the toast and anything else the save posted to the main looper before the caller
        // checks.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /** Opens the preset list at a spinner position. */
    private Dialog open(int category) {
        generator.findViewById(R.id.open).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Lets the list dialog finish its first load before the spinner is changed.
        idle(100);
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(category, false);
        idle(100);
        return dialog;
    }

    private static View row(Dialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.myListView);
        // Building the row from the adapter lets tests read and click rows without laying out the
        // ListView.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void saveNeedsThreeCharactersAndStoresTheBars() {
        // Two characters is under the minimum, so the dialog stays up and nothing is stored.
        Dialog dialog = save("ab");
        assertEquals("Enter a name from 3 to 20 characters.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(0, count(generator.database.queryAll()));
        assertEquals(View.INVISIBLE, generator.findViewById(R.id.freq).getVisibility());

        ((EditText) dialog.findViewById(R.id.saveText)).setText("Calm");
        dialog.findViewById(R.id.saveButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Settings Saved", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // The freq view is invisible after the refused save and visible after the accepted one.
        assertEquals(View.VISIBLE, generator.findViewById(R.id.freq).getVisibility());
        Cursor row = generator.database.queryAll();
        row.moveToFirst();
        assertEquals("Calm", row.getString(row.getColumnIndex("name")));
        assertEquals(200, row.getInt(row.getColumnIndex("base")));
        assertEquals(10, row.getInt(row.getColumnIndex("freg")));
        assertEquals(50, row.getInt(row.getColumnIndex("left")));
        assertEquals(50, row.getInt(row.getColumnIndex("right")));
        // These are the bars' starting values; a 10 hertz setting is stored with the type Alpha.
        assertEquals("Alpha", row.getString(row.getColumnIndex("type")));
        row.close();

        generator.findViewById(R.id.save).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        EditText name = again.findViewById(R.id.saveText);
        name.setText("Draft");
        again.findViewById(R.id.cancelButton).performClick();
        // Cancel empties the name field and stores nothing, so the table still holds only Calm.
        assertEquals("", name.getText().toString());
        assertFalse(again.isShowing());
        assertEquals(1, count(generator.database.queryAll()));
    }

    @Test
    public void openListsEachCategoryNewestFirst() {
        save("Calm");
        // Progress 39 is listed as 40 hertz and saved as Gamma; progress 2 below becomes 3 hertz
        // and Delta.
        bar(R.id.freq).setProgress(39);
        save("Sharp");
        bar(R.id.freq).setProgress(2);
        save("Deep");

        Dialog all = open(0);
        Spinner spinner = all.findViewById(R.id.spinner);
        // Spinner position 0 lists everything and 1 to 5 one type each, so 3 is Alpha, 4 Beta and
        // 5 Gamma.
        String[] categories = {"All", "Delta", "Theta", "Alpha", "Beta", "Gamma"};
        assertEquals(categories.length, spinner.getAdapter().getCount());
        for (int i = 0; i < categories.length; i++) {
            assertEquals(categories[i], spinner.getAdapter().getItem(i).toString());
        }
        ListView list = all.findViewById(R.id.myListView);
        assertEquals(3, list.getAdapter().getCount());
        View newest = row(all, 0);
        assertEquals("Name: Deep", text(newest, R.id.nameTextView));
        assertEquals("Base: 200hz", text(newest, R.id.baseTextView));
        assertEquals("Wave: 3hz", text(newest, R.id.freqTextView));
        assertEquals("L:50%", text(newest, R.id.leftTextView));
        assertEquals("R:50%", text(newest, R.id.rightTextView));
        assertEquals("Type: Delta", text(newest, R.id.typeTextView));
        // Calm, saved first, is last in the list.
        assertEquals("Name: Calm", text(row(all, 2), R.id.nameTextView));

        spinner.setSelection(5, false);
        idle(100);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Name: Sharp", text(row(all, 0), R.id.nameTextView));

        spinner.setSelection(4, false);
        idle(100);
        // An empty category, Beta here, shows the noItems view and hides the list.
        assertEquals(View.VISIBLE, all.findViewById(R.id.noItems).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void aTappedPresetLoadsIntoTheBars() {
        bar(R.id.freq).setProgress(39);
        bar(R.id.base).setProgress(300);
        bar(R.id.leftV).setProgress(80);
        bar(R.id.rightV).setProgress(20);
        save("Sharp");
        bar(R.id.freq).setProgress(0);
        bar(R.id.base).setProgress(0);
        bar(R.id.leftV).setProgress(100);
        bar(R.id.rightV).setProgress(100);

        Dialog dialog = open(0);
        ListView list = dialog.findViewById(R.id.myListView);
        // Fires the list's item listener with the built row, as a tap would.
        list.performItemClick(row(dialog, 0), 0, 0);
        assertFalse(dialog.isShowing());
        assertEquals("Sharp", text(generator.getWindow().getDecorView(), R.id.titlelbl));
        assertEquals("Gamma", text(generator.getWindow().getDecorView(), R.id.wave));
        // Title and wave label are checked at once, the bars only after three seconds, so the bars
        // need not jump to the stored values immediately.
        idle(3000);
        assertEquals(39, bar(R.id.freq).getProgress());
        assertEquals(300, bar(R.id.base).getProgress());
        assertEquals(80, bar(R.id.leftV).getProgress());
        assertEquals(20, bar(R.id.rightV).getProgress());
        // A stored progress of 39 reads as 40 hertz, one more than the bar.
        assertEquals("40 hertz", text(generator.getWindow().getDecorView(), R.id.binaural));
    }

    @Test
    public void trashIconDeletesAfterAskingAndRelists() {
        save("Calm");
        save("Quiet");
        // Position 3 is Alpha, the type both default saves get, so both rows are listed with the
        // newest first.
        Dialog list = open(3);
        ListView listView = list.findViewById(R.id.myListView);

        row(list, 0).findViewById(R.id.imageView).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.cancelButton).performClick();
        assertFalse(ask.isShowing());
        // Cancel in the confirm dialog leaves both rows in place.
        assertEquals(2, count(generator.database.queryAlpha()));

        row(list, 0).findViewById(R.id.imageView).performClick();
        ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.deleteButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(ask.isShowing());
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("Name: Calm", text(row(list, 0), R.id.nameTextView));

        // The last one: its row is gone from the table before the dialog's delete runs.
        row(list, 0).findViewById(R.id.imageView).performClick();
        ask = ShadowDialog.getLatestDialog();
        // Emptying the table behind the open dialog means the delete finds no row, so the dialog
        // reports failure and stays open.
        generator.database.getWritableDatabase().delete("preset", null, null);
        ask.findViewById(R.id.deleteButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Could not Delete", ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());

        save("Last");
        list = open(3);
        row(list, 0).findViewById(R.id.imageView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteButton).performClick();
        // After the last row is deleted, the empty-list view shows straight after the click,
        // without idling.
        assertEquals(View.VISIBLE, list.findViewById(R.id.noItems).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.myListView).getVisibility());
    }

    @Test
    public void queriesSelectTheirTypeNewestFirst() {
        PresetDatabase database = new PresetDatabase(RuntimeEnvironment.getApplication());
        String[] types = {"Delta", "Theta", "Alpha", "Beta", "Gamma", "Delta", "Gamma"};
        for (int i = 0; i < types.length; i++) {
            // Rows go in as preset0 to preset6, each with its own numbers; Delta and Gamma appear
            // twice so those queries return two rows.
            database.insertPreset("preset" + i, 20 + i, i + 1, 50, 50, types[i]);
        }
        Cursor[] queries = {database.queryDelta(), database.queryTheta(), database.queryAlpha(),
                database.queryBeta(), database.queryGamma(), database.queryAll()};
        // Newest first: preset5 comes before preset0 and preset6 before preset4 because they were
        // inserted later.
        String[][] expected = {{"preset5", "preset0"}, {"preset1"}, {"preset2"}, {"preset3"}, {"preset6", "preset4"},
                {"preset6", "preset5", "preset4", "preset3", "preset2", "preset1", "preset0"}};
        for (int q = 0; q < queries.length; q++) {
            Cursor cursor = queries[q];
            assertEquals(expected[q].length, cursor.getCount());
            for (String name : expected[q]) {
                cursor.moveToNext();
                assertEquals(name, cursor.getString(cursor.getColumnIndex("name")));
            }
            cursor.close();
        }
        // Deleting id 1 twice gives 1 and then 0, so the return value counts the rows removed.
        assertEquals(1, database.deletePreset(1));
        assertEquals(0, database.deletePreset(1));
        database.close();
    }
}
