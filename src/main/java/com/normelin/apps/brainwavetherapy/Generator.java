/*
 * Runs the screen that plays a binaural tone through a bound GeneratorService. The controls are
 * four sliders (binaural frequency, base offset, left volume, right volume) plus play, back, save
 * and open buttons, and their listeners are installed only once the service connects. Every slider
 * change, including programmatic animation steps, goes straight to the service's static settings
 * or its ToneGenerator. Playing first asks for a session length, then starts the service timer,
 * which startTimerDisplay reads once a second. Presets are saved to, loaded from and deleted from
 * a PresetDatabase. Leaving waits for a volume ramp to finish, then shows an interstitial ad or
 * finishes with a result.
 */
package com.normelin.apps.brainwavetherapy;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.normelin.apps.brainwavetherapy.c.ToneGenerator;
import com.normelin.apps.brainwavetherapy.a.PresetDatabase;
import com.normelin.apps.brainwavetherapy.b.Preset;
import com.normelin.apps.brainwavetherapy.b.PresetAdapter;
import com.normelin.apps.brainwavetherapy.timer.DateTimePicker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.concurrent.TimeUnit;

/**
 * Also the audio focus listener: a focus loss ramps the tone down and stops the timer, and a later
 * gain resumes playback only if that loss interrupted a tone that was playing.
 */
public class Generator extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener{
    SeekBar baseSeekBar;
    /**
     * waveLabel's text does more than display: saving a preset stores it as the preset's wave
     * type, and loading a preset writes the stored type back into it.
     */
    TextView titleLabel = null, waveLabel= null;
    /**
     * Rebound to the empty-state view of each new open dialog; showDeleteDialog receives the list
     * and this view from the adapter built for that dialog.
     */
    TextView noItemsView;
    private TextView hertzLabel= null;
    private TextView timerLabel=null;
    private TextView descriptionLabel = null;
    /**
     * freqSeekBar progress is one less than the binaural hertz shown, so progress 0 means 1 hertz.
     * Left and right progress are volume percent, applied to the tone as progress times 0.01.
     */
    SeekBar rightSeekBar, leftSeekBar, freqSeekBar;
    private TextView leftVolumeLabel, rightVolumeLabel, binauralLabel, baseFreqLabel;
    private Button backButton= null , playButton= null ,saveButton= null ,openButton= null;
    PresetDatabase  database;
    /**
     * Static copy of database so the static showDeleteDialog can delete and re-query without an
     * activity field; onCreate points both at the same PresetDatabase.
     */
    private static PresetDatabase sharedDatabase;
    ListView presetList;
    /**
     * Spinner position last chosen in the open dialog: 0 for all presets, 1 to 5 for Delta, Theta,
     * Alpha, Beta and Gamma. Static so showDeleteDialog can refresh the list with the same filter
     * after a delete.
     */
    static int presetCategory;
    /**
     * Adapter of the open dialog's list. It is released before a new one replaces it, when the
     * dialog is cancelled, after an item is picked, and in onDestroy.
     */
    PresetAdapter presetAdapter;
    private ConstraintLayout parentLayout= null ;
    private TextView footer1Label=null,footer2Label=null,baseInfoLabel= null ,binauralInfoLabel= null
            ,rightInfoLabel=null,leftInfoLabel= null ;
    /**
     * While true, the play button ignores taps in both directions, neither starting nor pausing;
     * onCreate sets it false.
     */
    private boolean playbackLocked;
    /**
     * Completion flags for the four slider animations, shared by their runnables on the main
     * thread. Each runnable sets its own flag when its bar reaches the target, and a runnable that
     * finds all four set calls MobileAdsInit. They are cleared before each animation is posted.
     */
    boolean baseDone =false,binauralDone =false,leftDone =false,rightDone =false;

    AdView adView;
    InterstitialAd interstitialAd;
    /**
     * Set from the launch counter in onCreate: false on every fifth opening of this screen, true
     * otherwise. On exit a loaded interstitial is always shown when this is false, and shown with
     * a 30 percent chance when it is true.
     */
    private Boolean adDue = true;
    private SharedPreferences prefs;
    private AudioManager audioManager;
    /**
     * Activity-side record that a session length has been chosen. It is separate from the
     * service's own timerRunning. startPlayback opens the duration dialog only while this is
     * false, and startTimerDisplay clears it when the service reports its timer finished.
     */
    Boolean timerRunning = false;
    /**
     * Holds this activity from onCreate on; handed to each PresetAdapter the open dialog builds.
     */
    Generator activityRef = null;
    /**
     * Null until onServiceConnected. Every button and slider listener that uses it is installed
     * inside that callback after it is assigned, but onBackPressed and onAudioFocusChange check it
     * for null first.
     */
    GeneratorService service;
    private boolean serviceBound = false;
    /**
     * Set on a focus loss that stopped a playing tone; only then does a focus gain resume it.
     */
    private boolean resumeOnFocusGain = false;

