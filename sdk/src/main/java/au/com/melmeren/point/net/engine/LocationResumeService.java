/*
 * Started-only service that, while BlueDotPointService.isStarted holds, turns an intent's "code"
 * extra into a call of m() or l() on M.e(context) and asks not to be restarted.
 */
package au.com.melmeren.point.net.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LocationResumeService extends Service {

    public LocationResumeService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and works only through start requests.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if( intent != null && BlueDotPointService.isStarted ){
            // Each lookup uses its own code as the default, so a missing extra selects the first branch.
            int codeEx = intent.getIntExtra("code", 786);
            int codeIm = intent.getIntExtra("code", 787);
            int codeUp = intent.getIntExtra("code", 788);

            if( codeEx == 786 ){
                M.e(getApplicationContext()).m();
            }else if( codeIm == 787 ){
                // Example: code 787 sets codeEx to 787, fails the first test and reaches l(); any
                // code other than 786, 787 or 788 calls nothing.
                M.e(getApplicationContext()).l();
            }else if( codeUp == 788 ){
                M.e(getApplicationContext()).m();
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }
}
