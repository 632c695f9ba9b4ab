/*
 * Stores an integer preference chosen in a dialog, using minus and plus buttons around an editable
 * number field. The constructor reads the message, default, maximum and minimum from
 * android-namespace resource attributes. onCreateDialogView builds the layout and a new inner
 * picker, and onBindDialogView then pushes the range and current value into that picker.
 * onDialogClosed clamps the picker's value to the range, offers it to the change listener and
 * persists it. Holding a button down starts a task on a Handler that keeps stepping the value
 * until the finger lifts, and currentValue carries the chosen value between dialog openings.
 */
package com.ixrazo.commons.preference;

import android.content.Context;
import android.os.Handler;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A Preference that displays a dialog and interacts with the user and stores an
 * integer number.
 */

public class NumberPickerPreference extends DialogPreference {
    private Context context;
    private String dialogMessage;
    private TextView messageView;
    private int defaultValue = 0;
    private int currentValue = 0;
    private int maxValue = 0;
    /**
     * These bounds are used for clamping on close and are also handed to the picker, which keeps
     * its own copies.
     */
    private int minValue = 0;

    private NumberPicker picker;

    public NumberPickerPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Read attributes
        String androidNs = "http://schemas.android.com/apk/res/android";

        // The attribute is looked up as a resource id and resolved with getString, so it has to
        // reference a string resource rather than hold literal text.
        this.dialogMessage = context.getString(attrs.getAttributeResourceValue(androidNs, "dialogMessage", 0));

        // The default is also read as a string resource and parsed to an int, and it seeds
        // currentValue until onSetInitialValue replaces it.
        this.defaultValue = Integer.valueOf(context.getString(attrs.getAttributeResourceValue(androidNs, "defaultValue", 0)));
        this.currentValue = defaultValue;

        this.maxValue = Integer.valueOf(context.getString(attrs.getAttributeResourceValue(androidNs, "max", 100)));

