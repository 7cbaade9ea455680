/*
 * Takes batched location fixes delivered as a broadcast and hands each one to the location engine
 * after a five-second delay. Only intents whose action matches the process-updates string are
 * read; anything else, or an intent with no location result, is ignored.
 */
package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.LocationResult;

import java.util.List;

public class LocationUpdatesReceiver extends BroadcastReceiver {

    static final String ACTION_PROCESS_UPDATES = "au.com.melmeren.point.net.engine.PROCESS_UPDATES";
    public static final String LOGS_DIR = "bluelogs";

    private static final String TAG = "LUBroadcastReceiver";
    Context context;
    private Handler mHandler;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PROCESS_UPDATES.equals(action)) {
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    // Created without an explicit looper, so the delayed runnables run on the
                    // looper of the thread that called onReceive.
                    mHandler = new Handler();
                    final List<Location> locations = result.getLocations();
                    // Each fix gets its own runnable with the same 5000 ms delay, so three fixes
                    // all run about five seconds after receipt, in list order.
                    for (final Location location : locations)
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is checked when the runnable runs, not on receipt, so a
                                // change during the delay decides whether the fix is forwarded.
                                if(i.a_3){
                                    ak.a("LUBroadcastReceiver received Location"+locations.size()+" "+location.getAccuracy()+":"+location.getLatitude()+" "+location.getLongitude() , context.getApplicationContext(), true,true);
                                    // Send onLocationChanged signal to the library
                                    PointService.e(context.getApplicationContext()).onLocationChanged(location);
                                }
                            }
                        }, 5000);
                }
            }
        }
    }
}
