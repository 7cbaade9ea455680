/*
 * Acts as the app-facing entry point: one instance keeps a static application context and a static
 * Intent for BlueDotPointService, saves credentials through SdkPreferences and starts or stops
 * that service. Status comes back as local broadcasts caught by ServiceStatusReceiver, which parks
 * the latest one in receivedIntent. handleIntent passes it to every status listener, or a listener
 * added later receives it once, and then it is cleared. Notification icon, click activity and
 * foreground notification are held here for other engine classes to read.
 */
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
import au.com.melmeren.point.net.engine.support.ServiceDeclarationChecker;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is the SDK API that apps use to start and stop the Point service.
 */
public final class ServiceManager {
	
	/***
	 * Log tag
	 */
	private static final String TAG = ServiceManager.class.getSimpleName();
	
	/***
	 * Logging On/Off
	 */
	public static boolean DEBUG_MODE = true;
	
	private static ServiceManager instance = null;
	/**
	 * CopyOnWriteArrayList lets handleIntent iterate while listeners are added or removed without
	 * a ConcurrentModificationException; it is package-private so ServiceStatusReceiver can lock
	 * and read it.
	 */
	final CopyOnWriteArrayList<ServiceStatusListener> serviceStatusListeners = new CopyOnWriteArrayList<ServiceStatusListener>();
	private final CopyOnWriteArrayList<ApplicationNotificationListener> applicationNotificationListeners = new CopyOnWriteArrayList<ApplicationNotificationListener>();
	/**
	 * Content shorter than this many characters goes into the one-line text; longer content uses
	 * the expandable big-text style.
	 */
	private static final int MAX_CHARS_FOR_ONE_LINE_NOTIFICATION = 50;
	
	/**
	 * Static and set only while null, so the first application context stored is kept for the life
	 * of the process.
	 */
	private static Context _context;
	private static Intent service;
	/**
	 * -1 means no icon was set; ActionNotificationThread then substitutes a system drawable.
	 */
	int notificationResourceID = -1;
	private Class notificationActivity;
	
	private ArrayList<ZoneInfo> zoneInfos = new ArrayList<ZoneInfo>();
	
	/**
	 * Holds the latest status broadcast until a listener has received it; null means nothing is
	 * pending.
	 */
	Intent receivedIntent;
	
	
	private BroadcastReceiver serviceStatusReceiver = new ServiceStatusReceiver(this);
	private Notification foregroundServiceNotification;
	private boolean isNotificationForAllAPI;
	
	private ServiceManager(Context context) {
		
		//if Services are not declared into the AndroidManifest, the service intent stays null
		boolean servicesDeclared = ServiceDeclarationChecker.checkServicesDeclared(context);
		
		if(servicesDeclared){
			if(_context == null)
				_context = context.getApplicationContext();
			
			service = new Intent(_context, BlueDotPointService.class);
		}

	}

	/**
	 * The listener is added first, so a status already pending reaches it before the new request.
	 * Credentials are saved with the custom url cleared, and the service starts with the
	 * background-mode extra false.
	 */
	public void sendAuthenticationRequest(String packageName, String apiKey, String email, ServiceStatusListener serviceEventServicesListener) {
		addBlueDotPointServiceStatusListener(serviceEventServicesListener);
		SdkPreferences preferences = SdkPreferences.getInstance(_context);
		preferences.saveAuthentication(packageName, apiKey, email);
		preferences.saveUrl(null);
		// The Intent is shared, so each overload writes this extra and the value set here is the
		// one the service gets on this start.
		service.putExtra(BlueDotPointService.EXTRA_BACKGROUND_MODE, false);
		_context.startService(service);
	}
	
	public void sendAuthenticationRequest(String packageName, String apiKey, String email, ServiceStatusListener serviceEventServicesListener, String url) {
		addBlueDotPointServiceStatusListener(serviceEventServicesListener);
		SdkPreferences preferences = SdkPreferences.getInstance(_context);
		preferences.saveAuthentication(packageName, apiKey, email);
		preferences.saveUrl(url);
		service.putExtra(BlueDotPointService.EXTRA_BACKGROUND_MODE, false);
		_context.startService(service);
	}
	
	/**
	 * Passing a null url clears any stored custom server address, as in the overloads without a
	 * url.
	 */
	public void sendAuthenticationRequest(String packageName, String apiKey, String email, ServiceStatusListener serviceEventServicesListener, boolean isBackgroundMode, String url) {
		addBlueDotPointServiceStatusListener(serviceEventServicesListener);
		SdkPreferences preferences = SdkPreferences.getInstance(_context);
		preferences.saveAuthentication(packageName, apiKey, email);
		preferences.saveUrl(url);
		service.putExtra(BlueDotPointService.EXTRA_BACKGROUND_MODE, isBackgroundMode);
		_context.startService(service);
	}

