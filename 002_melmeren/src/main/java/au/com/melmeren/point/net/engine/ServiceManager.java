package au.com.melmeren.point.net.engine;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.ServiceStatusListener;
import au.com.melmeren.point.net.engine.util.PlayServicesUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is main entry point for BluedotSDK. The functions in this class allows to make changes
 * to BluedotPointService, to perform Registration/Authentication and to subscribe for notifications
 */
public final class ServiceManager {


    /**
     * ServiceManager is a process-wide singleton. Its context and service intent are static, so
     * every instance method shares them.
     */
    private final static String TAG = ServiceManager.class.getSimpleName();
    private static ServiceManager instance;
    private static Intent service;
    private static Context _context;
    final CopyOnWriteArrayList<ServiceStatusListener> serviceStatusListeners  = new CopyOnWriteArrayList<ServiceStatusListener>();
    private final CopyOnWriteArrayList<ApplicationNotificationListener> applicationNotificationListeners = new CopyOnWriteArrayList<ApplicationNotificationListener>();
    public static boolean DEBUG_MODE =true;
    int notificationResourceID =-1;
    private Class notificationActivity;
    private Notification foregroundServiceNotification;

    private static final int MAX_CHARS_FOR_ONE_LINE_NOTIFICATION = 50;

    private ArrayList<ZoneInfo> zoneInfos = new ArrayList<ZoneInfo>();
    Intent receivedIntent;


    private BroadcastReceiver serviceStatusReceiver = new ServiceStatusReceiver(this);


    /**
     * Constructor
     *
     * @param context context
     */
    private ServiceManager(Context context) {
        // The context and service intent are only set when PlayServicesUtil reports availability.
        // Otherwise both stay null, and the other methods depend on them.
        boolean isPlayServiceAvailable = PlayServicesUtil.isPlayServicesAvailable(context);
        if (isPlayServiceAvailable) {
            // Only the first application context is kept. Using the application context rather
            // than the given one means the singleton never holds an Activity.
            if (_context == null) {
                this._context = context.getApplicationContext();
            }
            // This single intent is reused by every sendAuthenticationRequest overload and by
            // stopPointService.
            this.service = new Intent(ServiceManager._context, BlueDotPointService.class);

        }
    }

    /**
     * Stores the authentication details and starts the BlueDotPointService.
     *
     * @param apiKey          : The APIKey
     * @param apiSecret       : The API_SECRET
     * @param refId           : Reference Id
     * @param listener        : The ServiceStatusListener
     * @param isBackGroundMode : if true activates background Mode of detecting zones and fences
     * @param deviceToken     : the device token
     */
    public void sendAuthenticationRequest(final String apiKey, final String apiSecret, final String refId, final ServiceStatusListener listener, final boolean isBackGroundMode, final String deviceToken) {

        // A null listener is ignored. A pending status intent is handed to this listener before
        // the service starts.
        addBlueDotPointServiceStatusListener(listener);
        BluedotServiceEngine bluedotServiceEngine =  BluedotServiceEngine
                .getInstance(_context);
        bluedotServiceEngine.setCredentials(apiKey, apiSecret, refId);
        bluedotServiceEngine.setDeviceToken(deviceToken);
        // The intent object is shared, so this extra must be set on every call to overwrite the
        // value from an earlier call.
        service.putExtra(BlueDotPointService.EXTRA_BACKGROUND_MODE, isBackGroundMode);
        this._context.startService(service);

    }

    /**
     * Stores the authentication details and starts the BlueDotPointService.
     *
     * @param apiKey          : The APIKey
     * @param apiSecret       : The API_SECRET
     * @param refId           : Reference id
     * @param listener        : ServiceStatusListener : Callbacks
     * @param isBackGroundMode :  If true activates background Mode of detecting zones and fences
     */
    public void sendAuthenticationRequest(final String apiKey, final String apiSecret, final String refId, final ServiceStatusListener listener, final boolean isBackGroundMode) {

        addBlueDotPointServiceStatusListener(listener);
        BluedotServiceEngine bluedotServiceEngine =  BluedotServiceEngine
                .getInstance(_context);
        bluedotServiceEngine.setCredentials(apiKey, apiSecret, refId);
        // Passing null clears any device token stored by an earlier call that supplied one.
        bluedotServiceEngine.setDeviceToken(null);
        service.putExtra(BlueDotPointService.EXTRA_BACKGROUND_MODE, isBackGroundMode);
        this._context.startService(service);


    }

