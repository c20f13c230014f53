/*
 * Rebuilds a CustomerFollow from the broadcast FollowBroadcaster sends and hands it to
 * onFollowResult, which subclasses override to react to follow changes. The action and extra-key
 * constants are the contract shared by sender and receiver.
 */
package com.gartavio.core.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartavio.core.models.CustomerFollow;

public class FollowBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_FOLLOW_BROADCAST_RECEIVER = "ACTION_FOLLOW_BROADCAST_RECEIVER";

    public static final String EXTRA_IS_FOLLOW_RESULT = "EXTRA_IS_FOLLOW_RESULT";
    public static final String EXTRA_FOLLOW_REQUEST_CUSTOMER_ID = "EXTRA_FOLLOW_REQUEST_CUSTOMER_ID";
    public static final String EXTRA_FOLLOW_REQUEST_VENDOR_ID = "EXTRA_FOLLOW_REQUEST_VENDOR_ID";
    public static final String EXTRA_FOLLOW_RESULT_FOLLOW_ID = "EXTRA_FOLLOW_RESULT_FOLLOW_ID";

    public static final String EXTRA_FOLLOWING_CNT = "EXTRA_FOLLOWING_CNT";
    public static final String EXTRA_FAN_CNT = "EXTRA_FAN_CNT";
    public static final String EXTRA_UNFOLLOW_REQUEST_FOLLOW_ID = "EXTRA_UNFOLLOW_REQUEST_FOLLOW_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        CustomerFollow customer = new CustomerFollow();
        // A missing flag reads as false, so such an intent is handled as an unfollow.
        customer.isResultFollow = intent.getBooleanExtra(EXTRA_IS_FOLLOW_RESULT,false);
        customer.fanCnt = intent.getStringExtra(EXTRA_FAN_CNT);
        customer.followCnt = intent.getStringExtra(EXTRA_FOLLOWING_CNT);
        // Follow results carry the requesting customer and vendor ids plus the new follow id;
        // unfollow results carry only the removed follow id, so the other id fields stay unset.
        if(customer.isResultFollow) {
            customer.requestVendorId = intent.getStringExtra(EXTRA_FOLLOW_REQUEST_VENDOR_ID);
            customer.requestCustomerId = intent.getStringExtra(EXTRA_FOLLOW_REQUEST_CUSTOMER_ID);
            customer.resultFollowId=intent.getStringExtra(EXTRA_FOLLOW_RESULT_FOLLOW_ID);
        }
        else {
            customer.requestFollowId = intent.getStringExtra(EXTRA_UNFOLLOW_REQUEST_FOLLOW_ID);
        }

        onFollowResult(customer);
    }

    /**
     * Does nothing by default; subclasses override it to receive each rebuilt result.
     */
    protected void onFollowResult(CustomerFollow customerFollow){}
}
