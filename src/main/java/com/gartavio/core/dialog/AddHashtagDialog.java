/*
 * Collects a description for a hashtag whose name comes from outside, and sends the pair to the
 * server through ApiClient.addProductFilter. The caller must call setName before the view is
 * created, because onCreateView copies the name into its label only once. setListener receives the
 * HashTag that the request's callback returns. A text watcher keeps the description to five lines
 * and 100 characters and updates a remaining-count label. The soft keyboard is opened shortly
 * after start and hidden when the request finishes and on dismiss.
 */
package com.gartavio.core.dialog;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.HashTag;
import com.gartavio.lovely.R;

import retrofit.client.Response;

public class AddHashtagDialog extends android.support.v4.app.DialogFragment {

    private TextView nameView;
    private EditText descriptionInput;
    private TextView limitGuideView;
    private Button confirmButton;
    /**
     * Last toast shown, kept so that showToast can cancel it before showing the next one.
     */
    private Toast toast;

    /**
     * Set through setName and read only in onCreateView.
     */
    private String name;
    private HashTagListener listener;

    public interface HashTagListener {
        void success(HashTag hashTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_add_hashtag, container, false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        nameView = (TextView) view.findViewById(R.id.tvName);
        nameView.setText(name);

        descriptionInput = (EditText) view.findViewById(R.id.etDescription);
        descriptionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty message means the text is within both limits. The line limit is checked
                // first, so text over both limits shows only the line message.
                String toastText = "";
                if (descriptionInput.getLineCount() > 5) {
                    toastText = getString(R.string.dialog_add_hashtag_limit_line);
                } else if (s.length() > 100) {
                    toastText = getString(R.string.dialog_add_hashtag_limit_word);
                }

                if (!toastText.isEmpty()) {
                    showToast(toastText);
                    // Removes the character just before the cursor, which is the one just typed
                    // when nothing is selected; e.g. typing a 101st character at the end deletes
                    // the range 100 to 101. Changing the Editable here makes the watcher run
                    // again, and that second pass, now within limits, refreshes the guide label.
                    s.delete(descriptionInput.getSelectionEnd() - 1, descriptionInput.getSelectionStart());
                } else {
                    // Shows the remaining and maximum counts in the resource's format; e.g. 30
                    // characters gives "70" and "100".
                    limitGuideView.setText(String.format(getString(R.string.dialog_add_hashtag_limit_view), String.valueOf(100 - s.length()), String.valueOf(100)));
                }
            }
        });

        limitGuideView = (TextView) view.findViewById(R.id.tvLimitGuide);
        confirmButton = (Button) view.findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read back from the label rather than from an input, so it is what
                // setName supplied.
                String name = nameView.getText().toString();
                String description = descriptionInput.getText().toString();
                if(StringUtils.IsNullOrWhiteSpace(description)) {
                    showToast(getString(R.string.dialog_add_hashtag_empty_description));
                } else {
                    HashTag hashTag = new HashTag();
                    hashTag.name = name;
                    hashTag.description = description;
                    // Indeterminate spinner; Finish dismisses it whichever way the request ends.
                    final ProgressDialog processDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);
                    ApiClient.instance().addProductFilter(hashTag, new ApiCallback<HashTag>() {
                        @Override
                        public void Success(HashTag hashTag, Response response) {
                            // The listener gets the HashTag from the response, not the one built
                            // above.
                            if(listener != null) {
                                listener.success(hashTag);
                            }
                        }

                        @Override
                        public void Failure(ApiCallback.ApiError apiError) {

                        }

                        @Override
                        public void Finish(boolean success) {
                            processDialog.dismiss();
                            hideKeyboard();
                        }
                    });
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The keyboard request is posted with a 50 ms delay instead of run at once, so it happens
        // after onStart returns and the dialog is being shown.
        descriptionInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) descriptionInput.getContext().getSystemService(
                                Service.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(descriptionInput, InputMethodManager.SHOW_IMPLICIT);
                descriptionInput.requestFocus();
            }
        }, 50);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        hideKeyboard();
        super.onDismiss(dialog);
    }

    private void hideKeyboard() {
        // descriptionInput is null if the dialog is dismissed before its view was created.
        if(descriptionInput != null) {
            InputMethodManager imm = (InputMethodManager) descriptionInput.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(descriptionInput.getWindowToken(), 0);
        }
    }

    private void showToast(String msg) {
        // Cancelling first stops repeated limit hits from queueing a chain of toasts.
        if(toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setListener(HashTagListener listener) {
        this.listener = listener;
    }
}
