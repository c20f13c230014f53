/*
 * Lists saved payment cards, each row either a card entry or an add-card entry, and handles taps
 * on them. getView picks the row form from Card.isNew, binds the card image and label through
 * bindCardInfo, and attaches one CardClickListener to the row's three tappable views. Depending on
 * which view is tapped, the listener starts BraintreeCardActivity with the current token, makes a
 * card the default locally and on the server and then finishes the host Activity with that card as
 * JSON, or confirms and deletes a card. The context given to the constructor must be an Activity,
 * because each tap path casts it to one.
 */
package com.gartavio.core.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartavio.core.BraintreeCardActivity;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.braintreeModel.Card;
import com.gartavio.core.repository.PaymentStore;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import java.util.List;

import retrofit.client.Response;

public class BraintreeCardAdapter extends ArrayAdapter<Card> {
    private final LayoutInflater inflater;
    private final Resources resources;
    /**
     * The same list handed to ArrayAdapter, so the default-card loop clears the flag on every row
     * the adapter shows.
     */
    private List<Card> cards;
    /**
     * Sent to BraintreeCardActivity as braintree_token when the add-card row is tapped; the
     * listener reads this field at tap time, so a value set later through setToken is the one
     * used.
     */
    private String token = "";

    public BraintreeCardAdapter(Context context, List<Card> cards, String token) {
        super(context, R.layout.list_item_braintree_card, cards);
        this.inflater = LayoutInflater.from(context);
        this.resources = context.getResources();
        this.cards = cards;
        this.token = token;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Card card = (Card) getItem(position);
        CardViewHolder holder = null;
        // Views are looked up once, when a row is inflated, and cached in the tag; recycled rows
        // reuse that holder instead of searching again.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_braintree_card, parent, false);
            holder = new CardViewHolder();
            holder.llAddressInfo = (LinearLayout)convertView.findViewById(R.id.llAddressInfo);
            holder.ivCard = (ImageView)convertView.findViewById(R.id.ivCard);
            holder.tvCardName = (TextView) convertView.findViewById(R.id.tvCardName);
            holder.ivSelect = (ImageView)convertView.findViewById(R.id.ivSelect);
            holder.ibAddressEdit = (ImageButton)convertView.findViewById(R.id.ibAddressEdit);
            holder.btnNewAddress = (LinearLayout)convertView.findViewById(R.id.btnNewAddress);
            convertView.setTag(holder);
        }
        else {
            holder = (CardViewHolder) convertView.getTag();
        }

        // ivSelect is hidden in both branches and shown again only for the default card, so a
        // recycled row never keeps another card's check mark.
        if(card.isNew()) {
            holder.btnNewAddress.setVisibility(View.VISIBLE);
            holder.llAddressInfo.setVisibility(View.GONE);
            holder.ivSelect.setVisibility(View.GONE);
            holder.ibAddressEdit.setVisibility(View.GONE);
        }
        else {
            holder.btnNewAddress.setVisibility(View.GONE);
            holder.llAddressInfo.setVisibility(View.VISIBLE);
            holder.ivSelect.setVisibility(View.GONE);
            holder.ibAddressEdit.setVisibility(View.VISIBLE);

            bindCardInfo(card, holder);

            if (card.isDefault())
                holder.ivSelect.setVisibility(View.VISIBLE);
        }

        // A new listener is built on each bind so its position and card match the row's current
        // contents; the three views share it and onClick tells them apart by view id.
        CardClickListener cardClickListener = new CardClickListener(position, card);
        holder.btnNewAddress.setOnClickListener(cardClickListener);
        holder.llAddressInfo.setOnClickListener(cardClickListener);
        holder.ibAddressEdit.setOnClickListener(cardClickListener);

