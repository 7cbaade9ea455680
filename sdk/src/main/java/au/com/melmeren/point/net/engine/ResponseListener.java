package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.beacon.Beacon;

/**
 * Callback for a requested SDK mode, or for a beacon found in range.
 */
interface ResponseListener {
    void requestMode(SdkMode sdkMode);

    void onBeaconFound(Beacon beacon);
}