	public void sendAuthenticationRequest(String packageName, String apiKey, String email, ServiceStatusListener serviceEventServicesListener, boolean isBackgroundMode) {
		addBlueDotPointServiceStatusListener(serviceEventServicesListener);
		SdkPreferences preferences = SdkPreferences.getInstance(_context);
		preferences.saveAuthentication(packageName, apiKey, email);
		preferences.saveUrl(null);
		service.putExtra(BlueDotPointService.EXTRA_BACKGROUND_MODE, isBackgroundMode);
		_context.startService(service);
	}

	/**
	 * The context matters only on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static ServiceManager getInstance(Context context) {
		if(instance == null){
			instance = new ServiceManager(context);
		}
		return instance;
	}
	
	protected CopyOnWriteArrayList<ApplicationNotificationListener> getApplicationNotificationListeners(){
		return applicationNotificationListeners;
	} 
	
	protected CopyOnWriteArrayList<ServiceStatusListener> getServiceStatusListeners(){
		return serviceStatusListeners;
	} 


	/**
	 * A null or already-present listener is ignored. A pending status is handed to the new
	 * listener before it joins the list, and that call clears it, so only the new listener
	 * receives it.
	 */
	public void addBlueDotPointServiceStatusListener(ServiceStatusListener listener) {
		if (listener != null && !serviceStatusListeners.contains(listener)) {
			handleIntent(listener);
			serviceStatusListeners.add(listener);
		}

	}

	public void removeBlueDotPointServiceStatusListener(ServiceStatusListener listener) {
		serviceStatusListeners.remove(listener);
	}
	
	public void setNotificationIDResourceID(int value) {
		notificationResourceID = value;
	}
	

	public void subscribeForApplicationNotification(ApplicationNotificationListener listener) {
		if (listener != null && !applicationNotificationListeners.contains(listener)) {
			applicationNotificationListeners.add(listener);
		}
	}

	public void unsubscribeForApplicationNotification(ApplicationNotificationListener listener) {
		if (listener != null) {
			applicationNotificationListeners.remove(listener);
		}
	}

	/**
	 * Returns the held list itself, not a copy; setZoneInfos and serviceManagerClean replace the
	 * reference, so a list fetched earlier stops reflecting later updates.
	 */
	public ArrayList<ZoneInfo> getZonesAndFences(){
		return zoneInfos;
	}
	
	/**
	 * The class becomes the explicit target of the PendingIntent on action notifications; null
	 * leaves them with no click target.
	 */
	public void setCustomMessageAction(Class activityClass){
		notificationActivity = activityClass;
	}

	protected void setZoneInfos(ArrayList<ZoneInfo> zoneInfos) {
		this.zoneInfos = zoneInfos;
	}

	public void stopPointService() {
		
		// reassign the intent if serviceManager is cleared
		if(service == null){
			// Rebuilding the Intent when it is null gives stopService a component to stop.
			service = new Intent(_context.getApplicationContext(), BlueDotPointService.class);
		}
		_context.stopService(service);
	}

	public boolean isBlueDotPointServiceRunning(){
		return BlueDotPointService.isStarted;
	}

	public boolean isBlueDotPointServiceConfiguredToRestart(){
		return BlueDotPointService.isSticky;
	}
	
	Class getNotificationActivity(){
		return notificationActivity;
	}
	
	int getNotificationResourceID(){
		return notificationResourceID;
	}
	
	//adds a service to the list of services to inform on entry/exit events
	public void registerService(Class mClass){
		// SdkPreferences keeps the name only for a Service subclass; its boolean result is
		// discarded here.
		SdkPreferences.getInstance(_context).registerService(mClass);
	}
	
	/**
	 * Has no effect unless the service is running and at least one zone is known. The flag is
	 * written through GeoRuleEngine, while isZoneDisabledByApplication reads it from DatabaseStore.
	 */
	public void setZoneDisableByApplication(String zoneId, boolean ignoreZone){
		
		if (isBlueDotPointServiceRunning() && zoneInfos.size() > 0) {
			GeoRuleEngine.getInstance(_context).setZoneDisabled(zoneId, ignoreZone);
		}
		
	}
	
	public boolean isZoneDisabledByApplication(String zoneId) {
		return DatabaseStore.getInstance(_context).isZoneDisabled(zoneId);
	}
	
	/**
	 * Dispatches by action: SERVICE_STARTED_SUCCESSFUL, SERVICE_ERROR with the BDError read from
	 * EXTRA_ERROR, or SERVICE_STOPPED. An error broadcast with two listeners gives both the same
	 * BDError object. Any other action reaches no listener, yet the intent is still cleared.
	 */
	final void handleIntent() {

		if(receivedIntent != null){

			String action = receivedIntent.getAction();

			if(BlueDotPointService.SERVICE_STARTED_SUCCESSFUL.equals(action)){
				for (ServiceStatusListener listener : serviceStatusListeners) {					
					listener.onBlueDotPointServiceStartedSuccess();
				}
			}
			else if(BlueDotPointService.SERVICE_ERROR.equals(action)) {
				BDError error = receivedIntent.getParcelableExtra(BlueDotPointService.EXTRA_ERROR);
				for (ServiceStatusListener listener : serviceStatusListeners) {	
					listener.onBlueDotPointServiceError(error);
				}					
			}
			else if(BlueDotPointService.SERVICE_STOPPED.equals(action)){
				for (ServiceStatusListener listener : serviceStatusListeners) {	
					listener.onBlueDotPointServiceStop();
				}				
			}

			//remove the intent from status service
			receivedIntent = null;
		}
	}
	
