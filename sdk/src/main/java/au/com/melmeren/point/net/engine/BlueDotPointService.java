/*
 * Android service that hosts an SDK session. onCreate registers the ServiceManager receiver,
 * starts the PointEngine singleton and, when configured, moves the service to the foreground.
 * onStartCommand logs the session start and battery level, then picks sticky or non-sticky restart
 * from the background-mode extra. onDestroy logs the session end, stops the engine, unregisters
 * the receiver, clears stored checkouts and closes the logging session. The static isStarted,
 * isSticky and isForeground flags are shared across instances, and isForeground pairs each
 * startForeground with a single stopForeground. Binding is not supported, so onBind returns null.
 */
package au.com.melmeren.point.net.engine;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Field;

import au.com.melmeren.point.net.engine.support.BatteryUtils;

public final class BlueDotPointService extends Service
{
    /**
     * Actions for local broadcasts about the service; SERVICE_ERROR broadcasts carry a BDError
     * parcelable under EXTRA_ERROR.
     */
    public final static String SERVICE_STARTED_SUCCESSFUL = "bluedot_point_service_started_successful";
    public final static String SERVICE_STOPPED = "bluedot_point_service_stopped";
    public final static String SERVICE_ERROR = "bluedot_point_service_error";
    public final static String EXTRA_ERROR = "bluedot_error";

    /**
     * Boolean extra on the start intent; true selects START_STICKY, and a missing extra counts as
     * false.
     */
    public final static String EXTRA_BACKGROUND_MODE = "background_mode";

    public static final String TAG = BlueDotPointService.class.getSimpleName();
    static boolean isStarted;
    static boolean isSticky;

    private static final int FOREGROUND_NOTIFICATION_ID = 10001;
    private static boolean isForeground;

    private PointEngine controlEngine;

    @Override
    public void onCreate()
    {
        super.onCreate();

        isStarted = false;
        ServiceManager.getInstance(this).registerReceiver();

        // Initialise the controller
        controlEngine = PointEngine.getInstance(getApplicationContext());
        controlEngine.start();
        showForegroundNotification();

        Log.i(TAG,"BlueDot service created.");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is what Android delivers when it restarts a sticky service after killing
        // it, so that case stays sticky and logs no new session begin.
        if (intent != null)
        {
            SessionLogger.logData("SDK_Session_Begin", this, true, true);
            SessionLogger.logData("SDK_Device_Battery_Level_Begin," + BatteryUtils.getBatteryLevel(this), this, true, true);
            if (intent.getBooleanExtra(EXTRA_BACKGROUND_MODE, false))
            {
                isSticky = true;
                Log.i(TAG,"BlueDot service started as STICKY");
                return START_STICKY;
            }
            else
            {
                isSticky = false;
                Log.i(TAG,"BlueDot service started as NOT_STICKY");
                return START_NOT_STICKY;
            }
        }
        else
        {
            isSticky = true;

            Log.i(TAG,"BlueDot service started as STICKY");
            return START_STICKY;
        }
    }


    @Override
    public void onDestroy()
    {
        SessionLogger.logData("BDPS onDestroy() " + SessionLogger.buildStackTrace(10), this, true, true);
        hideForegroundNotification();
        super.onDestroy();
        // Logged before stopEngine, which drops the engine and with it the logging setting.
        SessionLogger.logData("SDK_Device_Battery_Level_End," + BatteryUtils.getBatteryLevel(this), this, true, true);
        SessionLogger.logData("SDK_Session_End", this, true, true);
        if (null != controlEngine)
            controlEngine.stopEngine();

        isStarted = false;
        ServiceManager.getInstance(this).unRegisterReceiver();
        // Stored checkouts do not carry over past the end of the service session.
        DatabaseStore.getInstance(this).clearCheckouts();
        SessionLogger.closeSession();
        Log.i(TAG,"BlueDot service destroyed.");
    }

//--- helper methods ---

    /**
     * Runs the service in the foreground with the configured notification, on Android O and later
     * or when the notification is requested for all API levels.
     */
    private void showForegroundNotification()
    {
        // Before Android O the service stays in the background unless ServiceManager asks for the
        // notification on every API level.
        if (!isAndroidO() && !ServiceManager.getInstance(this).isNotificationForAllAPI())
        {
            return;
        }

        Notification foregroundNotification = ServiceManager.getInstance(this).getForegroundServiceNotification();
        // Without a configured notification the service stays in the background.
        // hideForegroundNotification calls stopForeground only when isForeground is true.
        if (null != foregroundNotification)
        {
            startForeground(FOREGROUND_NOTIFICATION_ID, foregroundNotification);
            isForeground = true;
        }
    }

    private void hideForegroundNotification()
    {
        if (!isForeground)
            return;
        // Passing true also removes the notification from the status bar.
        stopForeground(true);
        isForeground = false;
    }


    private boolean isAndroidO()
    {
        // API 24 and below gives false and API 26 and above gives true; only API 25 (N_MR1)
        // reaches the preview check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return false;
        else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            return true;

        // On API 25 a preview build of O reports a positive PREVIEW_SDK_INT
        Field field;
        // The field is read by reflection, and if it is absent or inaccessible the device is
        // treated as not being O.
        try {
            field = Build.VERSION.class.getField("PREVIEW_SDK_INT");
            int previewSdkInt = field.getInt(null);
            if (previewSdkInt > 0)
                return true;
        } catch (NoSuchFieldException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        }
        return false;
    }
}
