package au.com.melmeren.point.net.engine.support;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Simple helper class to get battery level for a device.
 */
public class BatteryUtils {

    /**
     * Retrieves device battery level as a percentage
     *
     * @param context context
     * @return battery level as text
     */

    public static String getBatteryLevel(Context context) {
        // Stays -1 when the context is null or no battery broadcast is available, so the caller
        // then gets "-1.0".
        float percentBatteryLevel = -1;
        if (context != null) {
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns
            // its last intent without subscribing to updates.
            Intent batteryChangedIntent = context.registerReceiver(
                    null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryChangedIntent != null) {
                int level = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Level 45 on a scale of 100 gives 45.0, returned as "45.0".
                percentBatteryLevel = ((float) level / (float) scale) * 100.0f;
            }
        }

        return String.valueOf(percentBatteryLevel);
    }
}
