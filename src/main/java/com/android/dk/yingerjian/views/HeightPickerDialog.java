/*
 * Height picker (whole centimetres, 100 to 250): opens at the given value as soon as it is made,
 * and on OK hands the chosen value as text, e.g. "170", to the select listener.
 */
package com.android.dk.yingerjian.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import com.android.dk.yingerjian.R;

public class HeightPickerDialog extends Dialog {
    private OnHeightSelectListener selectListener;

    public interface OnHeightSelectListener {
        void onHeightSelected(String value);
    }

    /**
     * Builds and shows the dialog in one go; positive runs on OK before the select listener and
     * must not be null.
     */
    public HeightPickerDialog(Context context, String initialValue, final DialogInterface.OnClickListener positive) {
        super(context);
        setContentView(R.layout.dialog_number_picker);
        setTitle(R.string.text_height);
        final NumberPicker whole = findViewById(R.id.picker_whole);
        whole.setMinValue(100);
        whole.setMaxValue(250);
        try {
            // Parsed as a float and truncated, so "170.8" opens at 170.
            whole.setValue((int) Float.parseFloat(initialValue));
        } catch (NumberFormatException e) {
            // Text that is not a number opens at 170.
            whole.setValue(170);
        }
        // The layout is shared with the weight picker; height has no decimal column, so that
        // picker is hidden.
        findViewById(R.id.picker_decimal).setVisibility(View.GONE);
        findViewById(R.id.picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, then positive gets BUTTON_POSITIVE, then the listener
                // receives the whole number as text.
                dismiss();
                positive.onClick(HeightPickerDialog.this, BUTTON_POSITIVE);
                if (selectListener != null) {
                    selectListener.onHeightSelected(String.valueOf(whole.getValue()));
                }
            }
        });
        show();
    }

    public void setHeightSelectListener(OnHeightSelectListener listener) {
        selectListener = listener;
    }
}
