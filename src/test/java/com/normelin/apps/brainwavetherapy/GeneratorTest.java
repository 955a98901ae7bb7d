/*
 * Drives the Generator screen and the bound GeneratorService under Robolectric. The tests check
 * labels, bar values, the timer dialog, the rise and fall of volume, the notification and the
 * audio the tone writes. Each test opens Generator the way the main menu does, with the service
 * created and registered for binding in setup. It then moves the main looper's clock forward so
 * animations, ramps and countdowns run. A listener on ShadowAudioTrack records each track's first
 * buffer and write count, which both the wait helper and the waveform checks read.
 */
package com.normelin.apps.brainwavetherapy;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.normelin.apps.brainwavetherapy.c.ToneGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeneratorTest {
    private Application app;
    private GeneratorService service;
    private NotificationManager notifications;
    private AudioManager audio;
    /** The first buffer each track was given. */
    private final Map<AudioTrack, byte[]> written = new ConcurrentHashMap<>();
    /** How many buffers each track was given. */
    private final Map<AudioTrack, Integer> writes = new ConcurrentHashMap<>();
    /**
     * Registered for every track, so it sees the tone's writes from any thread. putIfAbsent keeps
     * only the first buffer and merge counts each write, which is why both maps are concurrent.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener recorder = (track, data, format) -> {
        written.putIfAbsent(track, data);
        writes.merge(track, 1, Integer::sum);
    };

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: it creates and binds the service.
        service = Robolectric.buildService(GeneratorService.class).create().get();
        // Registering the binder under the service's component makes Generator's bindService reach
        // this same instance, so the tests can read its fields.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GeneratorService.class), service.onBind(new Intent()));
        notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        ShadowAudioTrack.addAudioDataListener(recorder);
    }

    @After
    public void silence() {
        ShadowAudioTrack.removeAudioDataListener(recorder);
        ToneGenerator tone = service.toneGenerator;
        // A test that never played has no tone, hence the null check before the track fields are
        // cleared.
        if (tone != null) {
            tone.leftTrack = null;
            tone.rightTrack = null;
        }
    }

    /** Starts Generator the way MainMenu's custom button does. */
    private Generator open(boolean headset) {
        // The headset state is set before the screen is built. The first test shows that false
        // brings up the warning dialog during setup and true does not.
        audio.setWiredHeadsetOn(headset);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.customButton).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // Clearing the dialog record drops MainMenu's promo dialog, so getLatestDialog afterwards
        // returns only what Generator shows.
        ShadowDialog.reset();
        return Robolectric.buildActivity(Generator.class, intent).setup().get();
    }

    /** Opens Generator with a headset on and lets the bars animate in. */
    private Generator ready() {
        Generator generator = open(true);
        // Two seconds of looper time is enough for the bars to reach their start values, such as
        // 180 for base as the first test checks.
        idle(2000);
        return generator;
    }

    private static void idle(long millis) {
        // Runs every main-looper task due within the given time while moving the fake clock
        // forward. With 0 it runs only tasks already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(View view) {
        // Compares the drawable resource the background was inflated from, so a test can tell
        // which image a view shows.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static SeekBar bar(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * The tone's threads open their tracks in real time, and silence each one after its first
     * write; a second write shows that has happened, so the main looper's rise comes after it.
     */
    private void awaitTone() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds of real time. It stops once the
        // service plays and each of its two tracks has had more than one write, and the assertion
        // fails only if playing never started.
        for (int i = 0; i < 500 && !(service.isPlaying() && writes.getOrDefault(service.toneGenerator.leftTrack, 0) > 1
                && writes.getOrDefault(service.toneGenerator.rightTrack, 0) > 1); i++) {
            Thread.sleep(10);
        }
        assertTrue("the tone's tracks opened", service.isPlaying());
    }

    /** Presses play and sets the timer to the given minutes. */
    private void play(Generator generator, int minutes) throws InterruptedException {
        generator.findViewById(R.id.playButton).performClick();
        // Lets the click's posted work run so the timer dialog exists before it is fetched.
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.min_display)).setText(String.valueOf(minutes));
        dialog.findViewById(R.id.SetDateTime).performClick();
        awaitTone();
        // 1100 ms covers the one-second rise that the play test measures, so callers start at full
        // volume.
        idle(1100);
    }

    @Test
    public void screenShowsTheWarningWithoutAHeadsetAndAnimatesTheBarsIn() {
        Generator generator = open(false);
        assertEquals("CUSTOM WAVE", text(generator, R.id.titlelbl));
        assertEquals(R.drawable.customtheme, background(generator.findViewById(R.id.parentLayout)));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(View.INVISIBLE, generator.findViewById(R.id.freq).getVisibility());
        warning.findViewById(R.id.saveButton).performClick();
        assertFalse(warning.isShowing());
        assertEquals(View.VISIBLE, generator.findViewById(R.id.freq).getVisibility());

        // Right after setup the base bar is still animating toward 180.
        assertTrue(bar(generator, R.id.base).getProgress() < 180);
        idle(2000);
        assertEquals(180, bar(generator, R.id.base).getProgress());
        // Beat bar 9 means 10 hertz, since the labels test shows that the displayed value is
        // progress plus one.
        assertEquals(9, bar(generator, R.id.freq).getProgress());
        assertEquals(50, bar(generator, R.id.leftV).getProgress());
        assertEquals(50, bar(generator, R.id.rightV).getProgress());

        // A second opening with a headset shows no warning; this is checked after open has reset
        // the dialog record.
        open(true);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void barsSetTheLabelsBandsAndVolumes() {
        Generator generator = ready();
        Object[][] bands = {{4, "Delta", R.string.delta_string}, {5, "Theta", R.string.theta_string},
                {7, "Theta", R.string.theta_string}, {8, "Alpha", R.string.alpha_string},
                {12, "Alpha", R.string.alpha_string}, {13, "Beta", R.string.beta_string},
                {30, "Beta", R.string.beta_string}, {31, "Gamma", R.string.gamma_string},
                {100, "Gamma", R.string.gamma_string}};
        for (Object[] band : bands) {
            // Progress is one less than the shown hertz, so each row's value minus one is set. The
            // rows test both ends of each band: 4 for Delta, 5 and 7 for Theta, 8 and 12 for
            // Alpha, 13 and 30 for Beta, 31 and 100 for Gamma.
            bar(generator, R.id.freq).setProgress((Integer) band[0] - 1);
            assertEquals(band[0] + " hertz", text(generator, R.id.binaural));
            assertEquals(band[0] + " hertz", text(generator, R.id.hertz));
            assertEquals(band[1], text(generator, R.id.wave));
            assertEquals(app.getString((Integer) band[2]), text(generator, R.id.description));
        }
        bar(generator, R.id.base).setProgress(100);
        // Base progress 100 shows as 120.0 hertz, so the shown base frequency is progress plus 20.
        assertEquals("120.0 hertz", text(generator, R.id.basefreq));
        bar(generator, R.id.leftV).setProgress(30);
        assertEquals("30 %", text(generator, R.id.leftVolume));
        // Volume bars map percent to a fraction, so 30 gives 0.3.
        assertEquals(0.3f, ToneGenerator.getLeftVolume(), 0.001f);
        bar(generator, R.id.rightV).setProgress(70);
        assertEquals("70 %", text(generator, R.id.rightVolume));
        assertEquals(0.7f, ToneGenerator.getRightVolume(), 0.001f);
    }

    @Test
    public void playAsksForTheTimerThenPlaysBothToneRisingWithNotificationAndCountdown() throws Exception {
        Generator generator = ready();
        generator.findViewById(R.id.playButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.min_display)).setText("");
        dialog.findViewById(R.id.SetDateTime).performClick();
        idle(0);
        assertEquals("Minutes cannot be empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(service.isPlaying());

        ((EditText) dialog.findViewById(R.id.min_display)).setText("10");
        dialog.findViewById(R.id.SetDateTime).performClick();
        awaitTone();
        idle(500);
        // Halfway through the one-second rise the ramp offset is near 0.25, between 0.2 and 0.3.
        // After another 600 ms the ramp is over and both volumes sit at the bars' 50 %.
        assertTrue("rising", service.rampActive && service.offsetX > 0.2f && service.offsetX < 0.3f);
        idle(600);
        assertFalse(service.rampActive);
        assertEquals(0.5f, ToneGenerator.getLeftVolume(), 0.001f);
        assertEquals(0.5f, ToneGenerator.getRightVolume(), 0.001f);
        assertNotNull(shadowOf(notifications).getNotification(2));
        assertEquals(R.drawable.pause, background(generator.findViewById(R.id.playButton)));
        // After 1.1 seconds of looper time, 9:58.9 of the ten minutes is left, and it is shown
        // truncated as hours, minutes and seconds: 0:9:58.
        assertEquals("0:9:58", text(generator, R.id.timerView));

        // Base bar 180 and beat bar 9: left 20 + 180 hertz, one period is 240 stereo frames whose
        // right sample is silent; right 20 + 180 + 9 + 0.5 hertz, 229 frames with a silent left.
        byte[] left = written.get(service.toneGenerator.leftTrack);
        byte[] right = written.get(service.toneGenerator.rightTrack);
        // Each frame is four bytes holding two 16-bit samples, so 960 bytes is 240 frames and 916
        // is 229. At 200 hertz, 240 frames per period means 48000 frames a second, and 48000
        // divided by 209.5 rounds down to 229.
        assertEquals(960, left.length);
        assertEquals(916, right.length);
        for (int frame = 0; frame < left.length / 4; frame++) {
            // Bytes 2 and 3 of a frame are the right sample, so OR-ing them to zero proves silence
            // on that side. The next loop checks bytes 0 and 1, the left sample.
            assertEquals(0, left[frame * 4 + 2] | left[frame * 4 + 3]);
        }
        for (int frame = 0; frame < right.length / 4; frame++) {
            assertEquals(0, right[frame * 4] | right[frame * 4 + 1]);
        }
        // The first left sample, read little-endian, is 32767, the top of the 16-bit range, so a
        // period starts at full positive level.
        assertEquals(32767, (short) ((left[0] & 0xFF) | (left[1] << 8)));

        // A tap on the notification opens Generator.
        shadowOf(app).clearNextStartedActivities();
        // Inflates the notification's remote view into a throwaway frame so its click handler can
        // be fired like an ordinary view's.
        View view = shadowOf(notifications).getNotification(2).contentView.apply(app, new FrameLayout(app));
        view.findViewById(R.id.layout2).performClick();
        assertEquals(Generator.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pauseFallsStopsTheTracksAndPlayGoesOnWithTheTimeLeft() throws Exception {
        Generator generator = ready();
        play(generator, 10);
        View button = generator.findViewById(R.id.playButton);
        button.performClick();
        // Pausing removes the notification and stops the timer at once, while the volume falls
        // over the next second.
        assertNull(shadowOf(notifications).getNotification(2));
        assertFalse(service.timerRunning);
        idle(500);
        assertTrue("falling", service.isPlaying() && service.offsetX > 0.2f && service.offsetX < 0.3f);
        idle(600);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.play_button, background(button));
        // The remaining time stays frozen through five seconds of pause. After resuming, one
        // second later it is 1000 ms less, within 50.
        long left = service.remainingMillis;
        idle(5000);
        assertEquals(left, service.remainingMillis);

        button.performClick();
        awaitTone();
        idle(1000);
        assertEquals(left - 1000, service.remainingMillis, 50);
        assertNotNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void timerEndFallsAndResetsTheButton() throws Exception {
        Generator generator = ready();
        play(generator, 1);
        // 62 seconds covers the one-minute timer plus the fall that follows it.
        idle(62000);
        assertFalse(service.isPlaying());
        assertNull(shadowOf(notifications).getNotification(2));
        assertEquals(R.drawable.play_button, background(generator.findViewById(R.id.playButton)));
        assertEquals("", text(generator, R.id.timerView));
    }

    @Test
    public void backButtonAndBackKeyFallThenFinish() throws Exception {
        for (boolean key : new boolean[] {false, true}) {
            Generator generator = ready();
            play(generator, 10);
            // Both paths are checked the same way. Half a second in, the tone is still falling and
            // the screen is open, and only after the fall ends does it finish with result OK and
            // Status true.
            if (key) generator.onBackPressed(); else generator.findViewById(R.id.backButton).performClick();
            idle(500);
            assertTrue("falling", service.isPlaying());
            assertFalse(generator.isFinishing());
            idle(1000);
            assertFalse(service.isPlaying());
            assertTrue(generator.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(generator).getResultCode());
            assertTrue(shadowOf(generator).getResultIntent().getBooleanExtra("Status", false));
        }
    }

    @Test
    public void audioFocusLossFallsAndGainPlaysAgain() throws Exception {
        Generator generator = ready();
        // The screen requests audio focus during setup, so the listener it registered can be
        // called directly.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Before any play, a loss and a gain neither play nor ask for the timer.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(100);
        assertNull(ShadowDialog.getLatestDialog());
        play(generator, 10);
        // A full loss falls and stops the timer, keeping the remaining time for the gain to resume
        // from.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(1500);
        assertFalse(service.isPlaying());
        assertFalse(service.timerRunning);
        long left = service.remainingMillis;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitTone();
        idle(1000);
        assertEquals(0.5f, ToneGenerator.getLeftVolume(), 0.001f);
        assertEquals(left - 1000, service.remainingMillis, 50);

        // After the user's own pause, a loss and a gain leave it silent.
        View button = generator.findViewById(R.id.playButton);
        button.performClick();
        idle(1500);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(100);
        assertEquals(R.drawable.play_button, background(button));
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void riseStopsAtItsLevelsAndAFallEndsARiseThenStopsTheTracks() {
        // Builds a tone with two tracks by hand so the ramp can be tested without the screen. With
        // targets 0.8 and 0.4, offsetY stays half of offsetX.
        ToneGenerator tone = new ToneGenerator();
        service.toneGenerator = tone;
        tone.leftTrack = new AudioTrack(3, 48000, 12, 2, 4096, 1);
        tone.rightTrack = new AudioTrack(3, 48000, 12, 2, 4096, 1);
        service.fadeIn(0.8f, 0.4f);
        idle(450);
        // After 450 ms the offset lies between 0.3 and 0.5, as the rise moves in steps of one
        // twentieth.
        assertTrue("rising in twentieths", service.offsetX > 0.3f && service.offsetX < 0.5f);
        assertEquals(service.offsetX / 2, service.offsetY, 0.001f);
        idle(1000);
        assertFalse(service.rampActive);
        assertEquals(0.8f, ToneGenerator.getLeftVolume(), 0.001f);
        assertEquals(0.4f, ToneGenerator.getRightVolume(), 0.001f);

        service.fadeIn(0.8f, 0.4f);
        idle(250);
        // Starting a ramp from the current volumes during a rise ends the rise at once. The fall
        // still plays for part of a second, then playing stops and both track fields are cleared.
        service.startRamp(ToneGenerator.getLeftVolume(), ToneGenerator.getRightVolume());
        assertFalse(service.rampActive);
        idle(500);
        assertTrue(service.offsetX < 0.2f);
        assertTrue(service.isPlaying());
        idle(1000);
        assertFalse(service.isPlaying());
        assertNull(tone.leftTrack);
        assertNull(tone.rightTrack);
    }
}
