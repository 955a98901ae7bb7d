/*
 * Plays one chosen brainwave loop through a bound PlayerService, with a sleep timer, audio-focus
 * handling and banner and interstitial ads. onCreate binds the service, requests focus and, given
 * a "from" extra, wires the buttons and opens the timer dialog; once connected, the service is
 * also started, its notification set up, and the wave named by that extra loaded and shown.
 * Accepting the dialog starts the service timer, a once-per-second label refresh and a fade-in
 * from volume zero. The activity reads and writes the service's fields directly, such as volume,
 * remainingMillis, timerActive, timerFinished and fadingOut. Leaving through either back action
 * pauses with a fade-out, polls until the service stops playing, then releases the player and
 * either shows the interstitial or finishes with RESULT_OK and a true "Status" extra.
 */
package com.normelin.apps.brainwavetherapy;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normelin.apps.brainwavetherapy.timer.DateTimePicker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.concurrent.TimeUnit;

public class Player extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Set in onCreate and cleared in onDestroy right after focus is abandoned.
     */
    private AudioManager audioManager;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private SharedPreferences prefs;
    private TextView titleLabel = null, hertzLabel = null, descriptionLabel = null, timerLabel = null;
    private Button backButton = null, playButton = null;
    /**
     * Null until onServiceConnected runs; the back and play button listeners check it before
     * acting.
     */
    private PlayerService service;
    private ConstraintLayout parentLayout = null;
    private String waveName = "";
    /**
     * Chosen in onCreate from the stored counter; false means a loaded interstitial is shown on
     * leaving, true means it is shown only with probability 0.3.
     */
    private Boolean showAd = true;
    /**
     * Set when the dialog's Set button is accepted and cleared when the countdown finishes;
     * decides whether the play button resumes or asks for a new timer.
     */
    private Boolean timerSet = false;
    /**
     * True from a successful bindService call or a connection, false after unbinding or a
     * disconnect, so unbindService runs at most once per binding.
     */
    private boolean bound = false;
    /**
     * Set on a focus loss that paused a playing loop; only then does a focus gain resume it.
     */
    private boolean resumeOnFocusGain = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context makes getSystemService(AUDIO_SERVICE) in onCreate return the
        // application context's AudioManager, which is then used for both requesting and
        // abandoning focus.
        super.attachBaseContext(AudioContextWrapper.wrap(newBase));
    }

    /**
     * Focus loss constants are negative and gain constants positive, so every kind of loss,
     * including a transient or duckable one, pauses with a fade-out, hides the notification and
     * stops the timer.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange <= 0) {
            if (service != null) {
                // Read before pausePlayback sets fadingOut, so only a loop that was playing and
                // not already fading out after a pause is resumed later.
                resumeOnFocusGain = service.isPlaying() && !service.fadingOut;
                service.pausePlayback();
                service.hideNotification();
                // Cancelling keeps service.remainingMillis at its last tick value, which the gain
                // branch below restarts the countdown from.
                service.cancelTimer();
                if (playButton != null) {
                    playButton.setBackgroundResource(R.drawable.play_button);
                }
            }
        } else if (service != null && resumeOnFocusGain) {
            // A focus gain after such a loss resumes, fading in from zero and restarting the timer
            // with the time left when it was cancelled.
            resumeOnFocusGain = false;
            service.volume = 0f;
            service.startPlayback();
            service.showNotification();
            service.startTimer(service.remainingMillis);
            // A new refresh loop is needed because the previous one ended once cancelTimer cleared
            // timerActive.
            startTimerUpdates();
            if (playButton != null) {
                playButton.setBackgroundResource(R.drawable.pause);
            }
        }
    }

    //system bar back button action
    @Override
    public void onBackPressed() {
        // Without a connected service nothing happens, and super.onBackPressed is not called, so
        // the activity stays open.
        if (service != null) {
            // pause playback (with fade-out) and show ads only after playback ends
            service.cancelTimer();
            service.pausePlayback();
            service.hideNotification();

            // The handler runs on the main thread; the runnable checks every 500 ms until
            // service.isPlaying() turns false after the fade-out, which from full volume takes
            // about 100 steps of 10 ms, roughly one second.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service != null) {
                        if (!service.isPlaying()) {
                            // release player and display ads
                            service.releasePlayer();
                            service.hideNotification();

                            // With a loaded ad, showAd false shows it for sure and showAd true
                            // shows it with probability 0.3; when it is shown, onAdClosed finishes
                            // the activity instead of the else branch.
                            if ((interstitialAd.isLoaded() && !showAd) || (interstitialAd.isLoaded() && Math.random() <= 0.3 && showAd)) {
                                interstitialAd.show();
                            } else {
                                Intent result_intent = new Intent();
                                // On this path the caller receives RESULT_OK with a true "Status"
                                // extra, the same result every exit here gives.
                                result_intent.putExtra("Status", true);
                                setResult(Activity.RESULT_OK, result_intent);
                                finish();
                            }

                            handler.removeCallbacksAndMessages(this);
                        } else {
                            handler.postDelayed(this, 500);
                        }
                    } else {
                        handler.removeCallbacksAndMessages(this);
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // onServiceConnected runs on the main thread only after onCreate returns, so the labels
        // found below are set before it uses them. The binding holds from here, so leaving
        // unbinds even before a connection.
        bound = bindService(new Intent(this, PlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Focus is requested here, before any playback, and again on every press of the play
        // button.
        requestFocus();

        titleLabel = findViewById(R.id.titlelbl);
        hertzLabel = findViewById(R.id.hertz);
        timerLabel = findViewById(R.id.timerView);
        descriptionLabel = findViewById(R.id.description);
        backButton = findViewById(R.id.backButton);
        playButton = findViewById(R.id.playButton);
        parentLayout = findViewById(R.id.parentLayout);

        // get shared preferences
        prefs = getPreferences(MODE_PRIVATE);

        //try to show ad randomly
        if (prefs.getLong("ADD_COUNTER", 0) >= 4) {
            // The counter cycles 0, 1, 2, 3, 4: an opening that finds it below 4 sets showAd true
            // and increments it, and the fifth finds 4, sets showAd false and resets it to 0.
            showAd = false;
            SharedPreferences.Editor prefEdit = prefs.edit();
            prefEdit.putLong("ADD_COUNTER", 0);
            prefEdit.apply();
        } else {
            showAd = true;
            SharedPreferences.Editor prefEdit = prefs.edit();
            prefEdit.putLong("ADD_COUNTER", prefs.getLong("ADD_COUNTER", 0) + 1);
            prefEdit.apply();
        }

        // Without extras or without a "from" string, no button listener, timer dialog or ad is set
        // up.
        Bundle bundleExtra = getIntent().getExtras();
        if (bundleExtra != null) {
            // Matched against the five wave names in onServiceConnected; PlayerService.loadWave
            // maps the same names to raw resources.
            waveName = bundleExtra.getString("from");

            if (waveName != null) {
                playButton.setBackgroundResource(R.drawable.play_button);

                // Same leaving sequence as onBackPressed, but the fade-out is polled every 100 ms.
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (service != null) {
                            // pause playback (with fade-out) and show ads only after playback ends
                            service.cancelTimer();
                            service.pausePlayback();
                            service.hideNotification();

                            final Handler handler = new Handler();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!service.isPlaying()) {
                                        // release player and display ads
                                        service.releasePlayer();

                                        if ((interstitialAd.isLoaded() && !showAd) || (interstitialAd.isLoaded() && Math.random() <= 0.3 && showAd)) {
                                            interstitialAd.show();
                                        } else {
                                            Intent result_intent = new Intent();
                                            result_intent.putExtra("Status", true);
                                            setResult(Activity.RESULT_OK, result_intent);
                                            finish();
                                        }

                                        handler.removeCallbacksAndMessages(this);
                                    } else {
                                        handler.postDelayed(this, 100);
                                    }
                                }
                            });
                        }
                    }
                });

                // Toggles playback: while playing, it fades out, shows the play icon and cancels
                // the timer; otherwise it resumes with the remaining time if a timer was set, or
                // asks for one.
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (service != null) {
                            // pause playback if currently playing
                            if (service.isPlaying()) {
                                service.pausePlayback();
                                service.hideNotification();
                                if (playButton != null) {
                                    playButton.setBackgroundResource(R.drawable.play_button);
                                }
                                // Cancelling after the pause leaves remainingMillis at its last
                                // tick, so the resume branch below continues the same countdown.
                                service.cancelTimer();
                                return;
                            }

                            // start playback with fade-in
                            if (timerSet) {
                                // Starting from zero lets startPlayback fade in by 0.005 every 10
                                // ms, about two seconds to full volume.
                                service.volume = 0;
                                service.startPlayback();
                                service.showNotification();
                                service.startTimer(service.remainingMillis);
                                startTimerUpdates();
                                if (playButton != null) {
                                    playButton.setBackgroundResource(R.drawable.pause);
                                }
                            } else {
                                // Playback then starts from the dialog's Set button, not here.
                                showTimerDialog();
                            }

                            // Focus is requested on each press, so a focus loss handled earlier is
                            // followed by a fresh request.
                            requestFocus();
                        }
                    }
                });

                // timerSet is still false here, since nothing sets it before the dialog is
                // accepted, so the dialog opens as the activity is created.
                if (!timerSet) {
                    showTimerDialog();
                }

                MobileAds.initialize(this, getResources().getString(R.string.admob_add_id));
                MobileAds.a();

                // load ad when activity loads
                adView = findViewById(R.id.adView);
                // The banner loads right away; the interstitial loads in the background and a
                // leaving path shows it only once isLoaded reports true.
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                // init interstitial ad
                interstitialAd = new InterstitialAd(getApplicationContext());
                interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));

                // finish with result after interstitial ad is closed
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // nothing for now
                    }

                    @Override
                    public void onAdClosed() {
                        // Leaving after the ad gives the caller the same RESULT_OK and true
                        // "Status" extra as leaving without one.
                        Intent result_intent = new Intent();
                        result_intent.putExtra("Status", true);
                        setResult(Activity.RESULT_OK, result_intent);
                        finish();
                    }
                });

                // load interstitial ad
                AdRequest interstitial = new AdRequest.Builder().build();
                if (interstitialAd != null) {
                    interstitialAd.loadAd(interstitial);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (audioManager != null) {
            // Abandoning focus stops further onAudioFocusChange calls to this activity.
            audioManager.abandonAudioFocus(this);
        }

        audioManager = null;
        adView = null;
        timerLabel = null;
        titleLabel = null;
        hertzLabel = null;
        descriptionLabel = null;

        if (backButton != null) {
            backButton.setOnClickListener(null);
        }
        backButton = null;

        if (playButton != null) {
            playButton.setOnClickListener(null);
        }
        playButton = null;

        if (parentLayout != null) {
            parentLayout.setBackgroundResource(0);
        }
        parentLayout = null;

        prefs = null;
        interstitialAd = null;

        // The service's player, timer and notification references are dropped while the service
        // field is still set, before unbinding.
        if (service != null) {
            service.releaseResources();
        }

        // Skipped when not bound, as after the dialog's Cancel button has already unbound.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }

        service = null;
        serviceConnection = null;
    }

    /**
     * Uses the stream-based requestAudioFocus with AUDIOFOCUS_GAIN on the music stream, the same
     * stream loadWave sets on the players; later changes arrive in onAudioFocusChange.
     */
    private void requestFocus() {
        if (audioManager != null) {
            // request audio focus for playback
            audioManager.requestAudioFocus(this,
                    // use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * The same connection object is passed to bindService and unbindService, so it has to stay
     * this instance until unbinding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast holds because PlayerService.onBind returns its LocalBinder.
            PlayerService.LocalBinder localBinder = (PlayerService.LocalBinder) binder;
            // getService hands back the service object itself, so the activity reads and writes
            // its fields, such as volume and remainingMillis, directly.
            service = localBinder.getService();
            // start service so it does not die when the main activity dies
            service.startService(new Intent(Player.this, PlayerService.class));

            // set up the playback notification once
            service.setupNotification();

            // Also set here so the flag is true again when the connection is re-established after
            // onServiceDisconnected cleared it.
            bound = true;

            // load wave
            switch (waveName) {
                // Each case shows the wave's title, frequency text, description and background
                // theme and loads the loop of the same name; a name matching no case leaves the
                // views unchanged and no loop loaded.
                case "DELTA WAVE":
                    titleLabel.setText(waveName);
                    hertzLabel.setText(R.string.delta_hertz);
                    descriptionLabel.setText(R.string.delta_string);
                    parentLayout.setBackgroundResource(R.drawable.deltatheme);
                    service.loadWave("DELTA WAVE");
                    break;
                case "THETA WAVE":
                    titleLabel.setText(waveName);
                    hertzLabel.setText(R.string.theta_hertz);
                    descriptionLabel.setText(R.string.theta_string);
                    parentLayout.setBackgroundResource(R.drawable.thetatheme);
                    service.loadWave("THETA WAVE");
                    break;
                case "ALPHA WAVE":
                    titleLabel.setText(waveName);
                    hertzLabel.setText(R.string.alpha_hertz);
                    descriptionLabel.setText(R.string.alpha_string);
                    parentLayout.setBackgroundResource(R.drawable.alphatheme);
                    service.loadWave("ALPHA WAVE");
                    break;
                case "BETA WAVE":
                    titleLabel.setText(waveName);
                    hertzLabel.setText(R.string.beta_hertz);
                    descriptionLabel.setText(R.string.beta_string);
                    parentLayout.setBackgroundResource(R.drawable.betatheme);
                    service.loadWave("BETA WAVE");
                    break;
                case "GAMMA WAVE":
                    titleLabel.setText(waveName);
                    hertzLabel.setText(R.string.gamma_hertz);
                    descriptionLabel.setText(R.string.gamma_string);
                    parentLayout.setBackgroundResource(R.drawable.gammatheme);
                    service.loadWave("GAMMA WAVE");
                    break;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service field keeps its last reference.
            bound = false;
        }
    };

    /**
     * Refreshes the timer label once a second from service.remainingMillis until the countdown
     * finishes or is cancelled; each caller starts the service timer before calling this.
     */
    private void startTimerUpdates() {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (service != null) {
                    if (service.timerActive && !service.timerFinished) {
                        if (timerLabel != null) {
                            // Formats as hours:minutes:seconds without zero padding; for 3,725,000
                            // ms that is 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds,
                            // giving 1:2:5.
                            timerLabel.setText(
                                    TimeUnit.MILLISECONDS.toHours(service.remainingMillis) + ":" +
                                            (TimeUnit.MILLISECONDS.toMinutes(service.remainingMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(service.remainingMillis))) + ":" +
                                            (TimeUnit.MILLISECONDS.toSeconds(service.remainingMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(service.remainingMillis)))
                            );

                            handler.postDelayed(this, 1000);
                        } else {
                            handler.removeCallbacksAndMessages(this);
                        }
                    } else if (service.timerActive && service.timerFinished) {
                        // timerActive stays true after onFinish, which is how a finished countdown
                        // is told apart from a cancelled one; clearing timerSet makes the next
                        // play press ask for a new timer.
                        playButton.setBackgroundResource(R.drawable.play_button);
                        timerSet = false;

                        if (timerLabel != null) {
                            timerLabel.setText("");
                        }

                        handler.removeCallbacksAndMessages(this);
                    } else {
                        // A cancelled timer (timerActive false) ends the loop and the label keeps
                        // its last text.
                        handler.removeCallbacksAndMessages(this);
                    }
                } else {
                    handler.removeCallbacksAndMessages(this);
                }
            }
        });
    }

    /**
     * Builds a transparent, untitled dialog around the DateTimePicker layout; Set starts the timer
     * and playback, Cancel leaves the activity.
     */
    private void showTimerDialog() {
        final Dialog dialog = new Dialog(this);

        RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.date_time_dialog, null);
        final DateTimePicker picker = layout.findViewById(R.id.DateTimePicker);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        picker.resetToDefaults();

        Button clickButton = layout.findViewById(R.id.SetDateTime);
        clickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the service is connected there is nothing to time or play.
                if (service == null) {
                    return;
                }

                // A zero minute value is rejected even when hours are set, so 1 hour 0 minutes
                // shows the toast and keeps the dialog open.
                if (picker.getMinute() == 0) {
                    Toast toast = Toast.makeText(getApplication(), "Minutes cannot be empty.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    return;
                }

                timerSet = true;

                // Hours and minutes to milliseconds, for example 1 h 30 min gives 3,600,000 +
                // 1,800,000 = 5,400,000.
                long millis = picker.getHour() * 60 * 60000 + picker.getMinute() * 60000;

                picker.clearFocus();
                dialog.dismiss();

                // The timer starts before startTimerUpdates so the refresh loop finds timerActive
                // set.
                service.startTimer(millis);

                startTimerUpdates();

                // start playback with fade-in
                service.volume = 0f;
                service.startPlayback();
                service.showNotification();

                if (playButton != null) {
                    playButton.setBackgroundResource(R.drawable.pause);
                }
            }
        });

        Button clickButton2 = layout.findViewById(R.id.CancelDialog);
        clickButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel unbinds at once and finishes with the same result as the other exits;
                // clearing bound keeps onDestroy from unbinding again.
                picker.refresh();
                dialog.cancel();
                dialog.dismiss();

                if (bound) {
                    unbindService(serviceConnection);
                    bound = false;
                }

                Intent result_intent = new Intent();
                result_intent.putExtra("Status", true);
                setResult(Activity.RESULT_OK, result_intent);
                finish();
            }
        });

        // requestWindowFeature has to come before setContentView, or the dialog throws when the
        // feature is requested after content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.show();
    }
}
