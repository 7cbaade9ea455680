package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import au.com.melmeren.common.Version;
import au.com.melmeren.network.model.response.Response;
import au.com.melmeren.point.net.engine.points.LocationPoint;
import au.com.melmeren.point.net.engine.geojson.SettingsUtil;
import au.com.melmeren.web.api.model.auth.session.Session;
import au.com.melmeren.web.api.model.error.ErrorResponse;
import au.com.melmeren.web.api.model.rules.RequestMetadata;
import au.com.melmeren.web.api.model.rules.RuleRequest;
import au.com.melmeren.web.api.model.rules.RuleResponse;

import java.util.ArrayList;

/**
 * Requests the rule set for an optional point, point id and rule id, and reports the result to the
 * callback.
 */
final class RuleDownloadTask extends NetworkTask {

    private static final String TAG = RuleDownloadTask.class.getSimpleName();

    private final Context context;
    private final LocationPoint point;
    private final int pointId;
    private final int ruleId;
    private final RuleCallback callback;
    private final String platform = "Android";

    public RuleDownloadTask(final Context context, final RuleCallback callback,  final LocationPoint point, final int pointId,
                             final int ruleId, DownloadTrigger type) {
        super(context);
        this.context = context;
        this.point = point;
        this.callback = callback;
        this.pointId = pointId;
        this.ruleId = ruleId;
        Logger.log("SDK_RuleDownload_Triggered," + type.toString(), this.context, false, true);
    }

    @Override
    void onResponse(String url, Response response) {
        // A rule response is accepted only if its version is in the list below. A response that is
        // neither a rule nor an error triggers no callback.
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
                this.callback.onError("SDK version mismatch. Please contact Bluedot Support if error persists");
            } else {
                this.callback.onRulesDownloaded((RuleResponse)response);
                Log.i(BlueDotPointService.TAG, "Rules downloaded");
            }
        } else if(response instanceof ErrorResponse) {
            this.callback.onError(((ErrorResponse) response).getMessage());
        }
    }

    @Override
    void onError(String message) {
        this.callback.onError(message);
    }

    @Override
    NetworkRequest buildRequest() {
        RuleRequest ruleRequest = new RuleRequest();
        Session session = new Session();
        session.setApiKey(ConfigStore.getInstance(this.context).getApiKey());
        session.setPackageName(ConfigStore.getInstance(this.context).getPackageName());
        session.setUserId(ConfigStore.getInstance(this.context).getUserId());
        session.setPlatform(PointServiceConstants.PLATFORM);
        ruleRequest.setSession(session);
        ruleRequest.setVersion(PointServiceConstants.CURRENT_VERSION);
        RequestMetadata metadata = new RequestMetadata();
        PowerManager pm = (PowerManager) this.context.getSystemService("power");
        // isInteractive exists from API 20; older releases use isScreenOn. Sent as "true" or
        // "false".
        metadata.setScreenOn(String.valueOf(Build.VERSION.SDK_INT >= 20?pm.isInteractive():pm.isScreenOn()));
        SpeedSample motionData = SpeedTracker.getInstance().getLatestSample();
        metadata.setInstallRef(ServiceManager.getInstance(this.context).getInstallRef());
        metadata.setDeviceSettings(SettingsUtil.describe(this.context));
        // Unlike DEVICE_MODEL, this always prefixes the manufacturer and joins with an underscore.
        metadata.setDeviceModel(Build.MANUFACTURER + "_" + Build.MODEL);
        if(this.point != null) {
            metadata.setLocationInfo(this.point.getLocationInfo());
        }
        metadata.setOsVersion(String.valueOf(Build.VERSION.RELEASE));
        // Speed is left unset when no sample exists. Example: 10 m/s is sent as 36 km/h, or 0 when
        // motion tracking is off.
        if(motionData != null) {
            // m/s to km/h
            metadata.setSpeed(PointServiceConstants.MOTION_TRACK_ENABLED?motionData.getSpeed()*3.6F:0.0F);
        }

        ruleRequest.setMetadata(metadata);
        if(this.point != null) {
            ruleRequest.setLocation(this.point.getPoint());
        }

        // -1 means not specified, so the field is left out of the request.
        if(this.pointId != -1) {
            ruleRequest.setPointId(this.pointId);
        }

        if(this.ruleId != -1) {
            ruleRequest.setRuleId(this.ruleId);
        }

        return new NetworkRequest(ruleRequest, 2);
    }
}
