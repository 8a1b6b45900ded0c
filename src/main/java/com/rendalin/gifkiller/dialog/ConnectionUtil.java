/*
 * Reports the active network's type so callers can tell one kind of connection from another, with
 * -1 meaning offline.
 */
package com.rendalin.gifkiller.dialog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtil {

    /**
     * The active network's ConnectivityManager type, or -1 when there is no connected network.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both fall to the -1 below; a network that exists
        // but is not yet connected also counts as none.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }
}
