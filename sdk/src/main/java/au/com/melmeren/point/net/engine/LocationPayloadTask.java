/*
 * Collects a device status snapshot on a background thread and sends it through the
 * DataSenderThread pipeline. buildPayload() fills a RemoteDeviceDataLogEntry, either a new one or
 * one passed in. It combines SDK preferences, battery level, the speed tracker's latest sample,
 * the passive provider's last known fix, screen state and build details, then adds device
 * credentials. The first constructor adds an external id and exception trace; the second reuses a
 * prepared entry. Both callbacks are empty, so the outcome of the send is not acted on here.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;

import au.com.melmeren.application.model.log.RemoteDeviceDataLogEntry;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.transport.model.response.Response;
import au.com.melmeren.point.net.engine.support.BatteryUtils;
import au.com.melmeren.web.api.model.authentication.credentials.DeviceCredentials;
import au.com.melmeren.web.api.model.log.DataLogRequest;

import java.util.Date;
import java.util.Locale;

/**
 * Sends the device's current status (battery, speed, last passive location, screen state and
 * identifiers), wrapped in a DataLogRequest with request type 24.
 */
final class LocationPayloadTask extends DataSenderThread {

    /**
     * Sent both in the log entry and in the credentials.
     */
    private final String platform = "Android";
    private RemoteDeviceDataLogEntry payload;
    private LocationManager locationManager;
    private String externalId;
    private String exceptionTraceLog;

    LocationPayloadTask(Context context, String externalId, String exceptionTraceLog) {
        super(context);
        this.externalId = externalId;
        this.exceptionTraceLog = exceptionTraceLog;
    }

    LocationPayloadTask(Context context, RemoteDeviceDataLogEntry payload) {
        super(context);
        this.payload = payload;
    }

    @Override
    void onSuccess(String response, Response mresponse) {

    }

    @Override
    void onError(String message) {

    }

    @Override
    BuiltPayload buildPayload() {
        // Reuses the entry from the second constructor; otherwise a fresh one is filled each time.
        if (payload == null) payload = new RemoteDeviceDataLogEntry();

        DataLogRequest dataLogRequest = new DataLogRequest();

        payload.setUserName(SdkPreferences.getInstance(context).getEmail());
        payload.setBatteryStatus(BatteryUtils.getBatteryLevel(context));
        payload.setLastUpdateTime(new Date());
        LocationSample locationSample = LocationSpeedTracker.getInstance().computeSpeed();
        if (locationSample != null)
            payload.setSpeed(String.format(Locale.US, "%.1f", locationSample.getSpeed() * 3.6));

        if (externalId != null) {
            payload.setExternalId(externalId);
        }
        if (exceptionTraceLog != null) {
            payload.setExceptionTraceLog(exceptionTraceLog);
        }

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The passive provider returns a cached fix from any provider without starting a new
        // request; it can be null.
        Location lastSavedLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        // Check if the last known location is available
        if (lastSavedLocation != null) {
            au.com.melmeren.model.geo.Location auLocation = new au.com.melmeren.model.geo.Location();
            Point point = new Point(lastSavedLocation.getLatitude(), lastSavedLocation.getLongitude());
            auLocation.setAccuracy(lastSavedLocation.getAccuracy());
            auLocation.setPoint(point);
            auLocation.setAltitude((float) lastSavedLocation.getAltitude());
            payload.setGeoLocation(auLocation);
        } else {
            // Clears any location left in a reused entry when no fix is available.
            payload.setGeoLocation(null);
        }

        payload.setTimeStamp(new Date());
        payload.setApiKey(SdkPreferences.getInstance(context).getApiKey());
        payload.setInstallationRef(ServiceManager.getInstance(context).getInstallRef());
        payload.setCarrierName("N/A");

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive() is used from API 20 on and the older isScreenOn() below it; the boolean
        // is sent as "true" or "false".
        String isScreenOn = String.valueOf((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) ? powerManager.isInteractive() : powerManager.isScreenOn());

        payload.setBackLightStatus(isScreenOn);
        payload.setPlatform(platform);
        // Joined with an underscore, so a device of manufacturer "X" and model "Y" reports "X_Y".
        payload.setDeviceType(Build.MANUFACTURER + "_" + Build.MODEL);
        payload.setOsVersion(String.valueOf(Build.VERSION.RELEASE));
        payload.setSdkVersion(PointServiceConstants.CURRENT_VERSION.toString());
        payload.setTimeStamp(new Date());
        payload.setPackageName(SdkPreferences.getInstance(context).getPackageName());

        dataLogRequest.setRemoteDeviceDataLogEntry(payload);

        // Credentials repeat the api key, package name and email from SdkPreferences alongside the
        // entry.
        DeviceCredentials deviceInfo = new DeviceCredentials();

        deviceInfo.setApiKey(SdkPreferences.getInstance(context).getApiKey());
        deviceInfo.setPackageName(SdkPreferences.getInstance(context).getPackageName());
        deviceInfo.setEmail(SdkPreferences.getInstance(context).getEmail());
        deviceInfo.setPlatform(platform);
        dataLogRequest.setCredentials(deviceInfo);

        dataLogRequest.setVersion(PointServiceConstants.CURRENT_VERSION);

        return new BuiltPayload(dataLogRequest, 24);
    }
}
