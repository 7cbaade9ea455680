/*
 * Dispatches a broadcast by its location_service_code extra: q.b calls PointService m() and q.c
 * calls l(); a missing extra reads as 0, and nothing happens while i.a_3 is false.
 */
package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluedotLocationBroadcastReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {

        Context appContext = context.getApplicationContext();

        if (intent != null && i.a_3) {
            if (intent.getIntExtra("location_service_code", 0) == q.b) {
                PointService.e(appContext).m();
                ak.a("JobIntentService: Resume Update ",appContext, true, true);
            } else if (intent.getIntExtra("location_service_code", 0) == q.c) {
                PointService.e(appContext).l();
                ak.a("JobIntentService: Check starvation",appContext, true, true);
            }
        }
    }

}
