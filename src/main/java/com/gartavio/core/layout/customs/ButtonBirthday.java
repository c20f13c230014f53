/*
 * A button that, when tapped, builds a date picker dialog titled with the birthday string and
 * writes the date string it reports into the button's own text. Every constructor funnels into the
 * three-argument one, which calls main to install the click listener.
 */
package com.gartavio.core.layout.customs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.gartavio.core.dialog.DatePickerDialog2;
import com.gartavio.core.dialog.listener.StringEventListener;
import com.gartavio.lovely.R;

public class ButtonBirthday extends Button {

    // field
    ButtonBirthday button;

    public ButtonBirthday(Context context) {
        this(context, null);
    }

    public ButtonBirthday(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonBirthday(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        main();
    }

    public void main() {
        // The self-reference lets the nested listeners below reach this button as button.
        this.button = this;
        this.button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog2 datePickerDialog = new DatePickerDialog2(getContext(), getContext().getString(R.string.dialog_birthday));
                datePickerDialog.setDatePickerListener(new StringEventListener() {
                    @Override
                    public void OnEvent(String date) {
                        button.setText(date);
                    }
                });
            }
        });
    }
}