    /**
     * All setup that needs the service happens on connection. The service gets a new
     * ToneGenerator, is started, and builds its notification. Then every control listener is
     * installed, and finally the sliders are animated from zero back up to the positions they
     * held.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cast holds only for a binder handed out by GeneratorService in this process; any
            // other binder would throw ClassCastException here.
            GeneratorService.LocalBinder localBinder = (GeneratorService.LocalBinder) binder;
            service = localBinder.getService();
            // A fresh ToneGenerator is attached on each connection, before the volume listeners
            // below that call setLeftVolume and setRightVolume on it.
            service.toneGenerator = new ToneGenerator();
            Intent intent = new Intent(Generator.this, GeneratorService.class);

            // Starting the service on top of binding keeps it alive by its own start, not only
            // while this activity stays bound; onDestroy relies on this when it clears the
            // service's timer and notifications by hand.
            service.startService(intent);
            service.initNotification();
            // getFrequency() and the bar's progress are added as numbers first, because +
            // evaluates left to right, and only the sum is joined to the text.
            baseFreqLabel.setText(GeneratorService.getFrequency()+baseSeekBar.getProgress()+" hertz");

            // Play toggles on the service's isPlaying(). Starting runs startPlayback, restarts the
            // timer and its display, asks for audio focus and shows the pause icon. Pausing is
            // handled in the else branch.
            playButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    if(!playbackLocked)
                    {
                        if (!service.isPlaying())
                        {
                            // When no session length has been chosen, startPlayback only opens the
                            // duration dialog and returns at once. The next three lines then run
                            // with whatever remainingMillis the service already holds. The tone
                            // itself starts only from that dialog's Set button.
                            startPlayback();
                            service.startTimer(service.remainingMillis);
                            startTimerDisplay();
                            requestAudioFocus();
                            playButton.setBackgroundResource(R.drawable.pause);
                        }
                        else
                        {
                            // Pausing hands both current volumes to startRamp instead
                            // of stopping the tone outright. The timer and the notification stop
                            // first.
                            service.stopTimer();
                            service.cancelNotification();
                            service.startRamp(GeneratorService.getLeftVolume(),GeneratorService.getRightVolume());
                            playButton.setBackgroundResource(R.drawable.play_button);

                        }
                    }
                }
            });


            // The binaural bar updates both hertz labels, passes its value to the service, and
            // relabels the brain-wave band. It also runs for every programmatic setProgress step
            // of the slider animations.
            freqSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Shown hertz is progress plus one: progress 0 reads 1 hertz and progress 29
                    // reads 30 hertz.
                    binauralLabel.setText((1 + progress) +" hertz");

                    hertzLabel.setText((1 + progress) +" hertz");
                    // The service gets the raw progress, not the shown hertz; startPlayback passes
                    // the same raw value before playing.
                    GeneratorService.setFrequency(progress);
                    // Bands by shown hertz are 1 to 4 Delta, 5 to 7 Theta, 8 to 12 Alpha, 13 to 30
                    // Beta and 31 to 100 Gamma; above 100 the labels keep their previous text. The
                    // lower test against 0.1 always passes because shown hertz starts at 1.
                    // Example: progress 7 gives 8, which is over 7.5 and at most 12.5, so Alpha.
                    // onCreate repeats these thresholds, so change both together.
                    if(1+progress > 0.1  && (1+ progress) <= 4 ) {

                        descriptionLabel.setText(R.string.delta_string);
                        waveLabel.setText("Delta");
                    }
                    else if( (1+progress) > 4  && (1+ progress) <= 7.5)
                    {
                        descriptionLabel.setText(R.string.theta_string);
                        waveLabel.setText("Theta");

                    }
                    else if( (1+progress) > 7.5  && (1+ progress) <= 12.5)
                    {
                        descriptionLabel.setText(R.string.alpha_string);
                        waveLabel.setText("Alpha");
                    }
                    else  if((1+progress) > 12.5  && (1+ progress) <= 30)
                    {
                        descriptionLabel.setText( R.string.beta_string);
                        waveLabel.setText("Beta");
                    }
                    else  if((1+progress) > 30 && (1+ progress) <= 100)
                    {
                        descriptionLabel.setText(R.string.gamma_string);
                        waveLabel.setText("Gamma");
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            baseSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // The label shows the absolute base frequency, getFrequency() plus this bar's
                    // offset, computed the same way as on connection and when saving.
                    baseFreqLabel.setText(GeneratorService.getFrequency() + baseSeekBar.getProgress()+" hertz");
                    // The base bar's raw progress is what reaches setCarrierOffset; startPlayback
                    // sets it the same way.
                    GeneratorService.setCarrierOffset(progress);
                }
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            leftSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    leftVolumeLabel.setText(""+progress+" %");
                    // Percent becomes a gain fraction: progress 75 gives 0.75F. Unlike the
                    // frequency bars, this goes straight to the service's ToneGenerator rather
                    // than through a static setter.
                    service.toneGenerator.setLeftVolume( progress * 0.01F);
                }
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            rightSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    rightVolumeLabel.setText(""+progress+" %");
                    // Same percent-to-fraction mapping as the left bar, applied to the right
                    // channel.
                    service.toneGenerator.setRightVolume( progress * 0.01F);

                }
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Exits by ramping the tone down first. The notification and timer are stopped, both
            // current volumes go to startRamp, then a handler waits for silence before choosing
            // between an ad and finishing.
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    //Play ramp and countdown stop
                    service.cancelNotification();
                    service.stopTimer();
                    service.startRamp(GeneratorService.getLeftVolume(),GeneratorService.getRightVolume());
                    // The handler is bound to the main thread, so the poll below runs between UI
                    // events and reads service state there.
                    Handler rampHandler = new Handler();
                    rampHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            // Re-checks every 100 ms. The finishing branch runs only after
                            // isPlaying() reports false, so the screen does not close while the
                            // ramp is still sounding.
                            if(service.isPlaying())
                            {
                                rampHandler.postDelayed(this, 100);
                            }
                            else
                            {
                                // A loaded interstitial is always shown when adDue is false, and
                                // shown with a 30 percent chance when adDue is true; otherwise the
                                // activity finishes at once. When an ad is shown, the listener set
                                // in MobileAdsInit finishes the activity on close, with the same
                                // result.
                                if( (interstitialAd.isLoaded() && !adDue) )
                                {
                                    interstitialAd.show();
                                }
                                else if((interstitialAd.isLoaded() && Math.random() <=0.3  && adDue) )
                                {
                                    interstitialAd.show();
                                }
                                else
                                {
                                    Intent intent = new Intent();
                                    intent.putExtra("Status", true);
                                    setResult(RESULT_OK,intent);
                                    finish();
                                }
                                rampHandler.removeCallbacksAndMessages(this);
                            }
                        }
                    });
                }
            });

            // Save opens a name dialog over hidden controls and writes the current slider state as
            // a new preset.
            saveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Hides the controls and the banner while the dialog is up. The dialog's
                    // cancel listener shows them again, which is why both Save and Cancel close
                    // the dialog through cancel().
                    hideControls(true);
                    final Dialog dialog = new Dialog(Generator.this);
                    LayoutInflater inflater = getLayoutInflater();
                    final RelativeLayout parentView = (RelativeLayout) inflater.inflate(R.layout.save_dialog,null);

                    final EditText editText = (EditText) parentView.findViewById(R.id.saveText);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    final Button save = (Button)parentView.findViewById(R.id.saveButton);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showControls(true);
                        }
                    });

                    save.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Only names longer than two characters are accepted. A shorter name
                            // keeps the dialog open and shows a centred hint.
                            if(editText.length() > 2)
                            {
                                // The base is stored as the absolute frequency, getFrequency()
                                // plus the bar, cast to int; loading subtracts getFrequency()
                                // again to recover the bar position. Binaural is stored as shown
                                // hertz, progress plus one, so progress 7 is saved as 8. Volumes
                                // are stored as percent, and the wave type is the label's current
                                // text.
                                database.insertPreset(editText.getText().toString(),
                                        (int) (GeneratorService.getFrequency() + baseSeekBar.getProgress()),
                                        freqSeekBar.getProgress() + 1,
                                        leftSeekBar.getProgress(),
                                        rightSeekBar.getProgress(),
                                        waveLabel.getText().toString());

                                Toast.makeText(getApplicationContext(), "Settings Saved", Toast.LENGTH_SHORT).show();
                                // cancel() fires the cancel listener, which restores the controls
                                // and banner; the dialog then closes.
                                dialog.cancel();
                                dialog.dismiss();
                            }
                            else
                            {
                                Toast toast = Toast.makeText(getApplication(),
                                        "Enter a name from 3 to 20 characters.", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0, 0);
                                toast.show();
                            }
                        }
                    });

                    Button cancel = (Button)parentView.findViewById(R.id.cancelButton);
                    cancel.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Cancel clears the typed name, then closes through cancel() so the
                            // controls come back as on a save.
                            editText.setText("");
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    });

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(parentView);
                    dialog.show();
                }
            });

            // Open shows a category spinner and a preset list over hidden controls. Picking a
            // preset animates the four bars to its values.
            openButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    hideControls(true);

                    final Dialog dialog = new Dialog(Generator.this);
                    LayoutInflater inflater = getLayoutInflater();
                    final RelativeLayout parentView = (RelativeLayout) inflater.inflate(R.layout.preset_list,null);

                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    Spinner spinner = (Spinner)parentView.findViewById(R.id.spinner);

                    // Spinner positions must line up with the query switch below: 0 all, 1 Delta,
                    // 2 Theta, 3 Alpha, 4 Beta, 5 Gamma.
                    ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getBaseContext(),
                            R.array.spinner_array,R.layout.spinner_text);
                    spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_text);

                    spinner.getPopupBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showControls(true);
                        }
                    });


                    spinner.getBackground().setColorFilter(getResources().getColor(R.color.orange_text), PorterDuff.Mode.SRC_IN);
                    spinner.setAdapter(spinnerAdapter);

                    // The list and empty-state view belong to this dialog and replace the fields
                    // left by any earlier dialog.
                    presetList = (ListView) parentView.findViewById(R.id.myListView);
                    noItemsView = (TextView) parentView.findViewById(R.id.noItems);

                    // A Spinner reports its first selection once it is laid out, so the list fills
                    // with position 0, all presets, as the dialog opens.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                        {
                            ((TextView)view).setTextColor( adapterView.getResources().getColor(R.color.orange_text));
                            presetCategory = i;// sets i = position
                            Cursor cursor = null;
                            switch (i)
                            {
                                case 0:
                                    cursor =  database.queryAll();
                                    break;
                                case 1:
                                    cursor =  database.queryDelta();
                                    break;
                                case 2:
                                    cursor =  database.queryTheta();
                                    break;
                                case 3:
                                    cursor =  database.queryAlpha();
                                    break;
                                case 4:
                                    cursor =  database.queryBeta();
                                    break;
                                case 5:
                                    cursor =  database.queryGamma();
                                    break;
                            }

                            // A non-empty result swaps the empty-state text for the list and turns
                            // each row into a Preset.
                            if (cursor != null && cursor.getCount() != 0)
                            {
                                noItemsView.setVisibility(View.GONE);
                                presetList.setVisibility(View.VISIBLE);

                                // The array is sized from getCount() and ctr advances once per
                                // row, so each slot is filled exactly once.
                                Preset[] presetItems = new Preset[cursor.getCount()];
                                int ctr = 0;
                                if (cursor.moveToFirst())
                                {
                                    do {
                                        // Columns are looked up by name on every row and passed in
                                        // the order the Preset constructor takes them, with _id
                                        // last.
                                        presetItems[ctr] = new Preset(
                                                cursor.getString(cursor.getColumnIndex("name")),
                                                cursor.getInt(cursor.getColumnIndex("base")),
                                                cursor.getInt(cursor.getColumnIndex("freg")),
                                                cursor.getInt(cursor.getColumnIndex("left")),
                                                cursor.getInt(cursor.getColumnIndex("right")),
                                                cursor.getString(cursor.getColumnIndex("type")),
                                                cursor.getInt(cursor.getColumnIndex("_id")));

                                        ctr += 1;
                                    }while (cursor.moveToNext());
                                }

                                // The previous adapter is released before the new one replaces it,
                                // so switching categories does not leave the old one attached.
                                if(presetAdapter != null)
                                {
                                    presetAdapter.release();
                                }
                                presetAdapter = null;
                                presetAdapter = new PresetAdapter(getBaseContext(), presetItems, activityRef, presetList, noItemsView);

                                if (presetList != null)
                                {
                                    presetList.setAdapter(presetAdapter);
                                    presetList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                    {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                                        {
                                            // Picking a preset restores the controls, copies its
                                            // title and wave type to the labels, then moves the
                                            // four bars from their current positions to the
                                            // preset's values. Each bar's listener runs on every
                                            // step, so the labels and the service follow the
                                            // animation.
                                            showControls(true);

                                            Preset preset = (Preset) adapterView.getItemAtPosition(i);
                                            waveLabel.setText(preset.waveType);
                                            titleLabel.setText(preset.title);

                                            int base1 = baseSeekBar.getProgress();
                                            int freq1 = freqSeekBar.getProgress();
                                            int left1 = leftSeekBar.getProgress();
                                            int right1 = rightSeekBar.getProgress();

                                            // The stored base is absolute, so subtracting
                                            // getFrequency() gives back a bar position. Example:
                                            // if getFrequency() were 200 and the preset's base
                                            // 250, the target position would be 50.
                                            final int base2 = preset.baseFrequency - (int) GeneratorService.getFrequency();
                                            // freq2 is shown hertz. The binaural runnable aims for
                                            // its bar position, freq2 - 1, so a preset of 8 hertz
                                            // ends at progress 7.
                                            final int freq2 = preset.binauralFrequency;
                                            final int left2 = preset.leftVolume;
                                            final int right2 = preset.rightVolume;

                                            // Delay between runs in milliseconds: 200 divided by
                                            // the distance, in integer arithmetic. Each run moves
                                            // 5, so a whole move takes roughly 40 ms. Example:
                                            // from 10 to 40 the distance is 30, the delay is 200 /
                                            // 30 = 6, and six runs (15, 20, 25, 30, 35, then a
                                            // snap to 40) are spaced 6 ms apart. Distances over
                                            // 200 give a delay of 0.
                                            final int baseSteps = base1 == base2 ? 0
                                                    : Math.round(200 / Math.abs(base1 - base2));

                                            final int binauralSteps = freq1 == freq2 ? 0
                                                    : Math.round(200 / Math.abs(freq1 - freq2));

                                            final int rightSteps = right1 == right2 ? 0
                                                    : Math.round(200 / Math.abs(right1 - right2));

                                            final int leftSteps = left1 == left2 ? 0
                                                    : Math.round(200 / Math.abs(left1 - left2));

                                            // Cleared before anything is posted so that the
                                            // all-done check waits for this animation's four bars.
                                            baseDone = false;
                                            binauralDone = false;
                                            leftDone = false;
                                            rightDone = false;

                                            baseSeekBar.setProgress(base1);
                                            freqSeekBar.setProgress(freq1);
                                            leftSeekBar.setProgress(left1);
                                            rightSeekBar.setProgress(right1);

                                            // One main-thread handler per bar, so each bar moves
                                            // at its own delay and the four animations interleave.
                                            final Handler baseHandler = new Handler();
                                            final Handler binauralHandler = new Handler();
                                            final Handler leftHandler = new Handler();
                                            final Handler rightHandler = new Handler();

                                            baseHandler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // Moves 5 per run toward base2 and snaps to it once
                                                    // within 5, so the last step never overshoots. A bar
                                                    // already at base2 takes the else branch and is
                                                    // marked done on its first run.
                                                    if (base1 < base2)
                                                    {
                                                        if (baseSeekBar.getProgress() + 5 >= base2 || baseDone)
                                                        {
                                                            baseSeekBar.setProgress(base2);
                                                            baseDone = true;
                                                        } else
                                                            baseSeekBar.setProgress(baseSeekBar.getProgress() + 5);
                                                    }
                                                    else if(base1 > base2)
                                                    {
                                                        if (baseSeekBar.getProgress() - 5 <= base2 || baseDone)
                                                        {
                                                            baseSeekBar.setProgress(base2);
                                                            baseDone = true;
                                                        } else
                                                            baseSeekBar.setProgress(baseSeekBar.getProgress() - 5);
                                                    }
                                                    else
                                                    {
                                                        baseDone = true;
                                                    }
                                                    if (!baseDone)
                                                        baseHandler.postDelayed(this, baseSteps);
                                                    else
                                                    {
                                                        // Only a runnable that finds all four flags set
                                                        // loads the ads, so the banner and interstitial load
                                                        // after every bar has settled.
                                                        if (baseDone && binauralDone && leftDone && rightDone)
                                                        {
                                                            MobileAdsInit();
                                                            baseHandler.removeCallbacksAndMessages(this);
                                                        }
                                                    }
                                                }
                                            });
                                            binauralHandler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // Compared against freq2 - 1 throughout because the
                                                    // bar holds shown hertz minus one.
                                                    if (freq1 < freq2 - 1)
                                                    {
                                                        if (freqSeekBar.getProgress() + 5 >= freq2 - 1 || binauralDone )
                                                        {
                                                            freqSeekBar.setProgress(freq2 - 1);
                                                            binauralDone = true;
                                                        } else
                                                            freqSeekBar.setProgress(freqSeekBar.getProgress() + 5);
                                                    }
                                                    else if(freq1 > freq2 - 1)
                                                    {
                                                        if (freqSeekBar.getProgress() - 5 <= freq2 - 1 || binauralDone)
                                                        {
                                                            freqSeekBar.setProgress(freq2 - 1);
                                                            binauralDone = true;

                                                        }
                                                        else
                                                        {
                                                            freqSeekBar.setProgress(freqSeekBar.getProgress() - 5);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        binauralDone = true;
                                                    }
                                                    if (!binauralDone)
                                                        binauralHandler.postDelayed(this, binauralSteps);
                                                    else
                                                    {
                                                        if (baseDone && binauralDone && leftDone && rightDone)
                                                        {
                                                            MobileAdsInit();
                                                            binauralHandler.removeCallbacksAndMessages(this);
                                                        }
                                                    }
                                                }
                                            });
                                            // Same 5-per-run stepping as the base bar, toward the
                                            // preset's left volume percent.
                                            leftHandler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    if (left1 < left2)
                                                    {
                                                        if (leftSeekBar.getProgress() + 5 >= left2 || leftDone )
                                                        {
                                                            leftSeekBar.setProgress(left2);
                                                            leftDone = true;

                                                        }
                                                        else
                                                        {
                                                            leftSeekBar.setProgress(leftSeekBar.getProgress() + 5);
                                                        }
                                                    }
                                                    else if(left1 > left2)
                                                    {
                                                        if (leftSeekBar.getProgress() - 5 <= left2 || leftDone )
                                                        {
                                                            leftSeekBar.setProgress(left2);
                                                            leftDone = true;
                                                        }
                                                        else
                                                            leftSeekBar.setProgress(leftSeekBar.getProgress() - 5);
                                                    }
                                                    else
                                                    {
                                                        leftDone = true;
                                                    }
                                                    if (!leftDone)
                                                        leftHandler.postDelayed(this, leftSteps);
                                                    else
                                                    {
                                                        if (baseDone && binauralDone && leftDone && rightDone)
                                                        {
                                                            MobileAdsInit();
                                                            leftHandler.removeCallbacksAndMessages(this);
                                                        }
                                                    }
                                                }
                                            });
                                            // Same stepping for the right volume percent.
                                            rightHandler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    if (right1 < right2)
                                                    {
                                                        if (rightSeekBar.getProgress() + 5 >= right2 || rightDone )
                                                        {
                                                            rightSeekBar.setProgress(right2);
                                                            rightDone = true;

                                                        } else
                                                            rightSeekBar.setProgress(rightSeekBar.getProgress() + 5);
                                                    }
                                                    else        if (right1 > right2)
                                                    {
                                                        if (rightSeekBar.getProgress() - 5 <= right2 || rightDone )
                                                        {
                                                            rightSeekBar.setProgress(right2);
                                                            rightDone = true;
                                                        } else
                                                            rightSeekBar.setProgress(rightSeekBar.getProgress() - 5);
                                                    }
                                                    else
                                                    {
                                                        rightDone = true;
                                                    }
                                                    if (!rightDone)
                                                        rightHandler.postDelayed(this, rightSteps);
                                                    else
                                                    {
                                                        if (baseDone && binauralDone && leftDone && rightDone)
                                                        {
                                                            MobileAdsInit();
                                                            rightHandler.removeCallbacksAndMessages(this);
                                                        }
                                                    }
                                                }
                                            });
                                            // cancel() fires the dialog's cancel listener, so
                                            // showControls runs a second time; the adapter is
                                            // released as the dialog goes away.
                                            dialog.cancel();
                                            presetAdapter.release();
                                        }
                                    });
                                }
                            }
                            else if (cursor != null && cursor.getCount() == 0)
                            {
                                // An empty category shows the no-items text in place of the list.
                                noItemsView.setVisibility(View.VISIBLE);
                                presetList.setVisibility(View.GONE);
                            }
                            cursor.close();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView)
                        {
                        }
                    });

                    // Cancel restores the controls, releases the adapter and clears the field, so
                    // the next open and onDestroy find it null and skip it.
                    Button cancel = (Button)parentView.findViewById(R.id.cancelButton);
                    cancel.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showControls(true);
                            if (presetAdapter != null)
                            {
                                presetAdapter.release();
                                presetAdapter = null;
                            }
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    });

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(parentView);
                    dialog.show();
                }
            });

            // Animate the sliders from zero up to their current positions
            int base1 = 0;
            int freq1 = 0;
            int left1 = 0;
            int right1 = 0;

            // Targets are the positions the bars hold now, from the layout or from anything set
            // before the service connected.
            final int base2 = baseSeekBar.getProgress();
            // In displayed hertz, as for a preset: the runnable below ends at freq2 - 1.
            final int freq2 = freqSeekBar.getProgress() + 1;
            final int left2 = leftSeekBar.getProgress();
            final int right2 = rightSeekBar.getProgress();

            // Same delay rule as for presets, 200 divided by the distance in ms per 5-step run.
            // Climbing from 0 to 50 gives a delay of 4 ms.
            final int baseSteps = base1 == base2 ? 0 : Math.round(200 / Math.abs(base1 - base2));

            // freq2 is at least 1 while freq1 is 0, so this never yields 0. Progress 0 gives freq2
            // = 1 and a delay of 200 ms, but the first run already finishes that bar.
            final int binauralSteps = freq1 == freq2 ? 0 : Math.round(200 / Math.abs(freq1 - freq2));

            final int rightSteps = right1 == right2 ? 0 : Math.round(200 / Math.abs(right1 - right2));

            final int leftSteps = left1 == left2 ? 0 : Math.round(200 / Math.abs(left1 - left2));

            // Cleared here so that MobileAdsInit waits for all four bars of this startup
            // animation.
            baseDone = false;
            binauralDone = false;
            leftDone = false;
            rightDone = false;

            // Dropping each bar to zero fires its listener for any bar not already there, so the
            // labels and the service start at zero and rise with the animation.
            baseSeekBar.setProgress(base1);
            freqSeekBar.setProgress(freq1);
            leftSeekBar.setProgress(left1);
            rightSeekBar.setProgress(right1);

            final Handler baseHandler = new Handler();
            final Handler binauralHandler = new Handler();
            final Handler leftHandler = new Handler();
            final Handler rightHandler = new Handler();

            baseHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A bar that started at 0 has base1 equal to base2 and finishes through the
                    // else branch on its first run.
                    if (base1 < base2) {
                        if (baseSeekBar.getProgress() + 5 >= base2 || baseDone) {
                            baseSeekBar.setProgress(base2);
                            baseDone = true;
                        } else
                            baseSeekBar.setProgress(baseSeekBar.getProgress() + 5);
                    } else if (base1 > base2) {
                        if (baseSeekBar.getProgress() - 5 <= base2 || baseDone) {
                            baseSeekBar.setProgress(base2);
                            baseDone = true;
                        } else
                            baseSeekBar.setProgress(baseSeekBar.getProgress() - 5);
                    } else {
                        baseDone = true;
                    }
                    if (!baseDone)
                        baseHandler.postDelayed(this, baseSteps);
                    else {
                        // Whichever of the four runnables completes last calls MobileAdsInit, so
                        // the ads load once the startup animation has ended.
                        if (baseDone && binauralDone && leftDone && rightDone) {
                            MobileAdsInit();
                            baseHandler.removeCallbacksAndMessages(this);
                        }
                    }
                }
            });
            binauralHandler.post(new Runnable() {
                @Override
                public void run() {
                    // freq1 is 0 and freq2 at least 1, so this branch is always the one taken
                    // here. The bar climbs back to freq2 - 1, its starting progress. With progress
                    // 0 the first run snaps straight to 0.
                    if (freq1 < freq2) {
                        if (freqSeekBar.getProgress() + 5 >= freq2 - 1 || binauralDone) {
                            freqSeekBar.setProgress(freq2 - 1);
                            binauralDone = true;
                        } else
                            freqSeekBar.setProgress(freqSeekBar.getProgress() + 5);
                    } else if (freq1 > freq2) {
                        if (freqSeekBar.getProgress() - 5 <= freq2 - 1 || binauralDone) {
                            freqSeekBar.setProgress(freq2 - 1);
                            binauralDone = true;

                        } else {
                            freqSeekBar.setProgress(freqSeekBar.getProgress() - 5);
                        }
                    } else {
                        binauralDone = true;
                    }
                    if (!binauralDone)
                        binauralHandler.postDelayed(this, binauralSteps);
                    else {
                        if (baseDone && binauralDone && leftDone && rightDone) {
                            MobileAdsInit();
                            binauralHandler.removeCallbacksAndMessages(this);
                        }
                    }
                }
            });
            // Same stepping for the left volume, from 0 up to its starting percent.
            leftHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (left1 < left2) {
                        if (leftSeekBar.getProgress() + 5 >= left2 || leftDone) {
                            leftSeekBar.setProgress(left2);
                            leftDone = true;

                        } else {
                            leftSeekBar.setProgress(leftSeekBar.getProgress() + 5);
                        }
                    } else if (left1 > left2) {
                        if (leftSeekBar.getProgress() - 5 <= left2 || leftDone) {
                            leftSeekBar.setProgress(left2);
                            leftDone = true;
                        } else
                            leftSeekBar.setProgress(leftSeekBar.getProgress() - 5);
                    } else {
                        leftDone = true;
                    }
                    if (!leftDone)
                        leftHandler.postDelayed(this, leftSteps);
                    else {
                        if (baseDone && binauralDone && leftDone && rightDone) {
                            MobileAdsInit();
                            leftHandler.removeCallbacksAndMessages(this);
                        }
                    }
                }
            });
            // Same stepping for the right volume, from 0 up to its starting percent.
            rightHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (right1 < right2) {
                        if (rightSeekBar.getProgress() + 5 >= right2 || rightDone) {
                            rightSeekBar.setProgress(right2);
                            rightDone = true;

                        } else
                            rightSeekBar.setProgress(rightSeekBar.getProgress() + 5);
                    } else if (right1 > right2) {
                        if (rightSeekBar.getProgress() - 5 <= right2 || rightDone) {
                            rightSeekBar.setProgress(right2);
                            rightDone = true;
                        } else
                            rightSeekBar.setProgress(rightSeekBar.getProgress() - 5);
                    } else {
                        rightDone = true;
                    }
                    if (!rightDone)
                        rightHandler.postDelayed(this, rightSteps);
                    else {
                        if (baseDone && binauralDone && leftDone && rightDone) {
                            MobileAdsInit();
                            rightHandler.removeCallbacksAndMessages(this);
                        }
                    }
                }
            });
            // onDestroy uses serviceBound to decide whether to unbind.
            serviceBound = true;
        }

        // Android calls this when a bound service is lost unexpectedly, not on unbindService. Only
        // the flag is cleared, and service keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * The activity's base context is the one AudioContextWrapper.wrap returns for the context the
     * system supplies.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AudioContextWrapper.wrap(newBase));
    }

    /**
     * Initializes the ads library with the app id resource, loads the banner into adView, then
     * creates and loads a new interstitial whose close finishes the activity. It runs at the end
     * of every slider animation, so each animation replaces interstitialAd with a new instance.
     */
    private void MobileAdsInit()
    {
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.admob_add_id));
        MobileAds.a();
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        interstitialAd = new InterstitialAd(getBaseContext());
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        // The onAdClosed() override finishes with RESULT_OK and Status true, the same result as the back
        // path's direct exit.
        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                Intent intent = new Intent();
                intent.putExtra("Status", true);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onAdLoaded()
            {
            }
        });
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        // Loading is asynchronous. The exit paths check isLoaded() and fall back to finishing
        // directly when no ad is ready.
        interstitialAd.loadAd(interstitialRequest);
    }

    /**
     * Binds the service, opens the database, asks for audio focus, finds and tints the views, and
     * updates the launch counter. When started with a from extra, it also shows the caller's
     * title, fills the labels and, without wired headphones, warns. Slider listeners are not set
     * here; they arrive with the service connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_generaton);
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Intent intent = new Intent(this, GeneratorService.class);
        // Binding is asynchronous, so service stays null until onServiceConnected. Nothing below
        // touches it. The binding holds from here, so onDestroy unbinds even before a connection.
        serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);


        activityRef = this;

        // From here the instance field and the static copy refer to the same database.
        database =  new PresetDatabase(this);
        sharedDatabase = database;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested at launch, before anything plays, and again on each play.
        requestAudioFocus();
        titleLabel = (TextView)findViewById(R.id.titlelbl);
        hertzLabel = (TextView)findViewById(R.id.hertz);
        timerLabel = (TextView)findViewById(R.id.timerView);
        descriptionLabel =(TextView)findViewById(R.id.description);
        waveLabel = (TextView)findViewById(R.id.wave);
        backButton = (Button)findViewById(R.id.backButton);
        playButton = (Button)findViewById(R.id.playButton);
        saveButton = (Button)findViewById(R.id.save);
        openButton =(Button)findViewById(R.id.open);

        parentLayout = (ConstraintLayout)findViewById(R.id.parentLayout);
        footer1Label =(TextView)findViewById(R.id.footer1);
        footer2Label = (TextView)findViewById(R.id.footer2);
        baseInfoLabel = (TextView)findViewById(R.id.baseinfo);
        binauralInfoLabel = (TextView)findViewById(R.id.binauralinfo);
        rightInfoLabel = (TextView)findViewById(R.id.rightinfo);
        leftInfoLabel = (TextView)findViewById(R.id.leftinfo);

        freqSeekBar = (SeekBar)findViewById(R.id.freq);
        baseSeekBar = (SeekBar)findViewById(R.id.base);
        leftSeekBar = (SeekBar)findViewById(R.id.leftV);
        rightSeekBar = (SeekBar)findViewById(R.id.rightV);

        baseFreqLabel = (TextView)findViewById(R.id.basefreq);
        binauralLabel = (TextView)findViewById(R.id.binaural);
        leftVolumeLabel = (TextView)findViewById(R.id.leftVolume);
        rightVolumeLabel = (TextView)findViewById(R.id.rightVolume);

        // Each bar's track and thumb are tinted red with SRC_IN, which keeps the drawable's shape
        // and replaces its colour.
        freqSeekBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        freqSeekBar.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        baseSeekBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        baseSeekBar.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        leftSeekBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        leftSeekBar.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        rightSeekBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        rightSeekBar.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);


        playbackLocked = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Launch counter in default shared preferences. Values 0 to 3 are incremented and mark an
        // ad as due; at 4 the counter resets to 0 and adDue becomes false. Starting from 0, the
        // fifth opening is the one with adDue false.
        Long addCount = prefs.getLong("ADD_COUNTER", 0);

        if(addCount >= 4)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("ADD_COUNTER", 0);
            editor.apply();
            adDue = false;
        }
        else
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("ADD_COUNTER",  addCount+1);
            editor.apply();
            adDue = true;
        }

        // The from extra supplies the title. With it, the screen switches to the custom background
        // and fills the labels from the bars' layout positions by hand, because the slider
        // listeners are not installed until the service connects.
        Bundle extra = getIntent().getExtras();
        if(extra != null)
        {
            String from = extra.getString("from");
            if(from != null )
            {
                titleLabel.setText(from);
                parentLayout.setBackgroundResource(R.drawable.customtheme);
                binauralLabel.setText((1 + freqSeekBar.getProgress()) + " hertz");
                leftVolumeLabel.setText(leftSeekBar.getProgress() + " %");
                rightVolumeLabel.setText(rightSeekBar.getProgress() + " %");
                hertzLabel.setText(binauralLabel.getText().toString());

                // Same hertz bands as the frequency listener; keep the two in step when changing
                // thresholds.
                if (1 + freqSeekBar.getProgress() > 0.1 && (1 + freqSeekBar.getProgress()) <= 4) {

                    descriptionLabel.setText(R.string.delta_string);
                    waveLabel.setText("Delta");
                } else if ((1 + freqSeekBar.getProgress()) > 4 && (1 + freqSeekBar.getProgress()) <= 7.5) {
                    descriptionLabel.setText(R.string.theta_string);
                    waveLabel.setText("Theta");

                } else if ((1 + freqSeekBar.getProgress()) > 7.5 && (1 + freqSeekBar.getProgress()) <= 12.5) {
                    descriptionLabel.setText(R.string.alpha_string);
                    waveLabel.setText("Alpha");
                } else if ((1 + freqSeekBar.getProgress()) > 12.5 && (1 + freqSeekBar.getProgress()) <= 30) {
                    descriptionLabel.setText(R.string.beta_string);
                    waveLabel.setText("Beta");
                } else if ((1 + freqSeekBar.getProgress()) > 30 && (1 + freqSeekBar.getProgress()) <= 100) {
                    descriptionLabel.setText(R.string.gamma_string);
                    waveLabel.setText("Gamma");
                }
                playButton.setBackgroundResource(R.drawable.play_button);

                // Without wired headphones a warning dialog covers the controls. Passing false to
                // hideControls leaves the banner as it is.
                if (!audioManager.isWiredHeadsetOn())
                {
                    hideControls(false);
                    final Dialog dialog = new Dialog(Generator.this);
                    LayoutInflater inflater = getLayoutInflater();
                    RelativeLayout parentView = (RelativeLayout) inflater.inflate(R.layout.warning_dialog, null);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    final Button continueButton = (Button) parentView.findViewById(R.id.saveButton);

                    // Dismissing the warning by back or an outside touch also brings the controls
                    // back, again leaving the banner alone.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showControls(false);
                        }
                    });

                    continueButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            dialog.dismiss();
                            dialog.cancel();
                            showControls(false);

                        }
                    });

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(parentView);
                    dialog.show();
                }
            }
        }
    }

    /**
     * Tears down in order: gives up audio focus, detaches listeners from bars and buttons, drops
     * view and ad references, closes the database, and releases the preset adapter. It then strips
     * the service of its generator, timer, notifications and views, and finally unbinds. The
     * service fields are cleared while service still refers to the bound instance.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(audioManager != null)
        {
            audioManager.abandonAudioFocus(this);
        }
        // Each bar loses its listener before its reference is dropped, so a progress change after
        // this point does not reach the service.
        if(freqSeekBar != null)
        {
            freqSeekBar.setOnSeekBarChangeListener(null);
            freqSeekBar.destroyDrawingCache();
        }
        freqSeekBar = null;
        if(baseSeekBar != null)
        {
            baseSeekBar.setOnSeekBarChangeListener(null);
            baseSeekBar.destroyDrawingCache();
        }
        baseSeekBar = null;
        if(leftSeekBar != null)
        {
            leftSeekBar.setOnSeekBarChangeListener(null);
            leftSeekBar.destroyDrawingCache();
        }
        leftSeekBar = null;
        if(rightSeekBar != null)
        {
            rightSeekBar.setOnSeekBarChangeListener(null);
            rightSeekBar.destroyDrawingCache();
        }
        rightSeekBar = null;
        leftVolumeLabel = null;
        rightVolumeLabel = null;
        binauralLabel = null;
        baseFreqLabel = null;
        titleLabel = null;
        hertzLabel= null;
        descriptionLabel = null;
        waveLabel= null;
        timerLabel = null;
        if(backButton != null)
        {
            backButton.setOnClickListener(null);
        }
        backButton= null;
        if(playButton != null)
        {
            playButton.setOnClickListener(null);
        }
        playButton= null;
        if(saveButton != null)
        {
            saveButton.setOnClickListener(null);
        }
        saveButton= null;
        if(openButton != null)
        {
            openButton.setOnClickListener(null);
        }
        openButton= null;
        if(parentLayout != null)
        {
            parentLayout.setBackgroundResource(0);
        }
        parentLayout= null;
        footer1Label = null;
        footer2Label = null;
        baseInfoLabel = null;
        binauralInfoLabel = null;
        rightInfoLabel = null;
        leftInfoLabel = null;
        adView = null;
        prefs = null;
        interstitialAd = null;

        if(database != null)
        {
            database.close();
        }
        database =  null;
        if(sharedDatabase != null)
        {
            sharedDatabase.close();
        }
        sharedDatabase = null;
        if (presetAdapter != null)
        {
            presetAdapter.release();
        }
        presetAdapter = null;
        presetList = null;
        noItemsView = null;
        if(activityRef != null)
        {
            activityRef.unregisterComponentCallbacks(this);
        }
        activityRef = null;
        // The service was also started, so it can outlive this binding. Its tone generator,
        // countdown and notifications are cleared here by hand.
        if(service != null)
        {
            service.binder = null;
            service.toneGenerator = null;
            if (service.countDownTimer != null)
            {
                service.countDownTimer.cancel();
                service.countDownTimer = null;
            }
            if (service.notificationManager != null)
            {
                // cancelAll removes every notification this app has posted, including the one
                // startPlayback posts under id 2.
                service.notificationManager.cancelAll();
                service.notificationManager =  null;
            }
            service.notificationBuilder = null;
            if(service.remoteViews != null)
            {
                service.remoteViews.setImageViewResource(0, 0);
                service.remoteViews.setTextViewText(0, null);
                service.remoteViews.setTextViewText(0, null);
                service.remoteViews.setTextColor(0, 0);
                service.remoteViews.setTextColor(0, 0);
                service.remoteViews = null;
            }


        }
        // serviceBound is set by bindService in onCreate, so an activity destroyed before
        // connecting unbinds too.
        if(serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if(serviceConnection != null )
        {
            serviceConnection = null;
        }
        service = null;
    }

    /**
     * Does not call super, so the activity stays until the ramp has finished. It then shows an ad
     * or finishes with RESULT_OK and Status true, the same as the back button. Before the service
     * connects, the press has no effect.
     */
    @Override
    public void onBackPressed()
    {
        //Play ramp and countdown stop
        if(service != null)
        {
            service.cancelNotification();
            service.stopTimer();
            service.startRamp(GeneratorService.getLeftVolume(), GeneratorService.getRightVolume());
            Handler rampHandler = new Handler();

            rampHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Polls every 100 ms; finishing waits for isPlaying() to report false.
                    if (service.isPlaying())
                    {
                        rampHandler.postDelayed(this, 100);
                    }
                    else
                    {
                        // Same rule as the back button: always show a loaded ad when adDue is
                        // false, and 30 percent of the time when it is true.
                        if ((interstitialAd.isLoaded() && !adDue))
                        {
                            interstitialAd.show();
                        }
                        else if ((interstitialAd.isLoaded() && Math.random() <= 0.30 && adDue))
                        {
                            interstitialAd.show();
                        }
                        else
                        {
                            Intent intent = new Intent();
                            intent.putExtra("Status", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        rampHandler.removeCallbacksAndMessages(this);
                    }
                }

            });
        }
    }

    /**
     * Asks for lasting focus on the music stream with this activity as listener; later changes
     * arrive in onAudioFocusChange.
     */
    private void requestAudioFocus()
    {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Static, so any code holding the activity, the list and its empty-state view can open it.
     * Deletion goes through sharedDatabase. On success the list is rebuilt for the category last
     * chosen in the spinner, or the empty-state view replaces it when nothing is left.
     */
    public static void showDeleteDialog(final int presetId, final Generator  from, final ListView listView, final TextView noItems)
    {
        final Dialog dialog = new Dialog(from);
        LayoutInflater inflater = from.getLayoutInflater();
        final RelativeLayout parentView = (RelativeLayout) inflater.inflate(R.layout.delete_dialog, null);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (NullPointerException e)
        {
        }
        Button delete = (Button) parentView.findViewById(R.id.deleteButton);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A result of 1 counts as success. Any other value shows the failure toast and
                // leaves the dialog open.
                int status = sharedDatabase.deletePreset(presetId);
                if(status == 1)
                {
                    Toast.makeText(from,"Deleted",Toast.LENGTH_SHORT).show();
                    dialog.cancel();

                    Cursor cursor = null;
                    // Re-runs the query for presetCategory so that the list keeps the filter the
                    // spinner set.
                    switch ( presetCategory)
                    {
                        case 0:
                            cursor =  sharedDatabase.queryAll();
                            break;
                        case 1:
                            cursor =  sharedDatabase.queryDelta();
                            break;
                        case 2:
                            cursor =  sharedDatabase.queryTheta();
                            break;
                        case 3:
                            cursor =  sharedDatabase.queryAlpha();
                            break;
                        case 4:
                            cursor =  sharedDatabase.queryBeta();
                            break;
                        case 5:
                            cursor =  sharedDatabase.queryGamma();
                            break;
                    }

                    if (cursor != null && cursor.getCount() != 0)
                    {
                        noItems.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);

                        Preset[] presetItems = new Preset[cursor.getCount()];
                        int ctr = 0;
                        if (cursor.moveToFirst())
                        {
                            do {
                                presetItems[ctr] = new Preset(
                                        cursor.getString(cursor.getColumnIndex("name")),
                                        cursor.getInt(cursor.getColumnIndex("base")),
                                        cursor.getInt(cursor.getColumnIndex("freg")),
                                        cursor.getInt(cursor.getColumnIndex("left")),
                                        cursor.getInt(cursor.getColumnIndex("right")),
                                        cursor.getString(cursor.getColumnIndex("type")),
                                        cursor.getInt(cursor.getColumnIndex("_id")));

                                ctr += 1;
                            } while (cursor.moveToNext());
                        }

                        // This adapter is local. The activity's presetAdapter field still refers
                        // to the one built when the category was chosen.
                        PresetAdapter presetAdapter = new PresetAdapter(from, presetItems, from, listView, noItems);
                        if (listView != null) {
                            listView.setAdapter(presetAdapter);
                        }
                    }
                    else
                    {
                        if (cursor != null && cursor.getCount() == 0)
                        {
                            noItems.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                    }
                    cursor.close();

                }
                else
                {
                    Toast.makeText(from,"Could not Delete",Toast.LENGTH_SHORT).show();
                }

            }
        });
        Button cancel = (Button) parentView.findViewById(R.id.cancelButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(parentView);
        dialog.show();

    }

    /**
     * INVISIBLE keeps each view's space, so the layout does not shift behind a dialog. The banner
     * is hidden only when hideAd is true; the headset warning passes false.
     */
    private void hideControls(boolean hideAd)
    {
        titleLabel.setVisibility(View.INVISIBLE);
        hertzLabel.setVisibility(View.INVISIBLE);
        timerLabel.setVisibility(View.INVISIBLE);
        descriptionLabel.setVisibility(View.INVISIBLE);
        waveLabel.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        saveButton.setVisibility(View.INVISIBLE);
        openButton.setVisibility(View.INVISIBLE);
        footer1Label.setVisibility(View.INVISIBLE);
        footer2Label.setVisibility(View.INVISIBLE);
        baseInfoLabel.setVisibility(View.INVISIBLE);
        binauralInfoLabel.setVisibility(View.INVISIBLE);
        rightInfoLabel.setVisibility(View.INVISIBLE);
        leftInfoLabel.setVisibility(View.INVISIBLE);

        if (hideAd) {
            adView.setVisibility(View.INVISIBLE);
        }

        freqSeekBar.setVisibility(View.INVISIBLE);
        baseSeekBar.setVisibility(View.INVISIBLE);
        leftSeekBar.setVisibility(View.INVISIBLE);
        rightSeekBar.setVisibility(View.INVISIBLE);

        baseFreqLabel.setVisibility(View.INVISIBLE);
        binauralLabel.setVisibility(View.INVISIBLE);
        leftVolumeLabel.setVisibility(View.INVISIBLE);
        rightVolumeLabel.setVisibility(View.INVISIBLE);
    }
    /**
     * Polls the service once a second on the main thread. The display stops when the service is
     * null, its timer is not running, or the timer has finished.
     */
    final void startTimerDisplay()
    {
        // Refreshes the remaining time every second while the timer runs
        final Handler timerHandler = new Handler();
        timerHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(service != null && service.timerRunning )
                {
                    if (!service.timerFinished)
                    {
                        // Parts are not zero-padded: 3,725,000 ms shows as 1:2:5.
                        timerLabel.setText(toHours(service.remainingMillis) + ":" + toMinutes(service.remainingMillis) + ":" + toSeconds(service.remainingMillis));
                        timerHandler.postDelayed(this, 1000);
                        timerRunning = true;
                        return;
                    }
                    else
                    {
                        // When the timer reports finished, the button goes back to the play icon
                        // and the activity's timerRunning is cleared, so the next play opens the
                        // duration dialog again.
                        playButton.setBackgroundResource(R.drawable.play_button);
                        timerRunning = false;
                        timerLabel.setText("");
                    }
                }
                timerHandler.removeCallbacksAndMessages(this);
            }
        });
    }

    /**
     * Works in two stages. Without a chosen duration it opens the picker dialog. Its Set button
     * stores the duration, starts the timer, sets timerRunning and calls startPlayback again,
     * which then takes the else branch and starts the tone with a fade-in.
     */
    final void startPlayback()
    {
        if(!timerRunning)
        {

            hideControls(true);
            final Dialog dialog = new Dialog(this);
            LayoutInflater inflater = getLayoutInflater();
            final RelativeLayout parentView = (RelativeLayout) inflater.inflate(R.layout.date_time_dialog, null);
            final DateTimePicker picker = (DateTimePicker)parentView.findViewById(R.id.DateTimePicker);

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showControls(true);

                }
            });
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            picker.resetToDefaults();

            Button setDateTime = (Button) parentView.findViewById(R.id.SetDateTime);
            setDateTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Minutes must be nonzero, so a duration of whole hours with 0 minutes is
                    // rejected with a toast.
                    if (picker.getMinute() != 0 )
                    {
                        timerRunning = true;

                        // The products are computed in int and then widened to long. 1 hour 30
                        // minutes gives 3,600,000 + 1,800,000 = 5,400,000 ms. The result stays
                        // exact only below about 596 hours.
                        long millis = picker.getHour() * 3600000 + picker.getMinute() * 60000;
                        picker.clearFocus();
                        dialog.cancel();
                        dialog.dismiss();
                        // remainingMillis is set before startTimer, so the recursive startPlayback
                        // call and the display read the new duration.
                        service.remainingMillis = millis;
                        service.startTimer(millis);
                        showControls(true);
                        timerRunning = true;
                        startPlayback();
                        startTimerDisplay();
                    }
                    else
                    {
                        Toast toast = Toast.makeText(getApplication(),
                                "Minutes cannot be empty.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }

                }
            });

            // Cancel refreshes the picker and closes the dialog; the controls come back without a
            // timer being set.
            Button cancel = (Button) parentView.findViewById(R.id.CancelDialog);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    picker.refresh();
                    dialog.cancel();
                    dialog.dismiss();
                    showControls(true);
                }
            });

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(parentView);
            dialog.show();
        }
        else
        {
            if(service != null)
            {
                service.startTimer(service.remainingMillis);
                startTimerDisplay();
                // Carrier offset and frequency are pushed from the bars before playTone runs.
                GeneratorService.setCarrierOffset(baseSeekBar.getProgress());
                GeneratorService.setFrequency(freqSeekBar.getProgress());

                // Tone, notification and fade-in happen only when nothing is playing. A call
                // during playback only restarts the timer, the display and the settings.
                if (!service.isPlaying()  )
                {
                    if (service.toneGenerator != null)
                    {
                        service.playTone();
                    }
                    if(service.notificationManager != null && service.notificationBuilder != null)
                    {
                        // Posts the built notification under id 2, and only when both the manager
                        // and the builder are non-null.
                        service.notificationManager.notify(2, service.notificationBuilder.build());
                    }

                    // Fades in to the bars' volumes as fractions; 60 percent becomes 0.6F.
                    service.fadeIn(leftSeekBar.getProgress() * 0.01F,
                            rightSeekBar.getProgress() * 0.01F);
                }
                playButton.setBackgroundResource(R.drawable.pause);
            }
        }
    }

    /**
     * Mirror of hideControls. The banner comes back only when showAd is true, matching the flag
     * its hideControls call used.
     */
    public final void showControls(boolean showAd)
    {
        titleLabel.setVisibility(View.VISIBLE);
        hertzLabel.setVisibility(View.VISIBLE);
        timerLabel.setVisibility(View.VISIBLE);
        descriptionLabel.setVisibility(View.VISIBLE);
        waveLabel.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        openButton.setVisibility(View.VISIBLE);
        footer1Label.setVisibility(View.VISIBLE);
        footer2Label.setVisibility(View.VISIBLE);
        baseInfoLabel.setVisibility(View.VISIBLE);
        binauralInfoLabel.setVisibility(View.VISIBLE);
        rightInfoLabel.setVisibility(View.VISIBLE);
        leftInfoLabel.setVisibility(View.VISIBLE);
        if(showAd)
        {
            adView.setVisibility(View.VISIBLE);
        }
        freqSeekBar.setVisibility(View.VISIBLE);
        baseSeekBar.setVisibility(View.VISIBLE);
        leftSeekBar.setVisibility(View.VISIBLE);
        rightSeekBar.setVisibility(View.VISIBLE);

        baseFreqLabel.setVisibility(View.VISIBLE);
        binauralLabel.setVisibility(View.VISIBLE);
        leftVolumeLabel.setVisibility(View.VISIBLE);
        rightVolumeLabel.setVisibility(View.VISIBLE);

    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // Focus loss codes are zero or negative and gain codes positive, so this branch handles
        // every loss, transient and duckable ones included.
        if(focusChange <= 0)
        {
            if(service != null)
            {
                // Read before startRamp, so it records whether a tone was playing and not already
                // fading out when focus went.
                resumeOnFocusGain = service.isPlaying() && !service.rampDown;
                service.cancelNotification();
                service.startRamp(GeneratorService.getLeftVolume(),GeneratorService.getRightVolume());
                service.stopTimer();
                if(playButton != null)
                {
                    playButton.setBackgroundResource(R.drawable.play_button);
                }
            }
        }
        else
        {
            if(service != null && resumeOnFocusGain)
            {
                // On regaining focus after a loss stopped the tone, the play-button steps repeat.
                resumeOnFocusGain = false;
                // If the activity's timerRunning flag has been cleared by now, startPlayback opens
                // the duration dialog rather than resuming at once.
                startPlayback();
                service.startTimer(service.remainingMillis);
                startTimerDisplay();
                if(playButton != null)
                {
                    playButton.setBackgroundResource(R.drawable.pause);
                }
            }
        }
    }

    /**
     * Whole hours: 5,400,000 ms gives 1.
     */
    private long toHours(long millis)
    {
        return TimeUnit.MILLISECONDS.toHours(millis);

    }

    /**
     * Minutes past the whole hours: 5,400,000 ms is 90 minutes minus 60, giving 30.
     */
    private long toMinutes(long millis)
    {
        return TimeUnit.MILLISECONDS.toMinutes(millis) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
    }

    /**
     * Seconds past the whole minutes: 3,725,000 ms is 3725 seconds minus 62 × 60, giving 5.
     */
    private long toSeconds(long millis)
    {
        return TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
    }

}