    /**
     * @param apiKey    : the APIKey
     * @param apiSecret : The API_SECRET
     * @param refId     : Reference id
     * @param listener  : the ServiceStatusListener,
     * @param token     : the device token
     */
    public void sendAuthenticationRequest(final String apiKey, final String apiSecret, final String refId, final ServiceStatusListener listener, final String token) {

        addBlueDotPointServiceStatusListener(listener);
        BluedotServiceEngine bluedotServiceEngine =  BluedotServiceEngine
                .getInstance(_context);
        bluedotServiceEngine.setCredentials(apiKey, apiSecret, refId);
        bluedotServiceEngine.setDeviceToken(token);
        // This overload always starts the service with background mode off.
        service.putExtra(BlueDotPointService.EXTRA_BACKGROUND_MODE, false);
        this._context.startService(service);

    }

    /**
     * @param apiKey    : the APIKey
     * @param apiSecret : The API_SECRET
     * @param refId     : Reference id
     * @param listener  : the ServiceStatusListener,
     */
    public void sendAuthenticationRequest(final String apiKey, final String apiSecret, final String refId, final ServiceStatusListener listener) {

        addBlueDotPointServiceStatusListener(listener);
        BluedotServiceEngine bluedotServiceEngine =  BluedotServiceEngine
                .getInstance(_context);
        bluedotServiceEngine.setCredentials(apiKey, apiSecret, refId);
        bluedotServiceEngine.setDeviceToken(null);

        // Same as the token overload, but with no device token and background mode off.
        service.putExtra(BlueDotPointService.EXTRA_BACKGROUND_MODE, false);
        this._context.startService(service);
    }

    /**
     * Returns the singleton instance, creating it on first use.
     */

    public static ServiceManager getInstance(final Context context) {
        // This is not synchronized. The context is only used on the first call; later calls return
        // the existing instance whatever context they pass.
        if (instance == null) {
            instance = new ServiceManager(context);
        }
        return instance;
    }


    /**
     * This returns the live list, not a copy. CopyOnWriteArrayList lets callers iterate it while
     * listeners are added or removed.
     */
    protected CopyOnWriteArrayList<ApplicationNotificationListener> getApplicationNotificationListeners() {
        return applicationNotificationListeners;
    }

    protected CopyOnWriteArrayList<ServiceStatusListener> getServiceStatusListeners() {
        return serviceStatusListeners;
    }


    /**
     * Method to add a listener for the {@link BlueDotPointService} status.
     * @param serviceStatusListener {@link ServiceStatusListener} will give you callbacks of different events.
     */
    public void addBlueDotPointServiceStatusListener(final ServiceStatusListener serviceStatusListener) {
        if (serviceStatusListener == null) {
            return;
        }
        /*
        IF: a status intent is pending, deliver it to the new listener first.
         */
        if (!serviceStatusListeners.contains(serviceStatusListener)) {
            // handleIntent clears receivedIntent, so only this listener sees the pending status.
            // Listeners added later will not.
            handleIntent(serviceStatusListener);
            serviceStatusListeners.add(serviceStatusListener);
        }

    }

    /**
     * Method to remove the BlueDotPointServiceStatusListener
     * @param serviceStatusListener
     */
    public void removeBlueDotPointServiceStatusListener(final ServiceStatusListener serviceStatusListener) {
            // A null or unknown listener leaves the list unchanged.
            serviceStatusListeners.remove(serviceStatusListener);
    }

    /**
     * Method to set resource id of icon to be shown in the notifications
     * @param resourceID resource ID of icon to of shown in notification.
     */
    public void setNotificationIDResourceID(final int resourceID) {
        // -1 means "not set". NotificationActionTask then falls back to its default icon.
        this.notificationResourceID = resourceID;

    }


    /**
     * @param listener Callbacks for the implementation of ApplicationNotificationListener
     */
    public void subscribeForApplicationNotification(final ApplicationNotificationListener listener) {
        if (listener == null) {
            return;
        }
        if (!applicationNotificationListeners.contains(listener)) {
            applicationNotificationListeners.add(listener);
        }

    }

    /**
     * @param listener The Listener Which you want to unsubscribe
     */
    public void unsubscribeForApplicationNotification(final ApplicationNotificationListener listener) {
        if (listener == null) {
            return;
        }
        applicationNotificationListeners.remove(listener);
    }


    /**
     * @return the stored Zones
     */
    public ArrayList<ZoneInfo> getZonesAndFences() {
        // This returns the stored list itself. serviceManagerClean swaps in a new empty list
        // rather than clearing this one, so a reference obtained earlier keeps its old zones.
        return zoneInfos;
    }


