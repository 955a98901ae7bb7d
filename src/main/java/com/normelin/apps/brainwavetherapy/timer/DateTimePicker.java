/*
 * Builds an hour-and-minute picker from an inflated layout with plus and minus buttons beside two
 * editable number fields, and keeps the hour and minute fields in step with the shown text. A tap
 * moves a value by one and stops at its bound. A long press sets a held flag and posts a repeater,
 * which steps every 50 ms and reposts itself until a touch release or cancel clears the flag.
 * Typed edits pass a range filter, and text watchers parse the accepted text back into the fields.
 * Callers read the result through getHour and getMinute, which parse the shown text rather than
 * the fields.
 */
package com.normelin.apps.brainwavetherapy.timer;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normelin.apps.brainwavetherapy.R;

public class DateTimePicker extends RelativeLayout
{

    private View contentView;
    private final int minMinute = 1;
    private final int maxMinute = 59;
    private final int minHour = 0;
    private final int maxHour = 23;
    private final int defaultMinute = 10;
    /**
     * Mirrors of the shown numbers. The step methods write them and then the text, and the
     * watchers write them back from typed text. They are not cleared when a field is emptied, so
     * they can differ from what getHour and getMinute return.
     */
    private int hour = 0;
    private int minute = defaultMinute;
    /**
     * Each flag is set by a long click, cleared by the matching touch listener and polled by a
     * repeater. All three run through the UI thread's queue, so the flags need no locking.
     */
    private boolean minutePlusHeld = false;
    private boolean minuteMinusHeld = false;
    private boolean hourPlusHeld = false;
    private boolean hourMinusHeld = false;
    /**
     * Delay between repeated steps while a button is held, so a held button moves about 20 steps
     * per second.
     */
    private final long repeatIntervalMs = 50;

    /**
     * Built with no looper argument, so each handler posts to the looper of the thread that
     * constructs the view. Each repeater chain is carried on one of these handlers.
     */
    private Handler minuteHandler = new Handler();
    private Handler hourHandler = new Handler();

    private EditText hourDisplay, minuteDisplay;

    public DateTimePicker(Context context)
    {
        this(context, null);
    }

    public DateTimePicker(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DateTimePicker(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        LayoutInflater layoutInflaterService = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // With a null root, the width and height set on the layout's root element are not applied.
        // The addView call below gives the inflated view this layout's default parameters.
        contentView = layoutInflaterService.inflate(R.layout.datetimepicker, null);

        addView(contentView);
        bindViews();
    }

    private void bindViews()
    {
        Button hourPlusButton = (Button) contentView.findViewById(R.id.hour_plus);
        hourPlusButton.setOnClickListener(hourPlusClickListener);
        hourPlusButton.setOnLongClickListener(hourPlusLongClickListener);
        hourPlusButton.setOnTouchListener(hourPlusTouchListener);

        hourDisplay = (EditText) contentView.findViewById(R.id.hour_display);
        hourDisplay.addTextChangedListener(hourWatcher);

        Button hourMinusButton = (Button) contentView.findViewById(R.id.hour_minus);
        hourMinusButton.setOnClickListener(hourMinusClickListener);
        hourMinusButton.setOnLongClickListener(hourMinusLongClickListener);
        hourMinusButton.setOnTouchListener(hourMinusTouchListener);

        Button minutePlusButton = (Button) contentView.findViewById(R.id.min_plus);
        minutePlusButton.setOnClickListener(minutePlusClickListener);
        minutePlusButton.setOnLongClickListener(minutePlusLongClickListener);
        minutePlusButton.setOnTouchListener(minutePlusTouchListener);

        minuteDisplay = (EditText) contentView.findViewById(R.id.min_display);
        minuteDisplay.addTextChangedListener(minuteWatcher);

        Button minuteMinusButton = (Button) this.contentView.findViewById(R.id.min_minus);
        minuteMinusButton.setOnClickListener(minuteMinusClickListener);
        minuteMinusButton.setOnLongClickListener(minuteMinusLongClickListener);
        minuteMinusButton.setOnTouchListener(minuteMinusTouchListener);

        hourDisplay.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
            {
                // The mask strips option flags from actionId, so Done and Next are matched even
                // when flags are combined with them.
                switch (actionId & EditorInfo.IME_MASK_ACTION)
                {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_NEXT:
                        InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(hourDisplay.getWindowToken(), 0);
                        // The keyboard is hidden, but false is returned so the framework still
                        // does its default work for the action, such as moving focus on Next.
                        return false;
                    default:
                        return false;
                }
            }
        });

