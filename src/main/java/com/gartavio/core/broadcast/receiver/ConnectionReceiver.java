/*
 * On each connectivity broadcast, decides whether file downloads should be skipped and passes that
 * single flag to the FileHelper singleton. The flag starts as skip and is cleared only for Wi-Fi
 * or for the mobile subtypes let through below, so any other network type keeps downloads off.
 */
package com.gartavio.core.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.gartavio.core.helper.FileHelper;

public class ConnectionReceiver extends BroadcastReceiver {
    public ConnectionReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        // Downloads are skipped unless on Wi-Fi, LTE or an unrecognized mobile network
        boolean skip = true;
        // With no connectivity service, no active network, or one reported unavailable, the flag
        // stays true, so downloads pause while offline.
        if (connMgr != null)
        {
            final NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable())
            {
                if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    skip = false;
                }

                // Other network types, such as Bluetooth or Ethernet, match neither branch and
                // leave the flag true.
                if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                {
                    // Among mobile subtypes, EVDO_0, LTE, UNKNOWN and any subtype not listed here
                    // clear the flag; each other listed subtype keeps downloads skipped.
                    switch (activeNetworkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            skip = true;
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            skip = true;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            skip = true;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            skip = false;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            skip = true;
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            skip = true;
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            skip = true;
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            skip = true;
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            skip = true;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            skip = true;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            skip = true;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            skip = true;
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            skip = true;
                            break;
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            skip = true;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            skip = false;
                            break;
    // Unknown
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            skip = false;
                            break;
                        // Subtypes added in later platform versions land here and allow downloads,
                        // as UNKNOWN does above.
                        default:
                            skip = false;
                            break;
                    }
                }
            }
        }

        // Runs unconditionally, so each broadcast overwrites the flag with the latest connectivity
        // state.
        FileHelper.getInstance().setSkipDownload(skip);
    }
}
