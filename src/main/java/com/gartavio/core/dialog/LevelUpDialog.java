/*
 * Inflates a level-up notice as a support-library DialogFragment, makes its headline bold italic
 * and closes when the confirm text is tapped.
 */
package com.gartavio.core.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartavio.lovely.R;

public class LevelUpDialog extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.dialog_level_up,container,false);
        TextView tvLevelUp = (TextView)view.findViewById(R.id.tvLevelUp);
        // Passing the current typeface keeps its family and only adds the bold italic style.
        tvLevelUp.setTypeface(tvLevelUp.getTypeface(), Typeface.BOLD_ITALIC);
        TextView tvConfirm = (TextView)view.findViewById(R.id.tvConfirm);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LevelUpDialog.this.dismiss();
            }
        });
        return view;
    }
}
