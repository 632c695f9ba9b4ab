/*
 * Stores an integer chosen with a seek bar in a dialog, with a label showing the number followed
 * by an optional unit. The constructor reads the message, default and maximum from resource
 * attributes and takes the unit from the literal android:text value. The class is its own seek bar
 * listener, so each reported progress change updates both the label and currentValue. Closing with
 * the positive button offers currentValue to the change listener and persists it, and opening the
 * dialog reloads currentValue from storage when persistence is on.
 */
package com.ixrazo.commons.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A Preference that displays a dialog and interacts with the user and stores an
 * integer number.
 */

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private Context context;
    private String unit;
    private String dialogMessage;
    private TextView messageView;
    private TextView valueLabel;
    private int currentValue = 0;
    private int defaultValue;
    private int maxValue;

    private SeekBar seekBar;

    public SeekBarPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Read attributes
        String androidNs = "http://schemas.android.com/apk/res/android";

        dialogMessage = context.getString(attrs.getAttributeResourceValue(androidNs, "dialogMessage", 0));
        // Unlike the other attributes, the unit is read as raw attribute text and is null when
        // absent.
        unit = attrs.getAttributeValue(androidNs, "text");

        defaultValue = Integer.valueOf(context.getString(attrs.getAttributeResourceValue(androidNs, "defaultValue", 0)));
        maxValue = Integer.valueOf(context.getString(attrs.getAttributeResourceValue(androidNs, "max", 100)));
        currentValue = defaultValue;
    }

    @Override
    protected void onBindDialogView(final View v) {
        super.onBindDialogView(v);

        // The maximum is set before the progress so that a value above the bar's previous maximum
        // is not cut down.
        seekBar.setMax(maxValue);
        seekBar.setProgress(currentValue);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(15, 6, 15, 6);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        valueLabel = new TextView(context);
        valueLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        valueLabel.setTextSize(20);
        valueLabel.setPadding(0, 0, 0, 6);
        layout.addView(valueLabel, params);

        seekBar = new SeekBar(context);
        // The listener is attached before the progress is set below, so that initial setProgress
        // can reach onProgressChanged.
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, params);

        messageView = new TextView(context);
        if (dialogMessage != null) {
            messageView.setText(dialogMessage);
        }
        messageView.setPadding(0, 2, 0, 2);
        layout.addView(messageView);

        // Reloading the stored value on each opening drops a drag from an earlier cancelled
        // dialog, because onProgressChanged changes currentValue even when the result is never
        // persisted.
        if (shouldPersist()) {
            currentValue = getPersistedInt(defaultValue);
        }

        seekBar.setMax(maxValue);
        seekBar.setProgress(currentValue);

        return layout;
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {

            // currentValue already holds the last progress reported by the bar.
            int value = currentValue;

            if (callChangeListener(Integer.valueOf(value)) && shouldPersist()) {
                persistInt(value);
            }
        }
    }

    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        String t = String.valueOf(progress);
        // With progress 42 and unit "%" the label reads 42%; with no unit it reads just 42.
        valueLabel.setText(unit == null ? t : t.concat(unit));
        currentValue = progress;
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);

        if (restoreValue) {
            // When restoring, the stored int is used, with the attribute default as fallback;
            // otherwise the framework's default is taken as an Integer.
            currentValue = shouldPersist() ? getPersistedInt(this.defaultValue) : this.defaultValue;
        } else {
            currentValue = (Integer) defaultValue;
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
