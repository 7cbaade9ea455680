/*
 * Started-service counterpart of BluedotLocationBroadcastReceiver, sending the
 * location_service_code extra to PointService m() or l() the same way while i.a_3 is set.
 */
package au.com.melmeren.point.net.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BluedotLocationService extends Service {

    public BluedotLocationService() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null && i.a_3) {
            if (intent.getIntExtra("location_service_code", 0) == q.b) {
                PointService.e(getApplicationContext()).m();
                ak.a("JobIntentService: Resume Update ",this, true, true);
            }
            else if(intent.getIntExtra("location_service_code", 0) == q.c){
                PointService.e(getApplicationContext()).l();
                ak.a("JobIntentService: Check starvation",this, true, true);
            }
        }
        // Not sticky, so after being killed the system doesn't restart it with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
