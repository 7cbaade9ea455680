/*
 * Starts the SDK: start checks location permission, launches an AuthenticationTask with this
 * engine as its listener, then checks BLE, WiFi, location providers and the foreground
 * notification, broadcasting any problems. When authentication succeeds, startEngine connects
 * LocationEngine to PointService, starts both, registers a connectivity receiver, starts the
 * configured services and resends stored check-ins and data logs. When authentication is rejected
 * or fails, the error is broadcast and the point service is stopped. Errors reach the app as local
 * SERVICE_ERROR broadcasts, and the engine also holds the EngineConfig that other engines read.
 */
package au.com.melmeren.point.net.engine;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import au.com.melmeren.application.model.action.notification.Notification;
import au.com.melmeren.application.model.config.EngineConfig;
import au.com.melmeren.application.model.device.DeviceConfiguration;
import au.com.melmeren.application.model.log.RemoteDeviceDataLogEntry;
import au.com.melmeren.point.BDAuthenticationError;
import au.com.melmeren.point.BDNetworkError;
import au.com.melmeren.point.BLENotAvailableError;
import au.com.melmeren.point.ForegroundNotificationNotSetError;
import au.com.melmeren.point.LocationPermissionNotGrantedError;
import au.com.melmeren.point.LocationServiceNotEnabledError;
import au.com.melmeren.point.beacon.BeaconListener;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is the main class for processing of authentication success/failure and initialization of
 * application data.
 * Starts/stops services( e.g. location service, beacon service) when authentication & initialization of data success/fail respectively.
 */
final class PointEngine implements AuthenticationListener {

    /**
     * Shared engine; stopEngine sets it to null, so the next getInstance creates a new engine with
     * canStart true again.
     */
    private static PointEngine instance = null;
    /**
     * Created lazily by getConfig, and replaced by setConfig.
     */
    private EngineConfig config;
    private Context context;
    private GeoRuleEngine locator;

    /**
     * One-shot guard, so startEngine runs at most once per engine instance.
     */
    private boolean canStart;
    private PointService pointService;
    private ConnectivityReceiver connectivityReceiver;

    private CopyOnWriteArrayList<PointListener> listeners;

    /**
     * Set in start from the package manager's BLE feature flag.
     */
    private boolean bleSupported = false;
    /**
     * Created only in start when the device reports BLE, so it stays null otherwise.
     */
    private CopyOnWriteArrayList<BeaconListener> beaconListeners;

    /**
     * Creates a new PointEngine
     **/
    private PointEngine(Context c) {
        context = c;
        canStart = true;
        listeners = new CopyOnWriteArrayList<PointListener>();
    }

    /**
     * The context is used only when the engine is first created.
     */
    static PointEngine getInstance(Context context) {
        if (instance == null) {
            instance = new PointEngine(context);
        }
        return instance;
    }