    /**
     * Set this class object, when App Notification is Triggered, it will open this activity
     *
     * @param notificationActivity Activity Class Object
     */
    public void setCustomMessageAction(final Class notificationActivity) {
        this.notificationActivity = notificationActivity;
    }


    /**
     * Stores the zone and fences info
     *
     * @param zoneInfos holds fences Array List
     */
    protected void setZoneInfos(final ArrayList<ZoneInfo> zoneInfos) {
        // The given list is stored by reference, not copied.
        this.zoneInfos = zoneInfos;

    }

    /**
     * Method to stop/terminate the BlueDotPointService
     */
    public void stopPointService() {
        // service is null when the constructor did not build it, so it is created here before
        // stopping.
        if(service==null){
            service = new Intent(_context.getApplicationContext(), BlueDotPointService.class);
        }
            this._context.stopService(service);
    }

    /**
     * Method to check if the BlueDotPointService is running.
     * @return returns true if the BlueDotPointService is running, else false.
     */
    public boolean isBlueDotPointServiceRunning(){
        // This reads a static flag kept by BlueDotPointService; it does not query the system.
        return BlueDotPointService.isStarted;

    }
    /**
     * Method to check if the BlueDotPointService is configured to restart.
     * @return returns true if the BlueDotPointService is configured to restart, else false.
     */
    public boolean isBlueDotPointServiceConfiguredToRestart(){
        return BlueDotPointService.isSticky;
    }
    /**
     * @return Activity Type Class Object
     */
    Class getNotificationActivity() {
        return notificationActivity;
    }

    /**
     * @return notification Resource ID of the icon in the notification
     */
    int getNotificationResourceID() {
        return notificationResourceID;
    }

    /**
     * This method can be used to register static extended service.
     *
     * @param customService the custom Service Class Object to be registered
     */
    public void registerService(final Class customService) {

        BluedotServiceEngine bluedotServiceEngine =  BluedotServiceEngine
                .getInstance(_context);

        bluedotServiceEngine.registerService(customService);

    }

    /**
     * This method disables zones and fences from being triggered by engine.
     *
     * @param zoneID : ID of ZONE, which you want to disable
     * @param state  : true if need to disable and false if need to enable
     */
    public void setZoneDisableByApplication(String zoneID, boolean state) {
        // The call is silently ignored unless the service is running and at least one zone is
        // stored.
        if (this.isBlueDotPointServiceRunning() && zoneInfos.size() > 0) {
            GeoRuleEngine.getInstance(_context).setZoneDisabled(zoneID, state);
        }

    }

    /**
     * This method returns whether the zone is disabled or not
     *
     * @param zoneId : zone id
     * @return true if zone is disabled else false
     */
    public boolean isZoneDisabledByApplication(String zoneId) {
        // This reads from the database, so it answers whether or not the service is running.
        return DatabaseManager.getInstance(_context).isZoneDisabled(zoneId);

    }

    /**
     * Delivers the last received status to every listener exactly once, then clears it. An
     * unrecognised action triggers no callback but is still cleared.
     */
    final void handleIntent() {
        if (this.receivedIntent == null) {
            return;
        }
        String action = receivedIntent.getAction();
        if (BlueDotPointService.SERVICE_STARTED_SUCCESSFUL.equals(action)) {
            for (ServiceStatusListener listener : serviceStatusListeners) {
                listener.onBlueDotPointServiceStartedSuccess();
            }
        } else if (BlueDotPointService.SERVICE_ERROR.equals(action)) {
            // getParcelableExtra returns null when the intent has no "bluedot_error" extra, so
            // listeners may receive a null error.
            BDError error = receivedIntent.getParcelableExtra(BlueDotPointService.EXTRA_ERROR);
            for (ServiceStatusListener listener : serviceStatusListeners) {
                listener.onBlueDotPointServiceError(error);
            }
        } else if (BlueDotPointService.SERVICE_STOPPED.equals(action)) {
            for (ServiceStatusListener listener : serviceStatusListeners) {
                listener.onBlueDotPointServiceStop();
            }
        }
        receivedIntent = null;
    }

