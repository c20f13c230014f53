/*
 * Saved payment card from the payment service, with Lombok's @Data adding getters, setters, equals
 * and toString; setCardInfo turns the card's index into the drawable resource id of its brand
 * icon.
 */
package com.gartavio.core.models.braintreeModel;

import com.gartavio.lovely.R;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class Card {
    /**
     * The JSON key default is a Java keyword, so it maps to the Default field.
     */
    @Expose @SerializedName("default") boolean Default;
    @Expose String id;
    @Expose int index;
    @Expose String last;
    @Expose String text;
    @Expose Object subscriptions;

    boolean isNew;

    public Card(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Any index not listed, such as 0 or 9, keeps card_blank, while -1 yields -1 instead of a
     * resource id; for example index 6 returns card_visa.
     */
    static public int setCardInfo(Card card) {
        int cardInfo = R.drawable.card_blank;

        switch (card.getIndex()) {
            case -1:
                cardInfo= -1;
                break;
            case 1: // AMERICAN_EXPRESS
                cardInfo= (R.drawable.card_american_express);
                break;
            case 2: // DISCOVER
                cardInfo= (R.drawable.card_discover);
                break;
            case 3: // JCB
                cardInfo = (R.drawable.card_jcb);
                break;
            case 4: // MAESTRO
                cardInfo = (R.drawable.card_maestro);
                break;
            case 5: // MASTERCARD
                cardInfo = (R.drawable.card_master);
                break;
            case 6: // VISA
                cardInfo = (R.drawable.card_visa);
                break;
            case 7: // PAYPAL
                cardInfo = (R.drawable.card_paypal);
                break;
            case 8: // UNIONPAY
                cardInfo = (R.drawable.card_unionpay);
                break;
        }

        return cardInfo;
    }
}
