/*
 * A button that lets the user pick a sex from a string-array resource through a number picker
 * dialog, and remembers the chosen index. The constructor reads the first ButtonSex styleable
 * attribute to choose the list, fills items, then installs a click listener. Both the picker's
 * result and setSelection store the index in selection and show the item at that index as the
 * text.
 */
package com.gartavio.core.layout.customs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.gartavio.core.dialog.NumberPickerDialog;
import com.gartavio.core.dialog.listener.IntEventListener;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.lovely.R;
import com.gartavio.lovely.Styleables;

import java.util.ArrayList;
import java.util.Arrays;

public class ButtonSex extends Button {

    /**
     * Index into items; -1 means nothing has been chosen.
     */
    private int selection = -1;
    private ArrayList<String> items = new ArrayList<>();
    private ButtonSex button;

    public ButtonSex(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonSex(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Styleable.ButtonSex, defStyle, 0);
        // A value of 1 selects the animal list. The default of 0, used when the attribute is
        // absent, or any other value selects List_sex.
        int sexType = a.getInt(0, 0);
        a.recycle();

        try {
            String[] temp;
            if (sexType == 1)
                temp = getContext().getResources().getStringArray(R.array.List_Animal_Sex);
            else
                temp = getContext().getResources().getStringArray(R.array.List_sex);

            items.addAll(Arrays.asList(temp));
        } catch (Exception ignored) {;}

        this.button = this;
        this.button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                NumberPickerDialog pickerDialog = new NumberPickerDialog(getContext(), getContext().getString(R.string.dialog_sex), items);
                pickerDialog.setPickerListener(new IntEventListener() {
                    @Override
                    public void OnEvent(int result) {
                        selection = result;
                        button.setText(items.get(result));
                    }
                });
            }
        });
    }

    public ButtonSex(Context context) {
        this(context, null);
    }

    public int getSelection() {
        return selection;
    }

    public void setSelection(int selection) {
        this.selection = selection;
        LogHelper.writeLogDebug("ButtonSex", "selection" + selection);

        // An index past the end of items makes get throw, so selection falls back to -1 and the
        // text stays as it was. A negative index clears the text.
        try {
            if (selection < 0) {
                this.button.setText("");
            } else
                this.button.setText(items.get(selection));
        } catch (Exception ignored) {
            this.selection = -1;
        }
    }
}
