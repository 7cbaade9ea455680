/*
 * Engine configuration filled with default values: an endpoint URL, an accuracy threshold, logging
 * off, sync intervals by risk level and by foreground or background, speed risk thresholds, and no
 * syncing when out of range.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.config.EngineConfig;

final class DefaultConfig extends EngineConfig {

    DefaultConfig() {
        setUrl("https://api.example/v1/");
        setAccuracyThreshold(100.0);
        setLoggingEnabled(false);
        // Units follow each setter's name: 0.5 minutes here is 30 seconds, while the foreground
        // interval below is given in seconds.
        setSyncLowRiskIntervalMinutes(0.5);
        setSyncMediumRiskIntervalMinutes(30.0);
        setSyncHighRiskIntervalMinutes(25.0);
        setSpeedLowRisk(50.0);
        setSpeedMediumRisk(60.0);
        setSyncBackgroundIntervalMinutes(600.0);
        setSyncForegroundIntervalSeconds(20.0);
        setSyncWhenOutOfRange(false);
    }
}
