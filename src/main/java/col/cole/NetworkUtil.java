/*
 * Reports whether the device has a connected active network, using the context that
 * ColeApplication stored.
 */
package col.cole;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {
    private NetworkUtil() { }

    /**
     * True when the active network is connected.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ColeApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network reads as unavailable.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
