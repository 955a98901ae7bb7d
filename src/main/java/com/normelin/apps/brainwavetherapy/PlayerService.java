/*
 * Holds the wave loop for the Player activity and plays it, fading its volume in and out with
 * runnables posted every 10 ms on a main-thread Handler, runs a CountDownTimer sleep timer and
 * shows a custom notification under id 2. The activity reaches it through LocalBinder and reads
 * and writes its package-private fields directly, so volume, the fade flags and the timer fields
 * are state shared by both classes. loadWave has to run first, since the playback methods do
 * nothing while player is null, and setupNotification before showNotification. A countdown finish
 * pauses with a fade-out and hides the notification, leaving timerActive set for the activity's
 * refresh loop to notice.
 */
package com.normelin.apps.brainwavetherapy;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.normelin.apps.brainwavetherapy.c.LoopPlayer;

public class PlayerService extends Service {
    /**
     * Null until loadWave and again after releasePlayer or releaseResources; each playback method
     * checks it.
     */
    LoopPlayer player;
    private final IBinder binder = new LocalBinder();
    /**
     * Player sets it to 0 before each start; fade-in adds 0.005 per 10 ms (about 2 s from 0 to 1)
     * and fade-out subtracts 0.01 per 10 ms (about 1 s from 1).
     */
    float volume = 0;
    /**
     * Each fade sets its own flag and clears the other, and each fade runnable stops once its flag
     * is false, so a newer fade overrides an older one.
     */
    boolean fadingIn = false, fadingOut = false;
    /**
     * Last tick value of the countdown; kept after cancelTimer so a resume can restart from it.
     */
    long remainingMillis = 0;
    /**
     * timerFinished starts true and turns false on the first tick; timerActive holds from
     * startTimer until cancelTimer and stays true after onFinish.
     */
    boolean timerFinished = true, timerActive = false;
    CountDownTimer sleepTimer;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    RemoteViews notificationView;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (notificationManager != null) {
            notificationManager.cancel(2);
        }
        super.onTaskRemoved(rootIntent);
    }

    public final class LocalBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Sets fadingIn and clears fadingOut before starting, so a pending fade-out runnable takes its
     * last branch and leaves the loop playing; the current volume is applied first, then raised
     * until it reaches 1 or fadingIn is cleared.
     */
    public final void startPlayback() {
        if (player != null) {
            fadingIn = true;

            if (fadingOut) {
                fadingOut = false;
            }

            if (player != null) {
                player.setVolume(volume, volume);
                player.current.start();

                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (player != null && player.isPlaying()) {
                                if (volume < 1f && fadingIn) {
                                    volume += 0.005f;

                                    if (player != null && player.isPlaying()) {
                                        player.setVolume(volume, volume);
                                    }
                                    handler.postDelayed(this, 10);
                                } else {
                                    fadingIn = false;
                                    handler.removeCallbacksAndMessages(this);
                                }
                            } else {
                                fadingIn = false;
                                handler.removeCallbacksAndMessages(this);
                            }
                        } catch (IllegalStateException e) {
                            fadingIn = false;
                            handler.removeCallbacksAndMessages(this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Fades the volume down and pauses player.current once it reaches 0 or below; clearing
     * fadingIn stops a running fade-in at its next step.
     */
    public final void pausePlayback() {
        if (player != null) {
            fadingOut = true;

            if (fadingIn) {
                fadingIn = false;
            }

            try {
                if (player != null && player.isPlaying()) {
                    player.setVolume(volume, volume);
                }
            } catch (IllegalStateException ignored) {
            }

            if (player != null) {
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If the player is not playing, the runnable ends without clearing
                            // fadingOut; the next startPlayback clears it.
                            if (player != null && player.isPlaying()) {
                                if (volume > 0.0f && fadingOut) {
                                    volume -= 0.01f;

                                    if (player != null && player.isPlaying()) {
                                        player.setVolume(volume, volume);
                                    }
                                    handler.postDelayed(this, 10);
                                } else if (fadingOut) {
                                    fadingOut = false;
                                    handler.removeCallbacksAndMessages(this);

                                    // The volume stays at its faded value here until a caller
                                    // resets it before the next start.
                                    player.current.pause();
                                } else {
                                    // A play that cleared fadingOut meanwhile keeps the player going.
                                    handler.removeCallbacksAndMessages(this);
                                }
                            }
                        } catch (IllegalStateException e) {
                            fadingOut = false;
                            handler.removeCallbacksAndMessages(this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Stops, resets and releases player.current and releases player.next, then clears player so
     * later playback calls do nothing until loadWave runs again.
     */
    public final void releasePlayer() {
        if (player != null) {
            player.current.stop();
            player.current.reset();
            player.current.release();
            player.next.release();
            player = null;
        }
    }

    public final boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Picks the raw loop by wave name; a name matching no case creates nothing and leaves player
     * as it was.
     */
    public final void loadWave(String waveName) {
        switch (waveName) {
            case "DELTA WAVE":
                player = new LoopPlayer(this, R.raw.delta);
                break;
            case "THETA WAVE":
                player = new LoopPlayer(this, R.raw.theta);
                break;
            case "ALPHA WAVE":
                player = new LoopPlayer(this, R.raw.alpha);
                break;
            case "BETA WAVE":
                player = new LoopPlayer(this, R.raw.beta);
                break;
            case "GAMMA WAVE":
                player = new LoopPlayer(this, R.raw.gamma);
                break;
            default:
                break;
        }

        if (player != null) {
            // Both players get the same partial wake lock mode and the music stream, the stream
            // Player requests focus on.
            player.current.setWakeMode(player.context, PowerManager.PARTIAL_WAKE_LOCK);
            player.next.setWakeMode(player.context, PowerManager.PARTIAL_WAKE_LOCK);
            player.current.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.next.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Replaces any running countdown and ticks every 1000 ms; onFinish fades out, sets
     * timerFinished and hides the notification but leaves timerActive true, so 5,400,000 ms gives
     * about 5,400 ticks before the finish.
     */
    public final void startTimer(long durationMillis) {
        if (sleepTimer != null) {
            sleepTimer.cancel();
        }

        timerActive = true;

        sleepTimer = new CountDownTimer(durationMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timerFinished = false;
                remainingMillis = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                pausePlayback();
                timerFinished = true;
                hideNotification();
            }
        }.start();
    }

    /**
     * Does nothing if no timer was ever started; otherwise stops the countdown and clears
     * timerActive, leaving remainingMillis as it was.
     */
    public final void cancelTimer() {
        if (sleepTimer != null) {
            timerActive = false;
            sleepTimer.cancel();
        }
    }

    /**
     * Builds the builder and its custom view once, using notificationManager as the marker; after
     * releaseResources nulls it, a later call builds them again.
     */
    public final void setupNotification() {
        if (notificationManager == null) {
            notificationBuilder = new NotificationCompat.Builder(getBaseContext())
                    .setContentTitle("Brain Wave Therapy")
                    .setSmallIcon(R.drawable.ic_stat_audiotrack);

            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

            notificationView = new RemoteViews("com.normelin.apps.brainwavetherapy", R.layout.notificationview);
            notificationView.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
            notificationView.setTextViewText(R.id.text1, "Brain Wave Therapy");
            notificationView.setTextViewText(R.id.text2, "Playing! Tap to open..");
            notificationView.setTextColor(R.id.text1, Color.BLACK);
            notificationView.setTextColor(R.id.text2, Color.GRAY);

            //On notification click to go to main activity
            notificationView.setOnClickPendingIntent(R.id.layout2, getMainActivityPendingIntent(getApplicationContext()));

            notificationBuilder.setContent(notificationView);

            notificationManager = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);
        }
    }

    /**
     * Posts under id 2, which hideNotification and onTaskRemoved cancel; does nothing before
     * setupNotification.
     */
    public final void showNotification() {
        if (notificationManager != null && notificationBuilder != null) {
            notificationManager.notify(2, notificationBuilder.build());
        }
    }

    public final void hideNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(2);
        }
    }

    // drops the player, timer and notification references when the activity goes away
    public final void releaseResources() {
        player = null;
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
        }
        if (notificationManager != null) {
            notificationManager.cancelAll();
            notificationManager = null;
        }
        notificationBuilder = null;
        if (notificationView != null) {
            notificationView.setImageViewResource(0, 0);
            notificationView.setTextViewText(0, null);
            notificationView.setTextViewText(0, null);
            notificationView.setTextColor(0, 0);
            notificationView.setTextColor(0, 0);
            notificationView = null;
        }
    }

    /**
     * Opens Player from the notification; FLAG_ACTIVITY_NEW_TASK lets an activity start from this
     * service context, and SINGLE_TOP reuses Player when it is already on top.
     */
    private PendingIntent getMainActivityPendingIntent(Context context) {
        Intent intent = new Intent(context, Player.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }
}
