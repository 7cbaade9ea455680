/*
 * Builds a rules request from stored credentials, device state and an optional tracked point, and
 * turns the reply into a RuleDownloadListener callback. buildPayload supplies the request for the
 * DataSenderThread base, while the onSuccess and onError overrides translate the outcome. A reply
 * counts as a success only when it is a RuleResponse whose version appears in a fixed accepted
 * list.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import au.com.melmeren.util.Version;
import au.com.melmeren.transport.model.response.Response;
import au.com.melmeren.point.net.engine.filter.TrackedLocation;
import au.com.melmeren.point.net.engine.support.BatteryUtils;
import au.com.melmeren.web.api.model.authentication.credentials.DeviceCredentials;
import au.com.melmeren.web.api.model.error.ErrorResponse;
import au.com.melmeren.web.api.model.rules.ClientData;
import au.com.melmeren.web.api.model.rules.RulesRequest;
import au.com.melmeren.web.api.model.rules.RuleResponse;

import java.util.ArrayList;

/**
 * Requests the rule set for an optional point, radius and fence limit, and reports the result to the
 * callback.
 */
final class RuleDownloadTask extends DataSenderThread {

    private static final String TAG = RuleDownloadTask.class.getSimpleName();

    private final Context context;
    private final TrackedLocation point;
    private final int radius;
    private final int maxNumberOfFencesToReturn;
    private final RuleDownloadListener callback;
    private final String platform = "Android";

    /**
     * A value of -1 for radius or the fence limit leaves that field out of the request, and point
     * may be null. The download reason is logged when the task is built, not when it runs.
     */
    public RuleDownloadTask(final Context context, final RuleDownloadListener callback,  final TrackedLocation point, final int radius,
                             final int maxNumberOfFencesToReturn, DownloadReason type) {
        super(context);
        this.context = context;
        this.point = point;
        this.callback = callback;
        this.radius = radius;
        this.maxNumberOfFencesToReturn = maxNumberOfFencesToReturn;
        SessionLogger.logData("SDK_RuleDownload_Triggered," + type.toString(), this.context, false, true);
    }

    @Override
    void onSuccess(String url, Response response) {
        // Only the six listed versions are accepted; a RuleResponse with any other version goes to
        // the failure callback instead of being delivered.
        if(response instanceof RuleResponse) {
            Version version = response.getVersion();
            ArrayList<Version> versions = new ArrayList<Version>();
            versions.add(new Version(1, 9, 4));
            versions.add(new Version(1, 9, 3));
            versions.add(new Version(1, 9, 2));
            versions.add(new Version(1, 9, 1));
            versions.add(new Version(1, 9, 0));
            versions.add(new Version(1, 8, 0));
            if(!versions.contains(version)) {
                this.callback.onRuleDownloadFailure("SDK version mismatch. Please contact Bluedot Support if error persists");
            } else {
                this.callback.onRuleDownloadSuccess((RuleResponse)response);
                Log.i(BlueDotPointService.TAG, "Rules downloaded");
            }
        } else if(response instanceof ErrorResponse) {
            this.callback.onRuleDownloadFailure(((ErrorResponse) response).getDescription());
        }
    }

    @Override
    void onError(String message) {
        this.callback.onRuleDownloadFailure(message);
    }

    @Override
    BuiltPayload buildPayload() {
        RulesRequest ruleRequest = new RulesRequest();
        DeviceCredentials credentials = new DeviceCredentials();
        credentials.setApiKey(SdkPreferences.getInstance(this.context).getApiKey());
        credentials.setPackageName(SdkPreferences.getInstance(this.context).getPackageName());
        credentials.setEmail(SdkPreferences.getInstance(this.context).getEmail());
        credentials.setPlatform(PointServiceConstants.PLATFORM);
        ruleRequest.setCredentials(credentials);
        ruleRequest.setVersion(PointServiceConstants.CURRENT_VERSION);
        ClientData metadata = new ClientData();
        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20; older devices use isScreenOn. Either way the value is
        // sent as the text "true" or "false".
        metadata.setBackLightStatus(String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH?pm.isInteractive():pm.isScreenOn()));
        LocationSample motionData = LocationSpeedTracker.getInstance().computeSpeed();
        metadata.setInstallationRef(ServiceManager.getInstance(this.context).getInstallRef());
        metadata.setBatteryStatus(BatteryUtils.getBatteryLevel(this.context));
        metadata.setDeviceType(Build.MANUFACTURER + "_" + Build.MODEL);
        // The provider name and the position are sent only when a point was given.
        if(this.point != null) {
            metadata.setLocationMethod(this.point.getProviderName());
        }
        metadata.setOsVersion(String.valueOf(Build.VERSION.RELEASE));
        // Speed is omitted when the tracker has no sample; for example, 10 m/s is sent as 36.0.
        if(motionData != null) {
            // m/s to km/h
            metadata.setSpeed(PointServiceConstants.MOTION_TRACK_ENABLED?motionData.getSpeed()*3.6F:0.0F);
        }

        ruleRequest.setClientData(metadata);
        if(this.point != null) {
            ruleRequest.setCurrentDevicePosition(this.point);
        }

        if(this.radius != -1) {
            ruleRequest.setRadius(this.radius);
        }

        if(this.maxNumberOfFencesToReturn != -1) {
            ruleRequest.setMaxNumberOfFencesToReturn(this.maxNumberOfFencesToReturn);
        }

        return new BuiltPayload(ruleRequest, 2);
    }
}
