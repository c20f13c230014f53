/*
 * Builds and immediately shows a titled AlertDialog with a NumberPicker over the given strings,
 * and on confirm passes the chosen index, not the string, to an IntEventListener.
 */
package com.gartavio.core.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.gartavio.core.dialog.listener.IntEventListener;
import com.gartavio.lovely.R;

import java.util.ArrayList;

public class NumberPickerDialog implements DialogInterface.OnClickListener {

    IntEventListener listener;
    final NumberPicker picker;

    public NumberPickerDialog(Context context,String title, ArrayList<String> arrayList) {

        final String[] list = arrayList.toArray(new String[arrayList.size()]);
        picker = new NumberPicker(context);
        // The range 0 to size-1 makes each value an index into the displayed list; e.g. three
        // strings give 0 to 2, and picking the third reports 2.
        picker.setMinValue(0);
        picker.setMaxValue(arrayList.size() - 1);
        // Blocking descendant focus keeps the picker's text field from taking focus, so the values
        // can only be scrolled, not typed.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setDisplayedValues(list);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(picker);
        builder.setTitle(title);
        builder.setPositiveButton(context.getString(R.string.dialog_confirm), this);
        builder.setNegativeButton(context.getString(R.string.dialog_cancel), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void setPickerListener(IntEventListener l) {
        this.listener = l;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int result = picker.getValue();
        if (listener != null) {
            listener.OnEvent(result);
        }
        dialog.dismiss();
    }
}
