/*
 * Turns a follow or unfollow outcome into a broadcast for FollowBroadcastReceiver, using its
 * action and extra-key constants so the receiver can rebuild the result. Both methods send the
 * follower and fan counts, and a boolean extra tells the receiver which set of ids to read.
 */
package com.gartavio.core.broadcast.follow;

import android.content.Context;
import android.content.Intent;

import com.gartavio.core.broadcast.receiver.FollowBroadcastReceiver;
import com.gartavio.core.models.CustomerFollow;
import com.gartavio.core.models.vendorModel.VendorFollow;

public final class FollowBroadcaster {
    /**
     * Only the id extras differ from sendUnFollow; the counts come from the follow result passed
     * in.
     */
    public static void sendFollow( Context context, VendorFollow vendorFollow, CustomerFollow customerFollow) {
        Intent intent = new Intent();
        intent.setAction(FollowBroadcastReceiver.ACTION_FOLLOW_BROADCAST_RECEIVER);
        intent.putExtra(FollowBroadcastReceiver.EXTRA_FOLLOWING_CNT, customerFollow.followCnt);
        intent.putExtra(FollowBroadcastReceiver.EXTRA_FAN_CNT, customerFollow.fanCnt);
        // True makes the receiver read the customer, vendor and follow ids set below.
        intent.putExtra(FollowBroadcastReceiver.EXTRA_IS_FOLLOW_RESULT, true);
        intent.putExtra(FollowBroadcastReceiver.EXTRA_FOLLOW_REQUEST_CUSTOMER_ID, vendorFollow.customer_id);
        intent.putExtra(FollowBroadcastReceiver.EXTRA_FOLLOW_REQUEST_VENDOR_ID, vendorFollow.vendor_id);
        intent.putExtra(FollowBroadcastReceiver.EXTRA_FOLLOW_RESULT_FOLLOW_ID, customerFollow.followId);
        context.sendBroadcast(intent);
    }

    public static void sendUnFollow(Context context,String follow_id,CustomerFollow customerFollow) {

        Intent intent = new Intent();
        intent.setAction(FollowBroadcastReceiver.ACTION_FOLLOW_BROADCAST_RECEIVER);
        intent.putExtra(FollowBroadcastReceiver.EXTRA_FOLLOWING_CNT,customerFollow.followCnt);
        intent.putExtra(FollowBroadcastReceiver.EXTRA_FAN_CNT, customerFollow.fanCnt);
        // False makes the receiver read only the follow id of the removed follow.
        intent.putExtra(FollowBroadcastReceiver.EXTRA_IS_FOLLOW_RESULT,false);
        intent.putExtra(FollowBroadcastReceiver.EXTRA_UNFOLLOW_REQUEST_FOLLOW_ID, follow_id);
        context.sendBroadcast(intent);
    }
}
