/*
 * Runs as a bound, sticky Android service that owns a ToneGenerator and controls its playback.
 * playTone builds both waves and starts one thread per channel. fadeIn and startRamp move both
 * channel volumes up or down in twentieths every 50 ms, and startTimer counts down and then fades
 * out. The fade-in (RampTask) and the fade-out share offsetX and offsetY as the current volumes,
 * and the flags rampActive and rampDown let each loop stop the other at its next step.
 * initNotification must run before cancelNotification can remove notification 2.
 */
package com.normelin.apps.brainwavetherapy;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.normelin.apps.brainwavetherapy.c.ToneGenerator;

public class GeneratorService extends Service {
    /**
     * Clients in the same process bind and call LocalBinder.getService to reach this instance
     * directly.
     */
    IBinder binder = new LocalBinder();

    /**
     * Current left and right volumes during a fade; both fade loops read and write them on the
     * handler of the thread that started the fade.
     */
    float offsetX = 0.0f, offsetY = 0.0f;
    /**
     * rampActive keeps a fade-in going and rampDown keeps a fade-out going; each loop ends at its
     * next run once its flag is false.
     */
    boolean rampActive = false, rampDown = false;
    /**
     * Stays true until the first tick of a timer, and is set true again when the countdown
     * finishes.
     */
    boolean timerFinished = true;
    /**
     * Last remaining time reported by onTick, in milliseconds; onFinish does not reset it.
     */
    long remainingMillis = 0;
    boolean timerRunning = false;
    RemoteViews remoteViews;
    NotificationCompat.Builder notificationBuilder;
    CountDownTimer countDownTimer;
    ToneGenerator toneGenerator;
    NotificationManager notificationManager;
    /**
     * Delegates to ToneGenerator's static getBaseFrequency, so no bound instance or created
     * generator is needed to call it.
     */
    public static double getFrequency() {
        return ToneGenerator.getBaseFrequency();
    }

    /**
     * Passes nFreq unchanged to ToneGenerator.setBeatOffset.
     */
    public static void setFrequency(int nFreq) {
        ToneGenerator.setBeatOffset(nFreq);
    }

    public static float getLeftVolume() {
        return ToneGenerator.getLeftVolume();
    }

    public static void setCarrierOffset(int offset) {
        ToneGenerator.setCarrierOffset(offset);
    }

    public static float getRightVolume() {
        return ToneGenerator.getRightVolume();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the incoming
        // intent is not read here.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The null check is needed because the manager is set only by initNotification; id 2 is
        // the same one cancelNotification removes.
        if (notificationManager != null) {
            notificationManager.cancel(2);
        }
        super.onTaskRemoved(rootIntent);
    }