        minuteDisplay.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
            {
                switch (actionId & EditorInfo.IME_MASK_ACTION)
                {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_NEXT:
                        InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(minuteDisplay.getWindowToken(), 0);
                        return false;
                    default:
                        return false;
                }
            }
        });

        // Defaults are written before any filter is installed, so this first setText is not
        // checked by the range filters.
        resetToDefaults();
        applyInputFilters();
    }

    private void applyInputFilters()
    {
        try {
            hourDisplay.setFilters(new InputFilter[]{new DigitRangeFilter(minHour, maxHour)});
            minuteDisplay.setFilters(new InputFilter[]{new DigitRangeFilter(minMinute, maxMinute)});
        }
        catch (Exception ex)
        {
        }
    }

    private View.OnClickListener hourPlusClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            incrementHour();
        }

    };

    private View.OnLongClickListener hourPlusLongClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View view)
        {
            hourPlusHeld = true;
            hourHandler.post(new HourRepeater());
            // Returning false leaves the long press unconsumed, so on release the click listener
            // also runs and adds one more step after the repeater stops.
            return false;
        }
    };

    private View.OnTouchListener hourPlusTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // Clearing the held flag on release or cancel is the only thing that stops the repeater
            // chain; it returns false so click and long-click detection still get the event.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
            {
                if (hourPlusHeld)
                {
                    hourPlusHeld = false;
                }
            }
            return false;
        }
    };

    private View.OnClickListener hourMinusClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            decrementHour();
        }

    };

    private View.OnLongClickListener hourMinusLongClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View view)
        {
            hourMinusHeld = true;
            hourHandler.post(new HourRepeater());
            return false;
        }
    };

    private View.OnTouchListener hourMinusTouchListener = new View.OnTouchListener()
    {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
            {
                if (hourMinusHeld)
                {
                    hourMinusHeld = false;
                }
            }
            return false;
        }
    };

    private View.OnClickListener minutePlusClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            incrementMinute();
        }

    };

    private View.OnLongClickListener minutePlusLongClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View view)
        {
            minutePlusHeld = true;
            minuteHandler.post(new MinuteRepeater());
            return false;
        }
    };

    private View.OnTouchListener minutePlusTouchListener = new View.OnTouchListener()
    {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
            {
                if (minutePlusHeld)
                {
                    minutePlusHeld = false;
                }
            }
            return false;
        }
    };

    private View.OnClickListener minuteMinusClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            decrementMinute();
        }

    };

    private View.OnLongClickListener minuteMinusLongClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View view)
        {
            minuteMinusHeld = true;
            minuteHandler.post(new MinuteRepeater());
            return false;
        }
    };

    private View.OnTouchListener minuteMinusTouchListener = new View.OnTouchListener()
    {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
            {
                if (minuteMinusHeld)
                {
                    minuteMinusHeld = false;
                }
            }
            return false;
        }
    };

    /**
     * Writes the text first, which fires the watchers with the same numbers, and then sets the
     * fields directly.
     */
    public final void resetToDefaults()
    {
        hourDisplay.setText(String.valueOf(minHour));
        minuteDisplay.setText(String.valueOf(defaultMinute));
        hour = minHour;
        minute = defaultMinute;
    }

    public final void incrementMinute()
    {
        // Clamps instead of wrapping. Minute 58 goes to 59, and 59 stays 59, but the text is still
        // rewritten.
        minute = (minute + 1 <= maxMinute) ? minute + 1 : minute;
        minuteDisplay.setText(String.valueOf(minute));
    }

    public final void decrementMinute()
    {
        // At the lower bound minute 1 stays 1, since 0 would fail the check.
        minute = (minute - 1 >= minMinute) ? minute - 1 : minute;
        minuteDisplay.setText(String.valueOf(minute));
    }

    public final void incrementHour()
    {
        // Hour 23 stays 23, and 22 becomes 23.
        hour = (hour + 1 <= maxHour) ? hour + 1 : hour;
        hourDisplay.setText(String.valueOf(hour));
    }

    public final void decrementHour()
    {
        // Hour 0 stays 0, so the picker never shows a negative hour.
        hour = (hour - 1 >= minHour) ? hour - 1 : hour;
        hourDisplay.setText(String.valueOf(hour));
    }

    public final void refresh()
    {
        // Filters are installed before the reset here, so the default text passes through them.
        // Hour 0 and minute 10 both lie in range and are kept, and the next two lines write the
        // reset values again.
        applyInputFilters();
        resetToDefaults();
        hourDisplay.setText(String.valueOf(hour));
        minuteDisplay.setText(String.valueOf(minute));
    }

    public int getHour()
    {
        // An empty field reads as 0, even when the hour field still holds an older number.
        return (hourDisplay.getText().toString().equals("")) ? 0 : Integer.parseInt(hourDisplay.getText().toString());
    }

    public int getMinute()
    {
        // Empty text gives 0 here even though the minute filter's lower bound is 1, so callers can
        // receive a minute of 0.
        return (minuteDisplay.getText().toString().equals("")) ? 0 : Integer.parseInt(minuteDisplay.getText().toString());
    }

    /**
     * Accepts an edit only if the number the text would read after it lies in range. Returning
     * null keeps the edit and "" drops it. Example with minutes: "5" then "9" checks 59 and is
     * kept; "6" then "0" checks 60 and is dropped; a leading "0" checks 0 and is dropped.
     */
    final class DigitRangeFilter implements InputFilter
    {

        private final int minValue;
        private final int maxValue;

        public DigitRangeFilter(int min, int max)
        {
            minValue = min;
            maxValue = max;
        }

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            try
            {
                // Builds the text as it would read after the edit: the kept prefix, the new
                // characters, and the kept suffix. Example: with "23" shown and "3" selected
                // (dstart 1, dend 2), typing "0" builds "2"+"0"+"" and checks 20.
                int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
                if (isInRange(minValue, maxValue, input))
                {
                    return null;
                }
            }
            catch (NumberFormatException nfe)
            {
            }
            // Also reached when the would-be text is empty and fails to parse. For a deletion the
            // new characters are already empty, so returning "" still lets it happen, and a field
            // can be cleared.
            return "";
        }

        private boolean isInRange(int low, int high, int value)
        {
            // Accepts bounds given in either order. With low 23 and high 0, the second branch
            // still accepts 0 to 23.
            return high > low ? value >= low && value <= high : value >= high && value <= low;
        }
    }

    private TextWatcher hourWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            try
            {
                // Emptying the field leaves hour unchanged, and text that fails to parse is
                // ignored by the empty catch.
                if (s.toString().length() > 0)
                {
                    hour = Integer.parseInt(s.toString());
                }
            }
            catch (Exception ex)
            {
            }
        }
    };

    private TextWatcher minuteWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            try
            {
                if (s.toString().length() > 0)
                {
                    minute = Integer.parseInt(s.toString());
                }
            }
            catch (Exception ex)
            {
            }
        }
    };

    /**
     * Each run does at most one step and then schedules a fresh instance. When the held flag is
     * already cleared, it posts nothing and the chain ends without another step. If both flags
     * were set, plus is checked first and wins.
     */
    final class MinuteRepeater implements Runnable
    {
        public void run()
        {
            if (minutePlusHeld)
            {
                incrementMinute();
                // The step clamps at maxMinute, but the chain keeps reposting every 50 ms until
                // the button is released.
                minuteHandler.postDelayed(new MinuteRepeater(), repeatIntervalMs);
            }
            else if (minuteMinusHeld)
            {
                decrementMinute();
                minuteHandler.postDelayed(new MinuteRepeater(), repeatIntervalMs);
            }
        }
    }

    final class HourRepeater implements Runnable
    {
        /**
         * Works like the minute repeater, stepping hours between 0 and 23 on the hour handler.
         */
        public void run()
        {
            if (hourPlusHeld)
            {
                incrementHour();
                hourHandler.postDelayed(new HourRepeater(), repeatIntervalMs);
            }
            else if (hourMinusHeld)
            {
                decrementHour();
                hourHandler.postDelayed(new HourRepeater(), repeatIntervalMs);
            }
        }
    }
}
