/*
 * Runs the SDK's core as an Android service. On creation it registers the ServiceManager receiver,
 * starts the shared ControlEngine and, where the platform check allows, goes foreground with a
 * notification. Each start command decides whether Android should restart the service after it is
 * killed. Destruction undoes these steps, clears stored check-outs and flushes the session log.
 * The static flags are package-visible, so other engine classes can read the state they record.
 */
package au.com.melmeren.point.net.engine;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Field;

import au.com.melmeren.point.net.engine.geojson.SettingsUtil;

/**
 * BluedotPointService handles the lifecycle of the SDK. This
 * service is responsible for starting and stopping the SDKs core components.
 *
 * A notification is shown to the
 * user when this service runs as a foreground service.
 *
 * This service is started as sticky or not sticky depending on the background mode
 * extra of the start intent.
 */
public final class BlueDotPointService
        extends Service {


    /* Public constants */
    public static final String SERVICE_STARTED_SUCCESSFUL = "bluedot_point_service_started_successful";
    public static final String SERVICE_STOPPED = "bluedot_point_service_stopped";
    /**
     * PageEngine sends this as the action of a local broadcast, with the error attached under
     * EXTRA_ERROR.
     */
    public static final String SERVICE_ERROR = "bluedot_point_service_error";

    public static final String EXTRA_ERROR = "bluedot_error";

    /**
     * Boolean extra read by onStartCommand: true selects START_STICKY, while false or a missing
     * extra selects START_NOT_STICKY.
     */
    public static final String EXTRA_BACKGROUND_MODE = "background_mode";

    public static final String TAG = BlueDotPointService.class.getSimpleName();

    /* Immutable fields */
    private static final int FOREGROUND_NOTIFICATION_ID = 10001;

    /* Mutable fields */
    private ControlEngine controlEngine;

    /* package-local */
    static boolean isStarted;
    /**
     * Records the return mode of the most recent onStartCommand, so code elsewhere in the package
     * can tell how the service was started.
     */
    static boolean isSticky;
    /**
     * Set only after startForeground has been called, so hideForegroundNotification calls
     * stopForeground only when the service is in the foreground.
     */
    private static boolean isForeground;

    @Override
    public void onCreate() {

        super.onCreate();

        // Reset on every creation. Nothing in this class sets it to true.
        isStarted = false;

        // The receiver is registered before the engine starts and is unregistered again in
        // onDestroy.
        ServiceManager.getInstance(this).registerReceiver();

        controlEngine = ControlEngine.getInstance(getApplicationContext());
        controlEngine.startEngine();

        // Runs after the engine has started. Below the platform check, or when ServiceManager
        // supplies no notification, the service stays in the background.
        showForegroundNotification();

        Log.i(TAG, "BlueDot service created.");
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Android restarts a sticky service with a null intent. That case returns START_STICKY
        // again, so the service stays sticky across restarts.
        if (intent != null) {

            // Session and battery entries are logged only for real start requests, not for
            // restarts with a null intent.
            Logger.log("SDK_Session_Begin", this, true, true);
            Logger.log("SDK_Device_Battery_Level_Begin," + SettingsUtil.getBatteryLevel(this), this, true, true);

            if (intent.getBooleanExtra(EXTRA_BACKGROUND_MODE, false)) {
                isSticky = true;
                Log.i(TAG, "BlueDot service started as STICKY");
                return START_STICKY;
            } else {
                isSticky = false;
                Log.i(TAG, "BlueDot service started as NOT_STICKY");
                return START_NOT_STICKY;
            }
        } else {
            isSticky = true;
            Log.i(TAG, "BlueDot service started as STICKY");
            return START_STICKY;
        }
    }

    @Override
    public void onDestroy() {

        Logger.log("BDPS onDestroy() " + Logger.getCallerName(10), this, true, true);

        // The foreground state is removed before the engine stops.
        hideForegroundNotification();

        super.onDestroy();

        if (controlEngine != null){
            controlEngine.stopEngine();
        }

        isStarted = false;

        ServiceManager.getInstance(this).unRegisterReceiver();

        // Check-outs are removed so that none carry over into the next session.
        DatabaseManager.getInstance(this).deleteAllCheckOuts();

        Logger.log("SDK_Device_Battery_Level_End," + SettingsUtil.getBatteryLevel(this), this, true, true);
        Logger.log("SDK_Session_End", this, true, true);

        // Flushed last, so the battery and session-end entries above are written out.
        Logger.flush();

        Log.i(TAG, "BlueDot service destroyed.");
    }

    private void showForegroundNotification() {

        if (!isAndroidO()) {
            return;
        }

        Notification foregroundServiceNotification = ServiceManager.getInstance(this).getForegroundServiceNotification();
        if (foregroundServiceNotification != null) {

            startForeground(FOREGROUND_NOTIFICATION_ID, foregroundServiceNotification);

            isForeground = true;
        }
    }

    private void hideForegroundNotification() {

        if (!isForeground) {
            return;
        }

        stopForeground(true);

        isForeground = false;
    }

    private boolean isAndroidO() {

        // Returns false below API 25 and true above it. At exactly API 25, a positive
        // PREVIEW_SDK_INT, read by reflection, counts as the next release. A missing field or an
        // access failure counts as false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return false;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            return true;
        }

        try {
            Field previewSDKInt = Build.VERSION.class.getField("PREVIEW_SDK_INT");
            return (previewSDKInt.getInt(null) > 0);
        } catch (NoSuchFieldException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        }
    }

}
