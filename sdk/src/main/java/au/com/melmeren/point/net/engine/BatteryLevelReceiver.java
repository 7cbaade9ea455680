/*
 * Logs each battery-level broadcast as an SDK_Battery_Level_Change record through SessionLogger,
 * using the context of the owning PointService.
 */
package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

class BatteryLevelReceiver extends BroadcastReceiver {
    final PointService pointService;

    BatteryLevelReceiver(PointService pointService) {
        this.pointService = pointService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without EXTRA_LEVEL is logged as level 0.
        int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        SessionLogger.logData("SDK_Battery_Level_Change," + batteryLevel, pointService.context, true, true);
    }
}
