// Stand-in for Google Play's in-app billing service (IInAppBillingService, API 3, which Play binds to
// com.android.vending.billing.InAppBillingService.BIND; not served here). It answers unpaid: every
// purchase comes back canceled by the user and nothing is owned. It lists only the products a
// test's own call names.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends Binder {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int IS_BILLING_SUPPORTED = FIRST_CALL_TRANSACTION;
    private static final int GET_SKU_DETAILS = FIRST_CALL_TRANSACTION + 1;
    private static final int GET_BUY_INTENT = FIRST_CALL_TRANSACTION + 2;
    private static final int CONSUME_PURCHASE = FIRST_CALL_TRANSACTION + 4;
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Price by product id (SKU), as the Play console would list them. */
    private final Map<String, String> prices = new LinkedHashMap<>();

    /** Lists a product at this price (e.g. "$0.99"). */
    public InAppBillingService product(String sku, String price) {
        prices.put(sku, price);
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != IS_BILLING_SUPPORTED && code != GET_SKU_DETAILS && code != GET_BUY_INTENT && code != CONSUME_PURCHASE) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        // The API version and package name are read and ignored, so billing is reported supported
        // for any version; Play answers BILLING_UNAVAILABLE for versions it does not serve.
        data.readInt();
        data.readString();
        reply.writeNoException();
        Bundle answer = new Bundle();
        switch (code) {
            case IS_BILLING_SUPPORTED:
                reply.writeInt(RESULT_OK);
                return true;
            case GET_SKU_DETAILS: {
                data.readString();
                Bundle query = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
                ArrayList<String> details = new ArrayList<>();
                ArrayList<String> skus = query.getStringArrayList("ITEM_ID_LIST");
                for (String sku : skus == null ? new ArrayList<String>() : skus) {
                    if (!prices.containsKey(sku)) continue;
                    try {
                        // Entries hold only productId, type (always inapp, even for a subs query)
                        // and price; Play's also carry title, description, price_amount_micros and
                        // price_currency_code.
                        details.add(new JSONObject().put("productId", sku).put("type", "inapp").put("price", prices.get(sku)).toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("DETAILS_LIST", details);
                break;
            }
            case GET_BUY_INTENT:
                // The buyer cancels: no purchase screen, no purchase.
                answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
                break;
            default:
                reply.writeInt(RESULT_ITEM_NOT_OWNED);
                return true;
        }
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }
}
