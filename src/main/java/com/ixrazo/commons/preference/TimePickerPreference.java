/*
 * Stores a time of day as an hours:minutes string picked in a TimePicker dialog, with persistence
 * always on. onGetDefaultValue accepts the XML default only if it fits a loose hours:minutes
 * pattern and keeps it in defaultTime, which is the fallback when nothing is stored.
 * onCreateDialogView parses the stored or default string into the picker. onDialogClosed formats
 * the picked time with two-digit fields and persists it if the change listener agrees.
 */
package com.ixrazo.commons.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * A {@link android.preference.Preference} that allows for setting a time
 */
public class TimePickerPreference extends DialogPreference {
    private TimePicker timePicker = null;
    private String defaultTime;

    public TimePickerPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setPersistent(true);
    }

    public TimePickerPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        setPersistent(true);
    }

    @Override
    protected View onCreateDialogView() {
        timePicker = new TimePicker(getContext());

        // The pattern allows one or two digits on each side, so "7:05" and "23:59" both match; a
        // string that fails the pattern leaves hour or minute at -1.
        String time = getPersistedString(defaultTime);

        int hour = -1;
        if ((time != null) && time.matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
            hour = Integer.valueOf(time.split(":")[0]);
        }

        int minute = -1;
        time = getPersistedString(defaultTime);
        if ((time != null) && time.matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
            minute = Integer.valueOf(time.split(":")[1]);
        }

        // The picker is set only when both parts parsed; otherwise it keeps its own initial time.
        if ((hour >= 0) && (minute >= 0)) {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }

        return timePicker;
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus makes the picker take any value still being typed into its fields
            // before they are read.
            timePicker.clearFocus();

            int newHour = timePicker.getCurrentHour();
            int newMinute = timePicker.getCurrentMinute();
            // Each part below 10 gets a leading zero, so 9 and 5 give "09:05".
            String time = (newHour < 10 ? "0" + newHour : newHour) + ":" + (newMinute < 10 ? "0" + newMinute : newMinute);

            if (callChangeListener(time)) {
                persistString(time);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        String time = a.getString(index);
        if ((time != null) && time.matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
            defaultTime = time;
        } else {
            // An invalid default yields null and leaves defaultTime unchanged.
            time = null;
        }

        return (time);
    }

}
