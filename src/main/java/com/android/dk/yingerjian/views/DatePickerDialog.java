/*
 * Birthday picker: opens at the given yyyy-MM-dd date as soon as it is made, and on OK hands the
 * chosen date in the same form, e.g. "1990-08-12", to the select listener.
 */
package com.android.dk.yingerjian.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;

import com.android.dk.yingerjian.R;

import java.util.Locale;

public class DatePickerDialog extends Dialog {
    private OnDateSelectListener selectListener;

    public interface OnDateSelectListener {
        void onDateSelected(String date);
    }

    /**
     * Everything happens here: the layout is set, the picker is seeded and the dialog is shown
     * before the constructor returns, so a select listener set afterwards is still in place when
     * OK is tapped. positive is called directly on OK and must not be null.
     */
    public DatePickerDialog(Context context, String initialValue, final DialogInterface.OnClickListener positive) {
        super(context);
        setContentView(R.layout.dialog_date_picker);
        setTitle(R.string.text_birthday);
        final DatePicker picker = findViewById(R.id.date_picker);
        // Caps the picker at the current moment, so no birthday in the future can be chosen.
        picker.setMaxDate(System.currentTimeMillis());
        try {
            String[] parts = initialValue.split("-");
            // DatePicker months run 0 to 11, so "1990-08-12" becomes updateDate(1990, 7, 12).
            picker.updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        } catch (RuntimeException e) {
            // Reached for null text, fewer than three parts or non-numbers; month index 7 is
            // August.
            picker.updateDate(1990, 7, 12);
        }
        findViewById(R.id.picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                positive.onClick(DatePickerDialog.this, BUTTON_POSITIVE);
                if (selectListener != null) {
                    selectListener.onDateSelected(String.format(Locale.US, "%04d-%02d-%02d",
                            picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
                }
            }
        });
        show();
    }

    public void setDateSelectListener(OnDateSelectListener listener) {
        selectListener = listener;
    }
}
