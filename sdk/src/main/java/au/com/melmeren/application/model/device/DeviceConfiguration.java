/*
 * Carries the settings block delivered by the server: beacon activation and re-evaluation
 * parameters, accuracies for check-out distance and time, GPS and Wi-Fi accuracy thresholds for
 * tracking and triggering, an endpoint URL, and switches for filtering and logging. Every numeric
 * value is a float that defaults to 0 and every flag defaults to false, so any field not set reads
 * as 0 or false rather than as missing. The getters and setters are symmetric and do no
 * conversion.
 */
package au.com.melmeren.application.model.device;

/** Server settings sent with the rules. */
public class DeviceConfiguration {

    /**
     * A float like the other numeric settings; it is 0 until set, so an explicit zero cannot be
     * told apart from an unset value.
     */
    private float beaconActivationCoefficient;

    private float beaconActivationDistance;

    private float beaconReevaluationDistance;

    /**
     * The check-out distance and time accuracies are separate from EngineConfig's checkoutDistance
     * and checkoutDuration, and nothing here links them.
     */
    private float checkoutDistanceAccuracy;

    private float checkoutTimeAccuracy;

    /**
     * Tracking and triggering each have their own GPS threshold, and triggering also has a Wi-Fi
     * one; the three are independent.
     */
    private float trackingOnGpsAccuracyThreshold;

    private float triggeringOnGpsAccuracyThreshold;

    private float triggeringOnWifiAccuracyThreshold;

    private String endpointUrl;

    /**
     * Both flags start false, so a caller must set them to turn on filtering or application
     * logging.
     */
    private boolean filteringEnabled;

    private boolean applicationLoggingEnabled;

    public float getBeaconActivationCoefficient() {
        return beaconActivationCoefficient;
    }

    public void setBeaconActivationCoefficient(float beaconActivationCoefficient) {
        this.beaconActivationCoefficient = beaconActivationCoefficient;
    }

    public float getBeaconActivationDistance() {
        return beaconActivationDistance;
    }

    public void setBeaconActivationDistance(float beaconActivationDistance) {
        this.beaconActivationDistance = beaconActivationDistance;
    }

    public float getBeaconReevaluationDistance() {
        return beaconReevaluationDistance;
    }

    public void setBeaconReevaluationDistance(float beaconReevaluationDistance) {
        this.beaconReevaluationDistance = beaconReevaluationDistance;
    }

    public float getCheckoutDistanceAccuracy() {
        return checkoutDistanceAccuracy;
    }

    public void setCheckoutDistanceAccuracy(float checkoutDistanceAccuracy) {
        this.checkoutDistanceAccuracy = checkoutDistanceAccuracy;
    }

    public float getCheckoutTimeAccuracy() {
        return checkoutTimeAccuracy;
    }

    public void setCheckoutTimeAccuracy(float checkoutTimeAccuracy) {
        this.checkoutTimeAccuracy = checkoutTimeAccuracy;
    }

    public float getTrackingOnGpsAccuracyThreshold() {
        return trackingOnGpsAccuracyThreshold;
    }

    public void setTrackingOnGpsAccuracyThreshold(float trackingOnGpsAccuracyThreshold) {
        this.trackingOnGpsAccuracyThreshold = trackingOnGpsAccuracyThreshold;
    }

    public float getTriggeringOnGpsAccuracyThreshold() {
        return triggeringOnGpsAccuracyThreshold;
    }

    public void setTriggeringOnGpsAccuracyThreshold(float triggeringOnGpsAccuracyThreshold) {
        this.triggeringOnGpsAccuracyThreshold = triggeringOnGpsAccuracyThreshold;
    }

    public float getTriggeringOnWifiAccuracyThreshold() {
        return triggeringOnWifiAccuracyThreshold;
    }

    public void setTriggeringOnWifiAccuracyThreshold(float triggeringOnWifiAccuracyThreshold) {
        this.triggeringOnWifiAccuracyThreshold = triggeringOnWifiAccuracyThreshold;
    }

    public String getEndpointUrl() {
        return endpointUrl;
    }

    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    public boolean isFilteringEnabled() {
        return filteringEnabled;
    }

    public void setFilteringEnabled(boolean filteringEnabled) {
        this.filteringEnabled = filteringEnabled;
    }

    public boolean isApplicationLoggingEnabled() {
        return applicationLoggingEnabled;
    }

    public void setApplicationLoggingEnabled(boolean applicationLoggingEnabled) {
        this.applicationLoggingEnabled = applicationLoggingEnabled;
    }
}