	/**
	 * The filter lists exactly the three actions the handleIntent methods dispatch, and
	 * LocalBroadcastManager keeps delivery inside this process.
	 */
	void registerReceiver() {
		
		IntentFilter intentFilter = new IntentFilter();				
		intentFilter.addAction(BlueDotPointService.SERVICE_STOPPED);
		intentFilter.addAction(BlueDotPointService.SERVICE_STARTED_SUCCESSFUL);
		intentFilter.addAction(BlueDotPointService.SERVICE_ERROR);
		LocalBroadcastManager.getInstance(_context).registerReceiver(serviceStatusReceiver, intentFilter);		
	}

	void unRegisterReceiver() {		
		LocalBroadcastManager.getInstance(_context).unregisterReceiver(serviceStatusReceiver);		
	}

	/**
	 * Same dispatch as handleIntent but to a single listener, used when one joins while a status
	 * is waiting.
	 */
	private void handleIntent(ServiceStatusListener listener) {

		if(receivedIntent!=null){

			String action = receivedIntent.getAction();

			if(BlueDotPointService.SERVICE_STARTED_SUCCESSFUL.equals(action)){
				listener.onBlueDotPointServiceStartedSuccess();
			}
			else if(BlueDotPointService.SERVICE_ERROR.equals(action)) {
				BDError error = receivedIntent.getParcelableExtra(BlueDotPointService.EXTRA_ERROR);
				listener.onBlueDotPointServiceError(error);					
			}
			else if(BlueDotPointService.SERVICE_STOPPED.equals(action)){
				listener.onBlueDotPointServiceStop();				
			}
			
			//remove the intent from status service
			receivedIntent = null;
		}		
	}

	/**
	 * Resets only zone data and the pending status; listeners, notification settings and the
	 * static service Intent are kept.
	 */
	static void serviceManagerClean() {
		if (instance != null){
			instance.setZoneInfos(new ArrayList<ZoneInfo>());
			instance.receivedIntent = null;
		}
	}
	
	/**
	 * Creates an id on first use and saves it with DatabaseStore; later calls return the stored
	 * id, so the value stays the same as long as that store keeps it.
	 */
	public String getInstallRef() {
		DatabaseStore dbStore = DatabaseStore.getInstance(_context);
		String id = dbStore.getDeviceId();
		if (id != null) {
			return id;
		} else {
			IdGenerator uuid = new IdGenerator();
			String uuidStr = uuid.getID();
			dbStore.saveDeviceId(uuidStr);
			return uuidStr;
		}
	}

	public void notifyPushUpdate(Map<String, String> data) {
		// Push data is dropped while the service is not running.
		if (isBlueDotPointServiceRunning())
			LocationEngine.getInstance(_context).onGeofenceUpdate(data);
	}

	public String getSdkVersion() {
		return PointServiceConstants.CURRENT_VERSION.toString();
	}

	/**
	 * An icon of -1 falls back to a system drawable. Content of 49 characters is set as one-line
	 * text, while 50 or more goes into a big-text style. The notification and flag are only stored
	 * here and read back through the package getters.
	 */
	public void setForegroundServiceNotification(int smallIcon, String title, String content, PendingIntent pIntent, boolean isForAllAPI){
		// fall back to a system icon when no icon is given
		int icon = smallIcon != -1 ? smallIcon : android.R.drawable.ic_notification_overlay;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(_context);
		builder.setContentTitle(title);
		builder.setSmallIcon(icon) ;

		if (content.length() < MAX_CHARS_FOR_ONE_LINE_NOTIFICATION) {
			builder.setContentText(content);
		} else {
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
		}

		if(pIntent != null) {
			builder.setContentIntent(pIntent);
		}
		foregroundServiceNotification = builder.build();
		isNotificationForAllAPI = isForAllAPI;
	}


	/**
	 * Stores the caller's notification as is, bypassing the icon and length handling of the other
	 * overload.
	 */
	public void setForegroundServiceNotification(Notification notification, boolean isForAllAPI){
		foregroundServiceNotification = notification;
		isNotificationForAllAPI = isForAllAPI;
	}

	Notification getForegroundServiceNotification(){
		return foregroundServiceNotification;
	}

	boolean isNotificationForAllAPI(){
		return isNotificationForAllAPI;
	}

}
