/*
 * Holds the engine's tunable settings: server URL, accuracy thresholds, switches for logging and
 * point recording, sync intervals by risk level and app state, speed risk bounds, and distances
 * for check-out and notification. Fields with initializers start at fixed client values, for
 * example 60 for checkout duration, 100 for checkout distance and 500 for safe distance. The rest
 * start at the Java defaults of 0, false or null until set. Each value is a plain mutable field
 * with no validation, so every setter stores zero or negative values unchanged.
 */
package au.com.melmeren.application.model.config;

import au.com.melmeren.point.net.engine.filter.TrackedLocation;

/** Engine settings; DefaultConfig fills the client defaults, the server's DeviceConfiguration updates them. */
public class EngineConfig {

    /**
     * Null until set; no default URL is supplied here.
     */
    private String url;

    /**
     * Starts at 0.0; among the accuracy thresholds only highAccuracyThreshold has an initial
     * value.
     */
    private double accuracyThreshold;

    private boolean loggingEnabled;

    private double syncLowRiskIntervalMinutes;

    private double syncMediumRiskIntervalMinutes;

    private double syncHighRiskIntervalMinutes;

    private double speedLowRisk;

    private double speedMediumRisk;

    private double syncBackgroundIntervalMinutes;

    private double syncForegroundIntervalSeconds;

    /**
     * Starts false, so syncing out of range is off until set.
     */
    private boolean syncWhenOutOfRange;

    private double checkoutDuration = 60;

    private double checkoutDistance = 100;

    /**
     * No setter is declared here, so through this class's own methods it stays at 500.
     */
    private double safeDistance = 500;

    private double notifyDistance = 100;

    /**
     * Starts at 100, the same as checkoutDistance and notifyDistance. The three are independent
     * fields, so changing one leaves the others unchanged.
     */
    private double highAccuracyThreshold = 100;

    private double accuracyFactor = 1.0;

    /**
     * Starts at 50, the only distance initialised below 100.
     */
    private double minDistance = 50;

    /**
     * True by default, unlike loggingEnabled and syncWhenOutOfRange, which start false.
     */
    private boolean pointRecordingEnabled = true;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public double getAccuracyThreshold() {
        return accuracyThreshold;
    }

    public void setAccuracyThreshold(double accuracyThreshold) {
        this.accuracyThreshold = accuracyThreshold;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public void setSyncLowRiskIntervalMinutes(double syncLowRiskIntervalMinutes) {
        this.syncLowRiskIntervalMinutes = syncLowRiskIntervalMinutes;
    }

    public void setSyncMediumRiskIntervalMinutes(double syncMediumRiskIntervalMinutes) {
        this.syncMediumRiskIntervalMinutes = syncMediumRiskIntervalMinutes;
    }

    public void setSyncHighRiskIntervalMinutes(double syncHighRiskIntervalMinutes) {
        this.syncHighRiskIntervalMinutes = syncHighRiskIntervalMinutes;
    }

    public void setSpeedLowRisk(double speedLowRisk) {
        this.speedLowRisk = speedLowRisk;
    }

    public void setSpeedMediumRisk(double speedMediumRisk) {
        this.speedMediumRisk = speedMediumRisk;
    }

    public void setSyncBackgroundIntervalMinutes(double syncBackgroundIntervalMinutes) {
        this.syncBackgroundIntervalMinutes = syncBackgroundIntervalMinutes;
    }

    public void setSyncForegroundIntervalSeconds(double syncForegroundIntervalSeconds) {
        this.syncForegroundIntervalSeconds = syncForegroundIntervalSeconds;
    }

    public void setSyncWhenOutOfRange(boolean syncWhenOutOfRange) {
        this.syncWhenOutOfRange = syncWhenOutOfRange;
    }

    /** Seconds. */
    public double getCheckoutDuration() {
        return checkoutDuration;
    }

    public void setCheckoutDuration(double checkoutDuration) {
        this.checkoutDuration = checkoutDuration;
    }

    public double getCheckoutDistance() {
        return checkoutDistance;
    }

    public void setCheckoutDistance(double checkoutDistance) {
        this.checkoutDistance = checkoutDistance;
    }

    public double getSafeDistance() {
        return safeDistance;
    }

    public double getNotifyDistance() {
        return notifyDistance;
    }

    public void setNotifyDistance(double notifyDistance) {
        this.notifyDistance = notifyDistance;
    }

    public double getHighAccuracyThreshold() {
        return highAccuracyThreshold;
    }

    public void setHighAccuracyThreshold(double highAccuracyThreshold) {
        this.highAccuracyThreshold = highAccuracyThreshold;
    }

    public double getAccuracyFactor() {
        return accuracyFactor;
    }

    public void setAccuracyFactor(double accuracyFactor) {
        this.accuracyFactor = accuracyFactor;
    }

    public double getMinDistance() {
        return minDistance;
    }

    public void setMinDistance(double minDistance) {
        this.minDistance = minDistance;
    }

    public boolean isPointRecordingEnabled() {
        return pointRecordingEnabled;
    }

    public void setPointRecordingEnabled(boolean pointRecordingEnabled) {
        this.pointRecordingEnabled = pointRecordingEnabled;
    }

    public TrackedLocation getLocation() {
        return null;
    }
}
