/*
 * Lets the user pick a feedback topic and write a message, then hands both to an installed mail
 * app. onCreateView loads the topic titles into the spinner behind a progress dialog. onClick
 * checks the message and launches the mail chooser with the Email request code. complete, called
 * separately, hides the keyboard and shows a confirmation whose confirm calls the listener's
 * finish.
 */
package com.gartavio.core.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.bauboxModel.FeedBack;
import com.gartavio.lovely.R;

import java.util.List;

import retrofit.client.Response;

public class FeedbackFragment extends Fragment implements View.OnClickListener {
	private ProductActionListener bauShopListener;

	private Spinner spinner;
	private ArrayAdapter<CharSequence> spinnerAdapter;
	private EditText messageInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);

		// The adapter starts empty and topics arrive only through the getFeedback callback, so the
		// spinner has no items until then or after a failed request.
		spinnerAdapter =  new ArrayAdapter<CharSequence>(getActivity(), R.layout.spinner_item_default);
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_default);

		spinner = (Spinner) rootView.findViewById(R.id.spinner);
		spinner.setAdapter( spinnerAdapter );
		
		messageInput = (EditText) rootView.findViewById(R.id.etMessage);
		
		Button button = (Button) rootView.findViewById(R.id.btnSend);
		button.setOnClickListener(this);
		
		// loading dialog.
		final ProgressDialog processDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait),  true);
		ApiClient client = ApiClient.instance();
		client.getFeedback(new ApiCallback<java.util.List<FeedBack>>() {
			@Override
			public void Success(List<FeedBack> result, Response response) {
				// Only each topic's Title is kept, so the selected item later yields the subject
				// text, not the FeedBack object.
				for(FeedBack feedback: result) {
					spinnerAdapter.add(feedback.Title);
				}
				spinnerAdapter.notifyDataSetChanged();
			}

			@Override
			public void Failure(ApiError error) {

			}

			@Override
			public void Finish(boolean success) {
				processDialog.dismiss();
			}
		});
		
		return rootView;
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.btnSend:
				// A null, empty or whitespace-only message shows an error dialog and returns
				// before any intent is built.
				if (StringUtils.IsNullOrWhiteSpace(messageInput.getText().toString())) {
					ConfirmDialog dialog = new ConfirmDialog(getActivity());
					dialog.show(getString(R.string.confirm_feedback_error_message));
					return;
				}

				Object topic = spinner.getSelectedItem();
				// With no selection, as when the topic list failed to load, the subject is empty.
				String subject = topic == null ? "" : topic.toString();
				// Uri.encode percent-escapes the subject and body, so spaces, & and ? in the text
				// cannot break the query; a subject of "Order help" becomes Order%20help.
				String feedbackData = "mailto:" + getString(R.string._email_address_code) +
						"?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(messageInput.getText().toString());
				Uri uri = Uri.parse(feedbackData);
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setType("message/rfc822");
				// Intent.setData clears a type set earlier, so the intent is matched by its
				// mailto: data.
				intent.setData(uri);
				try {
					// Started from the activity rather than the fragment, so the result with code
					// 998 goes to the activity's onActivityResult.
					getActivity().startActivityForResult(Intent.createChooser(intent, "Send mail"), ActivityType.Email.getValue());
				}
				catch (ActivityNotFoundException e) {
					// Reached when no app can take the chooser launch; the user only sees a short
					// toast.
					Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}
	}

	public void complete() {
		// Hides the keyboard raised by the message field before the dialog appears.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

		// new Handler() binds to the calling thread's Looper, so complete must be called on a
		// thread that has one, such as the main thread. The dialog then shows 100 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ConfirmDialog dialog = new ConfirmDialog(getActivity());
				dialog.show(getString(R.string.fragment_feedback_code_finish));
				dialog.setConfirmListener(new ConfirmListenerAdapter() {
					@Override
					public void confirm() {
						// If no listener was set through setBauShopListener, confirming does
						// nothing further.
						if (bauShopListener != null) { bauShopListener.finish(); }
					}
				});
			}
		}, 100);
	}

	public void setBauShopListener(ProductActionListener bauShopListener) { this.bauShopListener = bauShopListener; }
}
