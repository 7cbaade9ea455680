/*
 * Reacts to connectivity broadcasts on behalf of PointEngine and LocationEngine.
 */
package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Resends what is stored, and retries a failed rule download, when the network comes back.
 */
class ConnectivityReceiver extends BroadcastReceiver {
    final PointEngine engine;

    ConnectivityReceiver(PointEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Skips the sticky broadcast replayed at registration, which reports stale state, and any
        // broadcast saying there is no connectivity.
        if (isInitialStickyBroadcast() || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
            return;
        // Stored check-outs are sent before the other stored records, and then the LocationEngine
        // singleton is told the network is available.
        engine.sendPendingCheckOuts();
        engine.sendPendingRecords();
        LocationEngine.getInstance(context).onNetworkAvailable();
    }
}
