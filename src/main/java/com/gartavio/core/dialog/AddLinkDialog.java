/*
 * Shows a dialog that collects a link URL and a short description, checks both, and passes them to
 * an OnLinkAddedListener. The values from setUrl and setTooltip are copied into the inputs only
 * when the view is created, so they must be set before the dialog is shown. The URL field is
 * checked when its focus changes and when Next is pressed on the keyboard. The description is held
 * to one line of at most 10 characters, and a counter shows how many remain. Confirm needs both
 * fields non-blank, then calls the listener and dismisses. The keyboard opens on the description
 * at start and is hidden on dismiss.
 */
package com.gartavio.core.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gartavio.core.helper.StringUtils;
import com.gartavio.lovely.R;

public class AddLinkDialog extends DialogFragment {

    /**
     * Prefill values, read only in onCreateView, so setting them after the view exists does not
     * change the inputs.
     */
    private String url = "";
    private String tooltip = "";
    private EditText urlInput;
    private EditText tooltipInput;
    private Button confirmButton;
    private TextView limitView;
    private OnLinkAddedListener listener;
    /**
     * The most recent toast, kept so that showToast can cancel it and messages do not pile up.
     */
    private Toast toast;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_link, container, false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        urlInput = (EditText) view.findViewById(R.id.etUrl);
        urlInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs both when focus arrives and when it leaves. Blank text passes here; the
                // confirm button rejects blank URLs.
                if (!StringUtils.IsNullOrWhiteSpace(urlInput.getText().toString())
                        && !URLUtil.isValidUrl(urlInput.getText().toString())) {
                    showToast(getString(R.string.dialog_add_link_validation_url));
                    urlInput.setText("");
                }
            }
        });
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (!StringUtils.IsNullOrWhiteSpace(urlInput.getText().toString())
                            && !URLUtil.isValidUrl(urlInput.getText().toString())) {
                        showToast(getString(R.string.dialog_add_link_validation_url));
                        urlInput.setText("");
                    }
                }
                // Returning false leaves the Next action unconsumed, so the default focus move
                // still happens after the check.
                return false;
            }
        });
        urlInput.setText(url);

        tooltipInput = (EditText) view.findViewById(R.id.etTooltip);
        // The text is set before the watcher is attached, so a prefilled description is not
        // checked against the limits and does not update the counter.
        tooltipInput.setText(tooltip);
        tooltipInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String warnMessage = "";
                // The line check runs first. With 11 characters on one line, the length branch
                // warns, and the character before the cursor is removed.
                if (tooltipInput.getLineCount() > 1) {
                    warnMessage = getString(R.string.dialog_add_link_limit_line);
                } else if (s.length() > 10) {
                    warnMessage = getString(R.string.dialog_add_link_limit_word);
                }
                if (!warnMessage.isEmpty()) {
                    showToast(warnMessage);
                    // Undo the character that broke the limit
                    s.delete(tooltipInput.getSelectionEnd() - 1, tooltipInput.getSelectionStart());
                } else {
                    // Reached after a valid edit and again after the delete above, because that
                    // delete changes s and runs this watcher a second time. For example, 3
                    // characters format as "7" remaining of "10". limitView is assigned below but
                    // before the view is returned, so it is set before any typing.
                    limitView.setText(String.format(getString(R.string.dialog_add_link_limit_view), String.valueOf(10 - s.length()), String.valueOf(10)));
                }
            }
        });

        limitView = (TextView) view.findViewById(R.id.tvLimitGuide);

        confirmButton = (Button) view.findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only blank input is rejected here. A non-blank URL is not checked again, so a
                // value is accepted as long as it got past the focus and Next checks.
                String addUrl = urlInput.getText().toString();
                String addTooltip = tooltipInput.getText().toString();
                if (StringUtils.IsNullOrWhiteSpace(addUrl)) {
                    showToast(getString(R.string.dialog_add_link_empty_url));
                } else if (StringUtils.IsNullOrWhiteSpace(addTooltip)) {
                    showToast(getString(R.string.dialog_add_link_empty_description));
                } else {
                    // The listener is optional, and the dialog dismisses whether or not one is
                    // set.
                    if (listener != null) {
                        listener.success(addUrl, addTooltip);
                    }
                    dismiss();
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs 50 ms after start on the input's message queue. It shows the keyboard and gives
        // focus to the description rather than the URL.
        tooltipInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) tooltipInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(tooltipInput, InputMethodManager.SHOW_IMPLICIT);
                tooltipInput.requestFocus();
            }
        }, 50);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Hides the keyboard before the base class finishes dismissing.
        hideKeyboard();
        super.onDismiss(dialog);
    }

    private void hideKeyboard() {
        // urlInput is still null if the dialog is dismissed before its view was created.
        if (urlInput != null) {
            InputMethodManager imm = (InputMethodManager) urlInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
        }
    }

    private void showToast(String text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public void setListener(OnLinkAddedListener listener) {
        this.listener = listener;
    }

    public interface OnLinkAddedListener {
        void success(String url, String tooltip);
    }
}