        try {
            // The minimum comes from the android:text attribute; if that is absent or does not
            // parse, the exception is swallowed and minValue stays 0.
            this.minValue = Integer.valueOf(context.getString(attrs.getAttributeResourceValue(androidNs, "text", 0)));
        } catch (Exception e) {
        }

    }

    @Override
    protected void onBindDialogView(final View v) {
        super.onBindDialogView(v);

        // This runs after onCreateDialogView has made the picker, so picker is set here. The range
        // goes in before the value because setValue clamps against the picker's own bounds, which
        // start at 0 to 999; with max 1500 and currentValue 1200, the reverse order would show
        // 999.
        picker.setRange(minValue, maxValue);
        picker.setValue(currentValue);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(15, 6, 15, 6);

        // The message view is added even when there is no message, in which case it stays empty.
        messageView = new TextView(context);
        if (dialogMessage != null) {
            messageView.setText(dialogMessage);
        }
        messageView.setPadding(0, 2, 0, 2);
        layout.addView(messageView);

        // Each opening of the dialog creates a fresh picker that replaces the previous one in the
        // field.
        picker = new NumberPicker(context);
        picker.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(picker);

        return layout;
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {

            // The picker's value may come from typed text, which the key listener does not
            // range-check, so it is clamped here; with a range of 0 to 10, typing 15 stores 10.
            int value = picker.getValue();

            if (value > this.maxValue) {
                value = this.maxValue;
            }

            if (value < this.minValue) {
                value = this.minValue;
            }

            // If the listener rejects the value, it neither becomes current nor is persisted.
            if (!callChangeListener(Integer.valueOf(value))) {
                return;
            }

            this.currentValue = value;

            if (shouldPersist()) {
                persistInt(value);
            }
        }
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);

        // When restoring, the stored int is used, with the attribute default as fallback;
        // otherwise the default passed in by the framework is taken as an Integer.
        if (restoreValue) {
            currentValue = shouldPersist() ? getPersistedInt(this.defaultValue) : this.defaultValue;
        } else {
            currentValue = (Integer) defaultValue;
        }
    }

    /**
     * A horizontal row of minus button, number field and plus button that holds its own value and
     * bounds; every change goes through value and is mirrored into valueField.
     */
    final class NumberPicker extends LinearLayout {

        public Integer value;
        public EditText valueField;
        Button minusButton;
        Button plusButton;
        /**
         * Runs AutoRepeater on the thread that created the picker.
         */
        private Handler handler;
        private final long delayMillis = 50L;
        /**
         * These flags are set by a long click and cleared by ACTION_UP, and AutoRepeater keeps
         * rescheduling itself only while one of them is true.
         */
        private boolean incrementing;
        private boolean decrementing;
        int minValue = 0;
        /**
         * These bounds apply until setRange replaces them.
         */
        int maxValue = 999;
        private final int defaultTextSize = 30;

        public NumberPicker(final Context context) {
            super(context, null);

            handler = new Handler();
            incrementing = false;
            decrementing = false;

            setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            // the button
            minusButton = new Button(context);
            minusButton.setTextSize(defaultTextSize);
            minusButton.setText("-");
            minusButton.setOnClickListener(new OnClickListener() {
                public void onClick(final View arg0) {
                    decrement();
                }
            });
            minusButton.setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(final View v) {
                    decrementing = true;
                    // The repeat loop starts at once, and the touch listener below ends it.
                    handler.post(new AutoRepeater());

                    return true;
                }
            });
            minusButton.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(final View v, final MotionEvent event) {
                    if ((event.getAction() == MotionEvent.ACTION_UP) && decrementing) {
                        decrementing = false;
                    }

                    // Returning false leaves the event unconsumed, so the button still gets its
                    // normal click and long-click handling.
                    return false;
                }
            });

            value = new Integer(0);

            // the number
            valueField = new EditText(context);
            valueField.setTextSize(defaultTextSize);
            valueField.setOnKeyListener(new OnKeyListener() {

                public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                    // The previous value is kept as a fallback in case the text does not parse.
                    int currentValue = value.intValue();

                    try {
                        // The whole field is re-parsed on each key event, so value follows the
                        // text as it is typed. Empty or non-numeric text keeps the previous value,
                        // and no range check is done here.
                        value = Integer.parseInt(((EditText) v).getText().toString());
                    } catch (NumberFormatException e) {
                        // Reset the value to the last known good value
                        value = currentValue;
                    }

                    return false;
                }
            });

            valueField.setOnFocusChangeListener(new OnFocusChangeListener() {

                public void onFocusChange(final View v, final boolean hasFocus) {
                    // Selecting everything on focus means the next keystroke replaces the shown
                    // number.
                    if (hasFocus) {
                        ((EditText) v).selectAll();
                    }
                }
            });

            valueField.setGravity(Gravity.CENTER);
            valueField.setText(value.toString());

            // the button
            plusButton = new Button(context);
            plusButton.setTextSize(defaultTextSize);
            plusButton.setText("+");
            plusButton.setOnClickListener(new OnClickListener() {
                public void onClick(final View arg0) {
                    increment();
                }
            });
            plusButton.setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(final View v) {
                    incrementing = true;
                    handler.post(new AutoRepeater());

                    return true;
                }
            });
            plusButton.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(final View v, final MotionEvent event) {
                    if ((event.getAction() == MotionEvent.ACTION_UP) && incrementing) {
                        incrementing = false;
                    }

                    return false;
                }
            });

            LayoutParams minusButtonParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            minusButtonParams.weight = 0.3f;
            addView(minusButton, minusButtonParams);

            LayoutParams valueFieldParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            valueFieldParams.weight = 0.4f;
            addView(valueField, valueFieldParams);

            // The plus button reuses the minus button's layout params, so both buttons get weight
            // 0.3 around the field's 0.4.
            addView(plusButton, minusButtonParams);
        }

        public void setRange(final int low, final int high) {
            minValue = low;
            maxValue = high;

            // A negative lower bound switches the field to signed numeric input so that a minus
            // sign can be typed.
            if (minValue < 0) {
                valueField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else {
                valueField.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }

        public void setValue(Integer current) {
            // The value is clamped into the current range before it is stored and shown; with a
            // range of 5 to 10, 3 becomes 5.
            if (current > maxValue) {
                current = maxValue;
            }

            if (current < minValue) {
                current = minValue;
            }

            value = current;
            valueField.setText(current.toString());
        }

        public Integer getValue() {
            return value;
        }

        public void increment() {
            // Increment
            if (value < maxValue) {
                value = value + 1;
            }

            // Validate
            if (value > maxValue) {
                value = maxValue;
            }

            if (value < minValue) {
                value = minValue;
            }

            // Update the gui
            valueField.setText(value.toString());
        }

        public void decrement() {
            // Decrement
            if (value > minValue) {
                value = value - 1;
            }

            // Validate
            if (value > maxValue) {
                value = maxValue;
            }

            if (value < minValue) {
                value = minValue;
            }

            // Update the gui
            valueField.setText(value.toString());
        }

        /**
         * Each run does one step and posts a fresh instance 50 ms later; once both flags are false
         * it posts nothing, which ends the loop. Incrementing takes precedence if both flags are
         * set.
         */
        final class AutoRepeater implements Runnable {
            public final void run() {
                if (incrementing) {
                    increment();
                    handler.postDelayed(new AutoRepeater(), delayMillis);
                } else if (decrementing) {
                    decrement();
                    handler.postDelayed(new AutoRepeater(), delayMillis);
                }
            }
        }

    }
}
