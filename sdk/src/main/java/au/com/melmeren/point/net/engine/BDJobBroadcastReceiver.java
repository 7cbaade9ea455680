/*
 * Forwards each received broadcast, with the application context, to a single delegate created
 * along with the receiver; the alarm from BDJobRegistryService.setServiceAlarm fires a START
 * broadcast at this receiver.
 */
package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

public final class BDJobBroadcastReceiver extends BroadcastReceiver {

    private final l broadCastReceiverDelegate;

    public BDJobBroadcastReceiver() {
        broadCastReceiverDelegate = new l();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public void onReceive(Context context, Intent intent) {
        broadCastReceiverDelegate.a(context.getApplicationContext(), intent);
    }
}