        return convertView;
    }

    public void setToken(String token) {
        this.token = token;
    }

    private void bindCardInfo(Card card, CardViewHolder holder){
        // get card type image
        int cardTypeImageResourceId = Card.setCardInfo(card);
        if(-1 == cardTypeImageResourceId) {
            holder.ivCard.setImageResource(R.drawable.card_blank);
            holder.tvCardName.setText("");
        }
        else {
            holder.ivCard.setImageResource(cardTypeImageResourceId);
            holder.tvCardName.setText(card.getLast());
        }
    }

    private class CardViewHolder {
        public LinearLayout llAddressInfo;
        public ImageView ivCard;
        public TextView tvCardName;
        public ImageView ivSelect;
        public ImageButton ibAddressEdit;
        public LinearLayout btnNewAddress;
    }

    /**
     * Holds the row's position and card as they were when the row was bound.
     */
    private class CardClickListener implements View.OnClickListener {
        private Card card;
        private int position;

        public CardClickListener(int p, Card card) {
            this.position = p;
            this.card = card;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnNewAddress:
                    Intent intent = new Intent(getContext(), BraintreeCardActivity.class);
                    intent.putExtra("braintree_token", token);
                    ((Activity) getContext()).startActivityForResult(intent, ActivityType.BraintreeCard.getValue());
                    break;
                case R.id.llAddressInfo:
                    // The loop variable hides the card field only inside the loop; afterwards card
                    // again means the tapped row's card. Clearing every flag first leaves the
                    // tapped row as the only default.
                    for (Card card : cards)
                        card.setDefault(false);
                    BraintreeCardAdapter.this.getItem(position).setDefault(true);
                    // The local list and PaymentStore change before the server call, and
                    // notifyDataSetChanged moves the check mark at once.
                    PaymentStore.defaultCard(card);
                    BraintreeCardAdapter.this.notifyDataSetChanged();

                    // Indeterminate progress dialog with the wait text; Finish dismisses it.
                    final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", resources.getString(R.string.progress_Wait), true);

                    final ApiClient apiClient = ApiClient.instance();
                    apiClient.updateBraintreeCard(card.getId(), "", new ApiCallback<Void>() {
                        @Override
                        public void Success(Void obj, Response response) {
                            Gson gson = StringUtils.CreateGsonBuilder();
                            // On success the tapped card is serialized with the shared Gson setup,
                            // returned under braintree_card_info with RESULT_OK, and the host
                            // Activity finishes.
                            String card_info = gson.toJson(CardClickListener.this.card);

                            Intent intent = new Intent();
                            intent.putExtra("braintree_card_info", card_info);
                            ((Activity) getContext()).setResult(Activity.RESULT_OK, intent);
                            ((Activity) getContext()).finish();
                        }

                        @Override
                        public void Failure(ApiError error) {
                            // On failure the server's message is shown in a dialog and the
                            // Activity stays open.
                            ConfirmDialog confirmDialog = new ConfirmDialog((Activity) getContext());
                            confirmDialog.show(error.message);
                        }

                        @Override
                        public void Finish(boolean success) {
                            progressDialog.dismiss();
                        }
                    });
                    break;
                case R.id.ibAddressEdit:
                    ConfirmDialog confirmDialog = new ConfirmDialog((Activity) getContext());
                    // This button leads to deleting the card, after a yes/no confirmation dialog.
                    confirmDialog.show(resources.getString(R.string.confirm_msg_delete), resources.getString(R.string.dialog_yes), resources.getString(R.string.dialog_no), true);
                    confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {
                        @Override
                        public void confirm() {
                            // The row leaves the adapter as soon as the user confirms, before the
                            // delete request is sent; PaymentStore drops the card only when the
                            // server reports success.
                            BraintreeCardAdapter.this.remove(CardClickListener.this.card);

                            final ApiClient apiClient = ApiClient.instance();
                            apiClient.deleteBraintreeCard(CardClickListener.this.card.getId(), new ApiCallback<Void>() {
                                @Override
                                public void Success(Void obj, Response response) {
                                    PaymentStore.deleteCard(CardClickListener.this.card);
                                }

                                @Override
                                public void Failure(ApiError error) {
                                    ConfirmDialog confirmDialog = new ConfirmDialog((Activity) getContext());
                                    confirmDialog.show(error.message);
                                }

                                @Override
                                public void Finish(boolean success) {

                                }
                            });
                        }
                    });
                    break;
            }
        }
    }
}
