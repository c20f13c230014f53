/*
 * Builds and immediately shows an AlertDialog holding a DatePicker capped at today, and on confirm
 * reports the picked date as a year-month-day string through a StringEventListener.
 */
package com.gartavio.core.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.gartavio.core.dialog.listener.StringEventListener;
import com.gartavio.lovely.R;

public class DatePickerDialog2 implements DialogInterface.OnClickListener{

    private DatePicker datePicker;
    private StringEventListener listener;

    public DatePickerDialog2(Context context, String Title) {
        datePicker = new DatePicker(context);
        datePicker.setSpinnersShown(false);
        datePicker.setCalendarViewShown(false);
        long today = System.currentTimeMillis();
        // Using the current time as the maximum keeps any future day from being picked.
        datePicker.setMaxDate(today);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(datePicker);
        builder.setPositiveButton(context.getString(R.string.dialog_confirm), this);
        builder.setNegativeButton(context.getString(R.string.dialog_cancel), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Focus is cleared before reading so a pending edit is committed; the zero-based month
        // then gets +1, and %1d only sets a minimum width, so single-digit months and days have no
        // leading zero, e.g. month index 2 and day 7 end as -3-7.
        datePicker.clearFocus();
        // Get the month properly starts with 0 so add 1
        String date = String.format("%4d-%1d-%1d",
                datePicker.getYear(),
                datePicker.getMonth() + 1,
                datePicker.getDayOfMonth());
        if (listener != null) {
            listener.OnEvent(date);
        }
        dialog.dismiss();
    }

    public void setDatePickerListener(StringEventListener l) {
        this.listener = l;
    }
}
