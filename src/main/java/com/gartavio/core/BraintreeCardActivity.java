/*
 * Collects a card number, derives a type index and the last four digits from it, serialises them
 * as a Card and posts that Card under the client token passed in by the caller. onClick validates
 * the input, builds the body and sends it. On success it sets RESULT_OK and closes. On failure the
 * error message is shown and the screen stays open for another try.
 */
package com.gartavio.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.braintreeModel.Card;
import com.gartavio.lovely.R;

import retrofit.client.Response;

/**
 * Card entry. The card is sent to the shop server under the Braintree client token given in
 * braintree_token (POST /braintree/id/{token}, body: the Card as JSON with its type index and
 * last four digits); RESULT_OK tells the card list to reload.
 */
public class BraintreeCardActivity extends AbstractBaseActivity implements View.OnClickListener {
    private EditText cardNumberInput;
    /**
     * Client token from the intent, passed to addBraintreeCard unchanged; it is null if the caller
     * left out the extra.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_braintree_card);
        setTitleResource(R.string.activity_braintree_card_title);

        token = getIntent().getStringExtra("braintree_token");
        cardNumberInput = (EditText) findViewById(R.id.etCardNumber);
        findViewById(R.id.btnSave).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Spaces are removed so grouped input counts as one number, e.g. "4000 0000 0000 1234"
        // becomes "4000000000001234"; other separators are kept.
        String number = cardNumberInput.getText().toString().replace(" ", "");
        // Fewer than four characters cannot give a last-four value; an empty field also stops
        // here, which keeps charAt(0) in cardIndex in range.
        if (number.length() < 4) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.show(getString(R.string.braintree_card_number_error));
            return;
        }

        // Only the type index and the last four characters are set on the Card; the full number is
        // not.
        Card card = new Card(false);
        card.setIndex(cardIndex(number));
        // Takes the final four characters, e.g. "1234" from "4000000000001234".
        card.setLast(number.substring(number.length() - 4));
        String body = StringUtils.CreateGsonBuilder().toJson(card);

        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_Wait), true);
        ApiClient.instance().addBraintreeCard(token, body, new ApiCallback<Void>() {
            @Override
            public void Success(Void data, Response response) {
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void Failure(ApiError error) {
                ConfirmDialog dialog = new ConfirmDialog(BraintreeCardActivity.this);
                dialog.show(error.message);
            }

            @Override
            public void Finish(boolean success) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Card type index as Card.setCardInfo reads it, from the number's first digit: 3 American
     * Express, 4 Visa, 5 MasterCard, anything else 0 (blank card).
     */
    private int cardIndex(String number) {
        // Only the first character is examined, so "4000…" gives 6 and "6011…" falls through to 0.
        switch (number.charAt(0)) {
            case '3':
                return 1;
            case '4':
                return 6;
            case '5':
                return 5;
            default:
                return 0;
        }
    }
}
