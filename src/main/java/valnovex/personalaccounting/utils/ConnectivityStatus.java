/*
 * Reports whether an active network is connected; the message variant also shows a long toast when
 * it is not.
 */
package valnovex.personalaccounting.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import valnovex.personalaccounting.R;

public class ConnectivityStatus {

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service leaves networkInfo null, which the next line reports as
        // no connection.
        NetworkInfo networkInfo = Utils.isNull(manager) ? null : manager.getActiveNetworkInfo();
        return !Utils.isNull(networkInfo) && networkInfo.isConnected();
    }

    /**
     * True with a network; else tells the user there is none and returns false.
     */
    public static boolean isConnectedWithMessage(Context context) {
        // Without a context no toast can be shown, so it just answers false.
        if (Utils.isNull(context))
            return false;
        if (isConnected(context))
            return true;
        ToastUtils.showToastLong(R.string.no_connection, context);
        return false;
    }

}
