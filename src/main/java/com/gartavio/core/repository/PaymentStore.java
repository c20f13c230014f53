/*
 * Keeps the payment client token and the user's saved cards in static fields; refresh() fetches
 * both from the server and replaces them on success, ignoring failures. The card list is edited in
 * place by deleteCard and defaultCard, and setCards refills the same list object, so a list
 * obtained from getCards() sees every change.
 */
package com.gartavio.core.repository;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.models.braintreeModel.Card;
import com.gartavio.core.models.braintreeModel.Token;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class PaymentStore {
    private static List<Card> cards = new ArrayList<>();

    private static String token = "";

    public static void setToken(String token) {
        PaymentStore.token = token;
    }

    public static String getToken() {
        return token;
    }

    /**
     * Returns the first card marked default, or a placeholder with default off, an empty id and
     * index -1 when none is.
     */
    public static Card getDefaultCard() {
        Card defaultCard = null;

        for (Card card : cards) {
            if (card.isDefault()) {
                defaultCard = card;
                break;
            }

        }

        if(null == defaultCard) {
            defaultCard = new Card(false);
            defaultCard.setId("");
            defaultCard.setIndex(-1);
        }

        return defaultCard;
    }

    public static List<Card> getCards() {
        return cards;
    }

    public static void setCards(List<Card> cards2) {

        if(cards2 == null) {
            cards2 = new ArrayList<>();
        }

        // Replaces the stored cards; logout clears them with an empty list.
        cards.clear();
        cards.addAll(cards2);
    }

    public static void deleteCard(Card delete) {

        // Removes only the first card whose id matches; no match leaves the list unchanged.
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getId().equals(delete.getId())) {
                cards.remove(cards.get(i));
                break;
            }
        }

    }

    public static void defaultCard(Card defaultCard) {

        // Clears every default flag first, so afterwards only cards with the given id are marked,
        // and an unknown id leaves none marked.
        for (Card card : cards) {
            card.setDefault(false);
        }

        for (Card card : cards) {
            if (card.getId().equals(defaultCard.getId())) {
                card.setDefault(true);
            }
        }


    }

    public static int getCardSize() {
        return cards.size();
    }

    public static synchronized void refresh() {
        ApiClient apiClient = ApiClient.instance();
        apiClient.getBraintreeCard(new ApiCallback<Token>() {
            @Override
            public void Success(Token model, Response response) {
                PaymentStore.setToken(model.getClient_token());
                PaymentStore.setCards(model.getCards());
            }

            @Override
            public void Failure(ApiError apiError) {

            }
        });
    }
}
