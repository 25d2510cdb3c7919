package com.jalrator.barolo.util.helper.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Month and year picker. The month is zero-based in setMonthYear, as Calendar gives it; OK reports
 * onDateSet(null, year, month 1-12, 1).
 */
public class MonthYearPickerDialog extends DialogFragment {

    public interface CreationCompleted {
        void onCreationCompleted(MonthYearPickerDialog dialog);
    }

    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;
    private DatePickerDialog.OnDateSetListener listener;
    private CreationCompleted creationCompleted;
    private NumberPicker monthPicker;
    private NumberPicker yearPicker;

    public void setListeners(DatePickerDialog.OnDateSetListener listener, CreationCompleted creationCompleted) {
        this.listener = listener;
        this.creationCompleted = creationCompleted;
    }

    /**
     * Only valid once the dialog exists, which is when CreationCompleted is called.
     */
    public void setMonthYear(int month, int year) {
        monthPicker.setValue(month);
        yearPicker.setValue(year);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Calendar now = Calendar.getInstance();

        monthPicker = new NumberPicker(context);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12));
        monthPicker.setValue(now.get(Calendar.MONTH));

        yearPicker = new NumberPicker(context);
        yearPicker.setMinValue(MIN_YEAR);
        yearPicker.setMaxValue(MAX_YEAR);
        yearPicker.setValue(now.get(Calendar.YEAR));

        LinearLayout pickers = new LinearLayout(context);
        pickers.setGravity(Gravity.CENTER);
        pickers.addView(monthPicker);
        pickers.addView(yearPicker);

        if (creationCompleted != null) {
            creationCompleted.onCreationCompleted(this);
        }

        return new AlertDialog.Builder(context)
                .setView(pickers)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDateSet(null, yearPicker.getValue(), monthPicker.getValue() + 1, 1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