    void start() {

        // Set up the Crash Reporter logging
        CrashReporter.getInstance(context).installHandler(Thread.getDefaultUncaughtExceptionHandler());

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {

            // Authentication starts before the BLE, WiFi, provider and notification checks, and
            // none of those later checks stops the start-up.
            if (hasLocationPermission()) {
                AuthenticationTask task = new AuthenticationTask(context, this);
                task.start();
            }else{
                // if location permissions are not granted:
                BDError error = new LocationPermissionNotGrantedError("Permissions to use location services are not granted. Please check and request for location services permission, before authentication.");
                // Without permission, the error is broadcast, the service is stopped and the
                // method returns before authentication or any other check.
                this.broadcastError(error);
                this.stopService();
                return;
            }

            // Check BLE capability
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // Missing BLE is reported but start-up continues, and beaconListeners stays null.
                bleSupported = false;
                // if BLE device is not supported:
                BDError error = new BLENotAvailableError();
                this.broadcastError(error);
            } else {
                bleSupported = true;
                beaconListeners = new CopyOnWriteArrayList<BeaconListener>();
            }

            checkWifiState();
            checkLocationProviders(locationManager);
            checkForegroundNotification();

        } else {
            BDError error = new BDNetworkError("Unable to start location engine Error#9912", true);
            // Routed through handleError, which stops the service only if the error reports itself
            // as fatal.
            this.handleError(error);
        }
    }

    @Override
    public void onAuthenticationRejected(BDAuthenticationError bdAuthenticationError) {
        this.broadcastError(bdAuthenticationError);
        this.stopService();
    }

    @Override
    public void onAuthenticationSucceeded() {
        // Both are fetched here because startEngine uses them immediately.
        this.locator = GeoRuleEngine.getInstance(context);
        this.pointService = PointService.getInstance(context);
        this.startEngine();
    }

    /**
     * The error is always broadcast; the service is stopped only when the error is fatal.
     */
    void handleError(BDError error) {
        this.broadcastError(error);
        if (error.isFatal()) {
            this.stopService();
        }
    }

    @Override
    public void onAuthenticationError(BDAuthenticationError bdAuthenticationError) {
        this.broadcastError(bdAuthenticationError);
        this.stopService();
    }

    /**
     * Exceptions from stopping the service are printed and swallowed.
     */
    private void stopService() {
        try {
            ServiceManager.getInstance(this.context).stopPointService();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resends every stored check-in notification, one task each. The store is cleared right after
     * the tasks are started, not after they finish.
     */
    void sendPendingCheckOuts() {

        ArrayList<Notification> checkIns = DatabaseStore.getInstance(context).getCheckins();
        if (checkIns != null && checkIns.size() > 0) {
            for (Notification request : checkIns) {
                FencesCheckInTask task = new FencesCheckInTask(context, request);
                task.start();
            }

            //clear
            DatabaseStore.getInstance(context).clearCheckins();
        }
    }

    /**
     * Resends stored location data logs in the same way, clearing the store once the tasks are
     * started.
     */
    void sendPendingRecords() {
        ArrayList<RemoteDeviceDataLogEntry> records = DatabaseStore.getInstance(context).getDatalogs();
        if (records != null && records.size() > 0) {
            for (RemoteDeviceDataLogEntry request : records) {
                LocationPayloadTask t = new LocationPayloadTask(context, request);
                t.start();
            }
            DatabaseStore.getInstance(context).clearDatalogs();
        }
    }

    private void startEngine() {
        // Cleared at once, so a second successful authentication does not start everything again.
        if (this.canStart) {
            this.canStart = false;

            // connect the location engine to the point service
            LocationEngine.getInstance(context).addListener(pointService);
            LocationEngine.getInstance(context).start();

            pointService.start();

            // Static flag marking the point service as running.
            BlueDotPointService.isStarted = true;

            // create connectivity listener
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // The receiver is given this engine and listens for connectivity-change broadcasts.
            this.connectivityReceiver = new ConnectivityReceiver(this);
            this.context.registerReceiver(this.connectivityReceiver, intentFilter);

            // start any services listed in the SdkPreferences
            startServices();

            // send any stored check-ins
            sendPendingCheckOuts();

            // send any stored location payloads
            sendPendingRecords();
        }
    }

    /**
     * Each part is stopped only if it exists, because authentication may never have succeeded and
     * so startEngine may never have run.
     */
    void stopEngine() {

        if (this.connectivityReceiver != null) {
            context.unregisterReceiver(this.connectivityReceiver);
        }
        if (this.pointService != null) {
            this.pointService.destroy();
        }

        if (this.locator != null) {
            this.locator.release();
        }

        // broadcast an event to notify listeners that the point service is being stopped; sent
        // synchronously, because onDestroy unregisters the status receiver right after this
        LocalBroadcastManager.getInstance(this.context).sendBroadcastSync(new Intent(BlueDotPointService.SERVICE_STOPPED));

        // stop any services listed in the SdkPreferences
        stopServices();
        // Runs after stopServices, which still reads the preferences through the context.
        ServiceManager.serviceManagerClean();

        instance = null;
    }

    void addListener(PointListener listener) {
        listeners.add(listener);
    }

    void removeListener(PointListener listener) {
        listeners.remove(listener);
    }

    CopyOnWriteArrayList<PointListener> getListeners() {
        return listeners;
    }

    /**
     * Delivered asynchronously to local receivers, with the error attached as an extra.
     */
    private void broadcastError(BDError error) {
        Intent broadcastIntent = new Intent(BlueDotPointService.SERVICE_ERROR);
        broadcastIntent.putExtra(BlueDotPointService.EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(broadcastIntent);
    }

    /**
     * Starts each Service whose class name is listed in the SdkPreferences
     */
    private void startServices() {
        // Get all of the service names from the preferences:
        Set<String> serviceClassNames = SdkPreferences.getInstance(this.context).getServices();
        if (serviceClassNames == null) {
            return;
        }
        for (String serviceClassName : serviceClassNames) {
            try {
                // Each service is loaded by class name; a name that cannot be found is printed and
                // skipped, and the other services still start.
                Class foundClass = Class.forName(serviceClassName);
                Intent intent = new Intent(this.context, foundClass);
                this.context.startService(intent);
            } catch (ClassNotFoundException classNotFoundException) {
                classNotFoundException.printStackTrace();
            }
        }
    }

    /**
     * Stops each and every Service listed in the Persistent Set of Service Class Names
     */
    private void stopServices() {
        // Get all of the service names from the preferences:
        Set<String> serviceClassNames = SdkPreferences.getInstance(this.context).getServices();
        if (serviceClassNames == null) {
            return;
        }
        for (String serviceClassName : serviceClassNames) {
            try {
                // Uses the same class lookup as startServices, so a name that failed to start also
                // fails to stop.
                Class foundClass = Class.forName(serviceClassName);
                Intent intent = new Intent(this.context, foundClass);
                this.context.stopService(intent);
            } catch (ClassNotFoundException classNotFoundException) {
                classNotFoundException.printStackTrace();
            }
        }
    }

    boolean isBleSupported() {
        return this.bleSupported;
    }

    /**
     * Valid only after start found BLE support, because the list is created only there.
     */
    void addBeaconListener(BeaconListener listener) {
        // Depends on start having found BLE, because that is the only place the list is created.
        beaconListeners.add(listener);
    }

    CopyOnWriteArrayList<BeaconListener> getBeaconListeners() {
        return beaconListeners;
    }

    private void checkWifiState() {
        String msg = null;

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // From API 18, scan-always mode also counts, so the warning appears only when both
            // WiFi and scan-always are off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (!wifiManager.isWifiEnabled() && !wifiManager.isScanAlwaysAvailable()) {
                    msg = "Both WiFi and ScanAlwaysAvailable are disabled.";
                }
            } else if (!wifiManager.isWifiEnabled()) {
                msg = "WiFi is disabled.";
            }
        } catch (Exception ex) {
            // Any failure while reading the WiFi state produces a generic message instead.
            msg = "Unable to assess WiFi state.";
        }

        if (msg != null) {
            msg += " It is recommended to enable WiFi or ScanAlwaysAvailable to improve location accuracy.";
            // Sent as a non-fatal warning, so start-up continues.
            broadcastError(new LocationServiceNotEnabledError(msg, false));
        }
    }

    private void checkLocationProviders(LocationManager locationManager) {
        // Warns when either the network provider or GPS is off.
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            String msg = "Location services must be enabled to provide full functionality. Please enable both GPS and network location.";
            broadcastError(new LocationServiceNotEnabledError(msg, false));
        }
    }

    private void checkForegroundNotification() {
        android.app.Notification notif = ServiceManager.getInstance(this.context).getForegroundServiceNotification();
        if (notif == null) {
            broadcastError(new ForegroundNotificationNotSetError());
        }
    }

    /**
     * Below API 23 this returns true without checking; on an error from the permission check it
     * also stays true, and both fine and coarse permission must be granted.
     */
    private boolean hasLocationPermission() {
        boolean hasPermissions = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try{
                int fineLocationPermissions = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocationPermissions = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

                hasPermissions = (fineLocationPermissions == PackageManager.PERMISSION_GRANTED &&
                        coarseLocationPermissions == PackageManager.PERMISSION_GRANTED);
            }catch(NoSuchMethodError error) {
                error.printStackTrace();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        return hasPermissions;
    }

    /**
     * Built on first use as a DefaultConfig, with the URL from stored preferences applied when one
     * is present.
     */
    EngineConfig getConfig() {
        if (config == null) {
            config = new DefaultConfig();
            if(context != null) {
                SdkPreferences prefs = new SdkPreferences(context);
                if(prefs.getUrl() != null){
                    config.setUrl(prefs.getUrl());
                }
            }
        }
        return config;
    }

    void updateSettings(DeviceConfiguration settings) {
        EngineConfig config = getConfig();
        // Only non-empty or positive values overwrite the config, so a 0 from the server keeps the
        // current setting; the logging and recording flags are always copied.
        if (settings.getEndpointUrl() != null && settings.getEndpointUrl().length() > 0) config.setUrl(settings.getEndpointUrl());
        config.setLoggingEnabled(settings.isApplicationLoggingEnabled());
        config.setPointRecordingEnabled(settings.isFilteringEnabled());
        if (settings.getTriggeringOnGpsAccuracyThreshold() > 0) config.setAccuracyThreshold(settings.getTriggeringOnGpsAccuracyThreshold());
        if (settings.getTrackingOnGpsAccuracyThreshold() > 0) config.setHighAccuracyThreshold(settings.getTrackingOnGpsAccuracyThreshold());
        if (settings.getCheckoutTimeAccuracy() > 0) config.setCheckoutDuration(settings.getCheckoutTimeAccuracy());
        if (settings.getCheckoutDistanceAccuracy() > 0) config.setCheckoutDistance(settings.getCheckoutDistanceAccuracy());
        if (settings.getBeaconActivationCoefficient() > 0) config.setAccuracyFactor(settings.getBeaconActivationCoefficient());
        if (settings.getBeaconActivationDistance() > 0) config.setMinDistance(settings.getBeaconActivationDistance());
        if (settings.getBeaconReevaluationDistance() > 0) config.setNotifyDistance(settings.getBeaconReevaluationDistance());
    }

    /**
     * Replaces the config, and saves its location to preferences only when a URL is already stored
     * there.
     */
    void setConfig(EngineConfig config) {
        this.config = config;

        if(context != null) {
            SdkPreferences prefs = new SdkPreferences(context);
            if(prefs.getUrl() != null){
                prefs.saveLocation(config.getLocation());
            }
        }
    }
}
