package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluedotLocationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Ignored unless i.a_3 is set. Code q.b calls m(), q.c calls l(), and any other code does
     * nothing.
     */
    public void onReceive(Context context, Intent intent) {

        Context bbc = context.getApplicationContext();

        if (intent != null && i.a_3) {
            if (intent.getIntExtra("location_service_code", 0) == q.b) {
                PointService.e(bbc).m();
                ak.a("JobIntentService: Resume Update ",bbc, true, true);
            } else if (intent.getIntExtra("location_service_code", 0) == q.c) {
                PointService.e(bbc).l();
                ak.a("JobIntentService: Check starvation",bbc, true, true);
            }
        }
    }

}
