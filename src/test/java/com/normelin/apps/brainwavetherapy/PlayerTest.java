/*
 * Drives the Player screen end to end under Robolectric. Each test opens Player through MainMenu's
 * wave buttons and sets the timer in its dialog. It then moves the paused main looper's clock with
 * idle() past fades, countdowns and the timer's end. host() runs before every test and binds one
 * PlayerService instance to the application, so the tests read playback, volume and remaining time
 * straight from it. Notification id 2 and the play button's background show play and pause on
 * screen. The order of calls matters: open() comes first, because the timer dialog exists only
 * once Player has started.
 */
package com.normelin.apps.brainwavetherapy;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.normelin.apps.brainwavetherapy.timer.DateTimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Application app;
    /**
     * Built fresh in host() and handed to every bindService for PlayerService, so the tests
     * inspect the same instance that Player drives.
     */
    private PlayerService service;
    /**
     * Read for the notification with id 2, which the tests expect while playing and expect to be
     * absent once paused or ended.
     */
    private NotificationManager notifications;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: it knows each raw loop's length (an hour here) and binds the service.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // create() runs only the service's onCreate; its onBind result becomes the binder that
        // later binds receive.
        service = Robolectric.buildService(PlayerService.class).create().get();
        // Registers that binder for PlayerService's component, so Player's bindService connects to
        // this instance and not a separate one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(new Intent()));
        notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    /** Starts Player the way MainMenu's wave button does. */
    private Player open(int waveButton) {
        // setup() takes the menu through create, start and resume, so its buttons exist and can be
        // clicked.
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(waveButton).performClick();
        // Robolectric records the wave button's intent instead of launching it, so Player is built
        // from that intent by hand.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        Player player = Robolectric.buildActivity(Player.class, intent).setup().get();
        // Runs tasks Player posted during setup without moving the clock, so callers see a settled
        // screen.
        idle(0);
        return player;
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task that falls due, so
        // second-long fades and countdowns pass instantly.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Dialog timerDialog() {
        // Returns the last dialog created anywhere; tests that open Player more than once reset it
        // or compare instances to tell dialogs apart.
        return ShadowDialog.getLatestDialog();
    }

    private static DateTimePicker picker(Dialog dialog) {
        return dialog.findViewById(R.id.DateTimePicker);
    }

    private static int background(View view) {
        // Gives the resource id the background was inflated from, so themes and play/pause icons
        // are compared as resources.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Sets the timer to the given minutes and presses Set. */
    private void set(Dialog dialog, int minutes) {
        ((EditText) dialog.findViewById(R.id.min_display)).setText(String.valueOf(minutes));
        dialog.findViewById(R.id.SetDateTime).performClick();
    }

    @Test
    public void eachWaveShowsItsTextsAndBackgroundAndAsksForTheTimer() {
        // Each row holds the button id, the expected title, the hertz and description string ids,
        // and the background drawable id.
        Object[][] waves = {
                {R.id.deltaButton, "DELTA WAVE", R.string.delta_hertz, R.string.delta_string, R.drawable.deltatheme},
                {R.id.thetaButton, "THETA WAVE", R.string.theta_hertz, R.string.theta_string, R.drawable.thetatheme},
                {R.id.alphaButton, "ALPHA WAVE", R.string.alpha_hertz, R.string.alpha_string, R.drawable.alphatheme},
                {R.id.betaButton, "BETA WAVE", R.string.beta_hertz, R.string.beta_string, R.drawable.betatheme},
                {R.id.gammaButton, "GAMMA WAVE", R.string.gamma_hertz, R.string.gamma_string, R.drawable.gammatheme}};
        for (Object[] wave : waves) {
            // Without the reset, a round that showed no timer dialog could still pass on the
            // previous Player's dialog.
            ShadowDialog.reset();
            Player player = open((Integer) wave[0]);
            assertEquals(wave[1], ((TextView) player.findViewById(R.id.titlelbl)).getText().toString());
            assertEquals(app.getString((Integer) wave[2]), ((TextView) player.findViewById(R.id.hertz)).getText().toString());
            assertEquals(app.getString((Integer) wave[3]), ((TextView) player.findViewById(R.id.description)).getText().toString());
            assertEquals(wave[4], background(player.findViewById(R.id.parentLayout)));
            assertTrue(timerDialog().isShowing());
            assertNotNull(picker(timerDialog()));
        }
    }

    private static void release(View button) {
        // A bare ACTION_UP with zero times and coordinates is enough to end a held button's
        // repeating.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void timerPickerStepsWithinItsBoundsAndRepeatsWhileHeld() {
        open(R.id.deltaButton);
        Dialog dialog = timerDialog();
        DateTimePicker picker = picker(dialog);
        assertEquals(0, picker.getHour());
        assertEquals(10, picker.getMinute());

        // Sixty presses up from 10 stop at 59, and sixty down stop at 1, so minutes stay within 1
        // to 59; one press down from hour 0 stays at 0.
        for (int i = 0; i < 60; i++) dialog.findViewById(R.id.min_plus).performClick();
        assertEquals(59, picker.getMinute());
        for (int i = 0; i < 60; i++) dialog.findViewById(R.id.min_minus).performClick();
        assertEquals(1, picker.getMinute());
        dialog.findViewById(R.id.hour_minus).performClick();
        assertEquals(0, picker.getHour());

        // Held: one step every 50 ms until the finger lifts.
        View hourPlus = dialog.findViewById(R.id.hour_plus);
        hourPlus.performLongClick();
        idle(220);
        // Five steps in 220 ms fit one step every 50 ms counted from the press (0, 50, 100, 150,
        // 200).
        assertEquals(5, picker.getHour());
        release(hourPlus);
        idle(1000);
        assertEquals(5, picker.getHour());
        hourPlus.performLongClick();
        idle(2000);
        // Two seconds at that rate would be about 40 steps, but the hour stops at 23.
        assertEquals(23, picker.getHour());
        release(hourPlus);
    }

    @Test
    public void typedTextOutsideTheRangeIsDropped() {
        open(R.id.deltaButton);
        EditText minutes = timerDialog().findViewById(R.id.min_display);
        EditText hours = timerDialog().findViewById(R.id.hour_display);
        minutes.setText("");
        minutes.append("6");
        minutes.append("0");
        // Typing 60 is past 59, so the second digit is dropped; a lone 0 is below the minimum of 1
        // and is dropped too.
        assertEquals("6", minutes.getText().toString());
        minutes.setText("");
        minutes.append("0");
        assertEquals("", minutes.getText().toString());
        hours.setText("2");
        hours.append("4");
        // 24 is past 23 and is dropped, while 23 is kept and also moves the picker's hour.
        assertEquals("2", hours.getText().toString());
        hours.append("3");
        assertEquals("23", hours.getText().toString());
        assertEquals(23, picker(timerDialog()).getHour());

        // A digit typed before the text is checked where it lands: 17 minutes, not 71; 31 hours, not 13.
        minutes.setText("7");
        minutes.getText().insert(0, "1");
        assertEquals("17", minutes.getText().toString());
        hours.setText("1");
        hours.getText().insert(0, "3");
        assertEquals("1", hours.getText().toString());
    }

    @Test
    public void setWithNoMinutesIsRefusedAndCancelLeaves() {
        Player player = open(R.id.deltaButton);
        Dialog dialog = timerDialog();
        ((EditText) dialog.findViewById(R.id.min_display)).setText("");
        dialog.findViewById(R.id.SetDateTime).performClick();
        idle(0);
        // An empty minutes field gives a toast, keeps the dialog open and starts no playback.
        assertEquals("Minutes cannot be empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(service.isPlaying());

        // Cancel closes the dialog and finishes Player with RESULT_OK and a Status extra of true,
        // the same result the back path gives.
        dialog.findViewById(R.id.CancelDialog).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(shadowOf(player).getResultIntent().getBooleanExtra("Status", false));
    }

    @Test
    public void setPlaysTheLoopFadingInWithTheNotificationAndCountdown() {
        Player player = open(R.id.alphaButton);
        set(timerDialog(), 10);
        assertTrue(service.isPlaying());
        // At 500 ms the volume is 0.2 to 0.3, and by 2100 ms it is full, which fits a fade-in of
        // about two seconds (500 / 2000 = 0.25).
        idle(500);
        float half = shadowOf(service.player.current).getLeftVolume();
        assertTrue("volume " + half, half > 0.2f && half < 0.3f);
        idle(1600);
        assertEquals(1f, shadowOf(service.player.current).getLeftVolume(), 0.01f);
        assertFalse(service.fadingIn);
        assertNotNull(shadowOf(notifications).getNotification(2));
        assertEquals(R.drawable.pause, background(player.findViewById(R.id.playButton)));
        idle(900);
        // Three seconds after Set (500 + 1600 + 900 ms), 600 s minus 3 is 597 s, shown unpadded as
        // 0:9:57 (hours, minutes, seconds).
        assertEquals("0:9:57", text(player, R.id.timerView));
    }

    @Test
    public void playButtonPausesWithAFadeAndResumesWithTheTimeLeft() {
        Player player = open(R.id.deltaButton);
        set(timerDialog(), 10);
        idle(5000);
        View play = player.findViewById(R.id.playButton);
        play.performClick();
        idle(500);
        // The pause fades out over about a second: still playing at 500 ms, stopped with volume
        // near 0 by 1100 ms.
        assertTrue("still fading out", service.isPlaying());
        idle(600);
        assertFalse(service.isPlaying());
        assertEquals(0f, shadowOf(service.player.current).getLeftVolume(), 0.011f);
        assertNull(shadowOf(notifications).getNotification(2));
        assertEquals(R.drawable.play_button, background(play));
        long left = service.remainingMillis;
        idle(10000);
        // While paused, the remaining time stays frozen however long the clock runs.
        assertEquals(left, service.remainingMillis);

        play.performClick();
        assertTrue(service.isPlaying());
        assertNotNull(shadowOf(notifications).getNotification(2));
        idle(1000);
        // Resuming counts down from where the pause left it: one second later, 1000 ms less, give
        // or take 50.
        assertEquals(left - 1000, service.remainingMillis, 50);
        assertEquals(R.drawable.pause, background(play));
    }

    @Test
    public void timerEndPausesClearsTheLabelAndAsksForANewTimer() {
        Player player = open(R.id.gammaButton);
        Dialog first = timerDialog();
        set(first, 1);
        // By 62 s the one-minute timer has run out and playback has stopped.
        idle(62000);
        assertFalse(service.isPlaying());
        assertNull(shadowOf(notifications).getNotification(2));
        assertEquals(R.drawable.play_button, background(player.findViewById(R.id.playButton)));
        assertEquals("", text(player, R.id.timerView));

        player.findViewById(R.id.playButton).performClick();
        // With no time left, Play shows a new timer dialog instead of resuming.
        assertTrue(timerDialog() != first && timerDialog().isShowing());
    }

    @Test
    public void backButtonAndBackKeyFadeOutReleaseAndFinish() {
        // Runs the same flow twice: once with the on-screen back button and once with the back
        // key.
        for (boolean key : new boolean[] {false, true}) {
            Player player = open(R.id.betaButton);
            set(timerDialog(), 10);
            // ASSERT makes the shadow fail the test if Player calls the media player in a state
            // MediaPlayer does not allow.
            shadowOf(service.player.current).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            idle(3000);
            if (key) player.onBackPressed(); else player.findViewById(R.id.backButton).performClick();
            idle(300);
            // 300 ms after back it is still fading and not finishing; by 1800 ms the player is
            // released (null) and Player finishes with the same result as Cancel.
            assertTrue("fading out", service.isPlaying());
            assertFalse(player.isFinishing());
            idle(1500);
            assertNull(service.player);
            assertTrue(player.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
            assertTrue(shadowOf(player).getResultIntent().getBooleanExtra("Status", false));
        }
    }

    @Test
    public void audioFocusLossPausesAndGainResumes() {
        Player player = open(R.id.thetaButton);
        set(timerDialog(), 10);
        idle(3000);
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // The listener Player registered with its focus request; calling it directly acts as the
        // system would on a focus change.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(1500);
        assertFalse(service.isPlaying());
        // A transient loss pauses playback and also stops the countdown.
        assertFalse(service.timerActive);
        long left = service.remainingMillis;
        idle(5000);
        assertEquals(left, service.remainingMillis);

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(2500);
        assertTrue(service.isPlaying());
        assertEquals(1f, shadowOf(service.player.current).getLeftVolume(), 0.01f);
        // After the gain the volume is back to full and the countdown runs again.
        assertEquals(left - 2000, service.remainingMillis, 50);

        // Focus back while the loss still fades out: playback goes on.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(300);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(2500);
        assertTrue(service.isPlaying());

        // After the user's own pause, a loss and a gain leave it paused.
        player.findViewById(R.id.playButton).performClick();
        idle(1500);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(2500);
        assertFalse(service.isPlaying());
    }

    @Test
    public void aLoopEndingMidFadeHandsItsVolumeToTheQueuedPlayer() {
        // One-second loops, so the first one ends while the two-second fade-in is still about
        // halfway.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        open(R.id.alphaButton);
        set(timerDialog(), 10);
        MediaPlayer first = service.player.current;
        idle(1010);
        assertNotSame(first, service.player.current);
        // The queued player starts at the volume the fade had reached (1000 / 2000 = 0.5), not at
        // zero or full.
        assertEquals(0.5f, shadowOf(service.player.current).getLeftVolume(), 0.02f);
    }

    @Test
    public void notificationTapOpensPlayer() {
        open(R.id.deltaButton);
        set(timerDialog(), 10);
        Notification notification = shadowOf(notifications).getNotification(2);
        // Inflates the notification's RemoteViews into a real view so that its click handler can
        // be fired.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        // Drops intents from earlier steps so the next started one is the notification's.
        shadowOf(app).clearNextStartedActivities();
        view.findViewById(R.id.layout2).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Player.class.getName(), started.getComponent().getClassName());
    }
}
