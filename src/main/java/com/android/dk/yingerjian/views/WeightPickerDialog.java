/*
 * Weight picker (kilograms with one decimal, 20.0 to 200.9): opens at the given value as soon as it
 * is made, and on OK hands the chosen value as text, e.g. "65.5", to the select listener.
 */
package com.android.dk.yingerjian.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import com.android.dk.yingerjian.R;

public class WeightPickerDialog extends Dialog {
    private OnWeightSelectListener selectListener;

    public interface OnWeightSelectListener {
        void onWeightSelected(String value);
    }

    /**
     * Builds and shows the dialog in one go; positive runs on OK before the select listener and
     * must not be null.
     */
    public WeightPickerDialog(Context context, String initialValue, final DialogInterface.OnClickListener positive) {
        super(context);
        // Both columns of the shared number layout stay visible here.
        setContentView(R.layout.dialog_number_picker);
        setTitle(R.string.text_weight);
        final NumberPicker whole = findViewById(R.id.picker_whole);
        final NumberPicker decimal = findViewById(R.id.picker_decimal);
        whole.setMinValue(20);
        whole.setMaxValue(200);
        decimal.setMinValue(0);
        decimal.setMaxValue(9);
        try {
            float weight = Float.parseFloat(initialValue);
            // The whole part is truncated and the tenths are rounded: 65.47 gives 65, and
            // round(654.7) % 10 = 5, so the picker opens at 65.5.
            whole.setValue((int) weight);
            decimal.setValue(Math.round(weight * 10) % 10);
        } catch (NumberFormatException e) {
            // The tenths column keeps its minimum of 0, so text that is not a number opens at
            // 60.0.
            whole.setValue(60);
        }
        findViewById(R.id.picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                positive.onClick(WeightPickerDialog.this, BUTTON_POSITIVE);
                if (selectListener != null) {
                    // Joined as text, so the result always carries exactly one decimal digit, from
                    // "20.0" up to "200.9".
                    selectListener.onWeightSelected(whole.getValue() + "." + decimal.getValue());
                }
            }
        });
        show();
    }

    public void setWeightSelectListener(OnWeightSelectListener listener) {
        selectListener = listener;
    }
}