    // Lowers both volumes to zero in 20 steps, then stops and releases the tracks
    public final void startRamp(float limitX, float limitY) {
        float stepX;
        float stepY;
        // Setting rampDown and clearing rampActive makes a running fade-in (RampTask) stop
        // stepping at its next run, so it no longer raises the volumes while they fall.
        rampDown = true;
        if (rampActive) {
            rampActive = false;
        }
        offsetX = limitX;
        offsetY = limitY;
        // With limitX 0.8, each step is 0.04. With a limit of 0, the first run finds offsetX not
        // above 0 and stops the tracks at once.
        stepX = limitX / 20;
        stepY = limitY / 20;
        // new Handler() binds to the calling thread's Looper, so startRamp must be called on a
        // thread that has one, such as the main thread.
        Handler rampHandler = new Handler();
        rampHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                 if (isPlaying()) {
                  // The fall continues only while offsetX is above zero; if fadeIn clears
                  // rampDown, the else branch runs and stops and releases the tracks if they are
                  // still playing.
                  if ((offsetX > 0) && rampDown) {
                   offsetX -= stepX;
                   offsetY -= stepY;
                   if (toneGenerator != null && isPlaying()) {
                    toneGenerator.setLeftVolume(offsetX);
                    toneGenerator.setRightVolume(offsetY);
                   }
                   rampHandler.postDelayed(this, 50);
                  } else {
                   rampDown = false;
                   if (isPlaying()) {
                    // isPlaying was just checked, so generator and both tracks are non-null here.
                    // Each track is stopped, released and nulled, so isPlaying turns false
                    // afterwards.
                    ToneGenerator generator = toneGenerator;
                    if (generator.leftTrack != null) {
                     generator.leftTrack.stop();
                     generator.leftTrack.release();
                     generator.leftTrack = null;
                    }
                    if (generator.rightTrack != null) {
                     generator.rightTrack.stop();
                     generator.rightTrack.release();
                     generator.rightTrack = null;
                    }
                   }
                   rampHandler.removeCallbacksAndMessages(this);
                  }
                 } else {
                  // The tracks are already gone, so there is nothing to release; the loop just
                  // ends.
                  rampDown = false;
                  rampHandler.removeCallbacksAndMessages(this);
                 }
                } catch(IllegalStateException e) {
                 // If a volume or track call throws IllegalStateException, the fade ends with
                 // rampDown false.
                 rampDown = false;
                 rampHandler.removeCallbacksAndMessages(this);
                }
            }
        });
    }

    public final void startTimer(long milliSeconds) {
        // Cancelling the old timer first leaves a single countdown; otherwise the earlier timer
        // would still reach onFinish and fade out.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        timerRunning = true;
        // Ticks every 1000 ms. onTick records the remaining time, and onFinish fades out from the
        // current volumes, marks the timer finished and removes notification 2.
        countDownTimer = new CountDownTimer(milliSeconds, 1000) {
            @Override
            public void onTick(long millis) {
                remainingMillis = millis;
                timerFinished = false;
            }

            @Override
            public void onFinish() {
                startRamp(getLeftVolume(), getRightVolume());
                timerFinished = true;
                cancelNotification();
            }
        };
        countDownTimer.start();
    }

    /**
     * True only when the generator exists and both tracks are non-null; every fade step and the
     * release in startRamp are gated on it.
     */
    public final boolean isPlaying() {
        return toneGenerator != null && toneGenerator.leftTrack != null && toneGenerator.rightTrack != null;
    }

    public final void stopTimer() {
        // timerRunning is cleared only when a timer exists; before any startTimer it is still
        // false from its initial value.
        if (countDownTimer != null) {
            timerRunning = false;
            countDownTimer.cancel();
        }
    }

    public final void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(2);
        }
    }


    // Builds the tone's notification once; a tap on it opens Generator
    public final void initNotification() {
        // A null manager marks the first call; later calls keep the existing builder and views and
        // do nothing.
        if (notificationManager == null) {
            notificationBuilder = new NotificationCompat.Builder(getBaseContext())
                    .setContentTitle("Binaural Waves")
                    .setSmallIcon(R.drawable.ic_stat_audiotrack);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

            remoteViews = new RemoteViews(getPackageName(), R.layout.notificationview);
            remoteViews.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
            remoteViews.setTextViewText(R.id.text1, "Binaural Waves");
            remoteViews.setTextViewText(R.id.text2, "Playing! Tap to open..");
            remoteViews.setTextColor(R.id.text1, Color.BLACK);
            remoteViews.setTextColor(R.id.text2, Color.GRAY);

            Intent intent = new Intent(getApplicationContext(), Generator.class);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context,
            // and SINGLE_TOP reuses Generator if it is already on top instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Only a tap on the layout2 view opens Generator; with request code 0 and flags 0, a
            // later call with an equal intent gets the same PendingIntent back.
            remoteViews.setOnClickPendingIntent(R.id.layout2, PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));
            notificationBuilder.setContent(remoteViews);

            notificationManager = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);
        }
    }

    // Starts the left and right threads, which build and stream the two tracks
    public final void playTone() {
        // The waves are built before the threads start; toneGenerator must already be set here, or
        // this line throws NullPointerException.
        toneGenerator.buildLeftWave();
        toneGenerator.buildRightWave();
        toneGenerator.leftThread = new ToneGenerator.LeftThread(toneGenerator);
        toneGenerator.rightThread = new ToneGenerator.RightThread(toneGenerator);
        toneGenerator.leftThread.start();
        toneGenerator.rightThread.start();
    }

    // Raises both volumes from zero to the given levels in twentieths, 50 ms apart
    public final void fadeIn(float limitX, float limitY) {
        // Clearing rampDown makes a running fall stop at its next run.
        rampDown = false;
        rampActive = true;
        offsetX = 0.0f;
        offsetY = 0.0f;
        Handler rampHandler = new Handler();
        // RampTask gets limitX as its stop test and limitX/20 and limitY/20 as its steps, so the
        // right volume nears limitY as the left reaches limitX. It keeps reposting while nothing
        // plays, so fadeIn can be called before the tracks exist.
        rampHandler.post(new RampTask(this, limitX, limitX / 20, limitY / 20, rampHandler));
    }

    public final class LocalBinder extends Binder {
        /**
         * Returns the enclosing service instance, which is usable only by clients in the same
         * process.
         */
        GeneratorService getService() {
            return GeneratorService.this;
        }
    }
}