    /**
     * Let the service manager receive intents from PointService and broadcast to application.
     */
    void registerReceiver() {
        // These three actions must match the ones handleIntent dispatches on. A new action needs
        // adding in both places.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BlueDotPointService.SERVICE_STOPPED);
        intentFilter.addAction(BlueDotPointService.SERVICE_STARTED_SUCCESSFUL);
        intentFilter.addAction(BlueDotPointService.SERVICE_ERROR);
        // LocalBroadcastManager only delivers broadcasts sent within this process.
        LocalBroadcastManager.getInstance(_context).registerReceiver(serviceStatusReceiver, intentFilter);
    }


    void unRegisterReceiver() {
        // The same receiver instance must be passed here as was registered.
        LocalBroadcastManager.getInstance(_context).unregisterReceiver(serviceStatusReceiver);
    }

    /**
     * This is the single-listener variant used when a listener is added. It also consumes the
     * pending intent.
     */
    private void handleIntent(ServiceStatusListener listener) {
        if (receivedIntent == null) {
            return;
        }
        String action = receivedIntent.getAction();
        if (BlueDotPointService.SERVICE_STARTED_SUCCESSFUL.equals(action)) {
            listener.onBlueDotPointServiceStartedSuccess();
        } else if (BlueDotPointService.SERVICE_ERROR.equals(action)) {
            BDError error = receivedIntent.getParcelableExtra(BlueDotPointService.EXTRA_ERROR);
            listener.onBlueDotPointServiceError(error);
        } else if (BlueDotPointService.SERVICE_STOPPED.equals(action)) {

            listener.onBlueDotPointServiceStop();
        }
        receivedIntent = null;
    }

    /**
     * This resets zones and any pending status only. Listeners and notification settings survive.
     */
    static void serviceManagerClean() {
        if (instance != null) {
            instance.setZoneInfos(new ArrayList<ZoneInfo>());
            instance.receivedIntent = null;
        }

    }

    /**
     * Method to get the BlueDot ID/ referenceId if stored in the app;
     * @return BlueDot ID/ referenceId.
     */
    public String getInstallRef(){
        DatabaseManager dm = DatabaseManager.getInstance(_context);
        String blueDotId = dm.getBluedotId();
        String referenceId;
        // The first call generates and saves an ID. Later calls return the saved one, so the value
        // stays stable while the database keeps it.
        if (blueDotId != null){
            referenceId = blueDotId;
        }else{
            referenceId = new IdGenerator().getID();
            dm.saveBluedotId(referenceId);
        }
        return  referenceId;
    }

    /**
     *  Notify service that there is an update from server via push message.
     * This method should be used to notify blue dot service about push messages received from server.
     * @param data - Map of String type containing push messages.
     */
    public void notifyPushUpdate(Map<String, String> data){
        // Push data that arrives while the service is not running is dropped, not queued.
        if(isBlueDotPointServiceRunning()){
            PageEngine.getInstance(_context).handleSyncMessage(data);
        }
    }
    /**
     *  To fetch current SDK Version
     *  @return the SDK Version
     */
    public String getSdkVersion() {
       return PointServiceConstants.CURRENT_VERSION.toString();
    }

    /**
     * Sets the foreground service notification.
     * @param iconResourceId to be used in the notification
     * @param title text to be shown in the notification
     * @param message text to be shown in the notification
     * @param pendingIntent  for opening activity from notification
     */
    public void setForegroundServiceNotification(int iconResourceId, String title, String message, PendingIntent pendingIntent) {

        // -1 is the same "not set" value used for notificationResourceID.
        if (iconResourceId == -1){
            // default system icon
            iconResourceId = android.R.drawable.ic_notification_overlay;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context);
        builder.setContentTitle(title);
        builder.setSmallIcon(iconResourceId);

        // message must not be null. Under 50 characters it is shown as one line. At 50 or more,
        // BigTextStyle is used so the expanded notification shows all of it; for example, 49
        // characters gives one line and 50 gives big text.
        if (message.length() < MAX_CHARS_FOR_ONE_LINE_NOTIFICATION){
            builder.setContentText(message);
        }else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        if (pendingIntent != null){
            builder.setContentIntent(pendingIntent);
        }

        // The notification is only stored here. The service picks it up through
        // getForegroundServiceNotification, so later changes require calling this again.
        this.foregroundServiceNotification = builder.build();
    }

    /**
     * Set custom foreground service notification, this allows to set custom notification to the foreground service.
     * @param foregroundServiceNotification applications custom notification.
     */
    public void setForegroundServiceNotification(Notification foregroundServiceNotification){
        // This replaces any notification built by the other overload.
        this.foregroundServiceNotification = foregroundServiceNotification;
    }

     Notification getForegroundServiceNotification(){
        return foregroundServiceNotification;
    }




}
