/*
 * Shows the saved cards and keeps PaymentStore in step with the server. Each load replaces the
 * store's cards and client token, copies the cards into the adapter's list and appends a new-card
 * row. The adapter starts with whatever token PaymentStore held before the first load and is given
 * the fresh token after every successful load. A RESULT_OK from the card entry screen triggers a
 * reload, so a new card appears without leaving this screen.
 */
package com.gartavio.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.gartavio.core.adapter.BraintreeCardAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.models.braintreeModel.Card;
import com.gartavio.core.models.braintreeModel.Token;
import com.gartavio.core.repository.PaymentStore;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

/**
 * Saved cards with a new-card row. Tapping a card makes it the default and returns it as JSON in
 * braintree_card_info with RESULT_OK; the new-card row opens BraintreeCardActivity (both done by
 * BraintreeCardAdapter).
 */
public class BraintreeCardInfoActivity extends AbstractBaseActivity {
    /**
     * The same instance the adapter reads; reloads clear and refill it in place.
     */
    private final List<Card> cards = new ArrayList<>();
    private BraintreeCardAdapter cardAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_braintree_card_info);
        setTitleResource(R.string.activity_braintree_card_info_title);

        // The stored token may be stale or empty until loadCards succeeds and calls setToken.
        cardAdapter = new BraintreeCardAdapter(this, cards, PaymentStore.getToken());
        ListView listView = (ListView) findViewById(R.id.lvCard);
        listView.setAdapter(cardAdapter);

        loadCards();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A card was added.
        if (requestCode == ActivityType.BraintreeCard.getValue() && resultCode == Activity.RESULT_OK) {
            loadCards();
        }
    }

    /**
     * Reloads the token and cards into PaymentStore, then shows them.
     */
    private void loadCards() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_Wait), true);
        ApiClient.instance().getBraintreeCard(new ApiCallback<Token>() {
            @Override
            public void Success(Token token, Response response) {
                // setCards appends, so the old list is emptied first.
                PaymentStore.getCards().clear();
                PaymentStore.setCards(token.getCards());
                PaymentStore.setToken(token.getClient_token());

                // The local list copies PaymentStore's cards rather than sharing that list, so the
                // new-card row added below does not enter the store.
                cards.clear();
                cards.addAll(PaymentStore.getCards());
                // Always the last row, and the only one when the account has no cards.
                cards.add(new Card(true));
                cardAdapter.setToken(token.getClient_token());
                cardAdapter.notifyDataSetChanged();
            }

            @Override
            public void Failure(ApiError error) {
                // On failure PaymentStore and the shown list keep their previous contents.
                ConfirmDialog dialog = new ConfirmDialog(BraintreeCardInfoActivity.this);
                dialog.show(error.message);
            }

            @Override
            public void Finish(boolean success) {
                progressDialog.dismiss();
            }
        });
    }
}
