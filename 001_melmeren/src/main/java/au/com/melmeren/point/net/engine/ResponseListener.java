package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.beacon.Beacon;

/**
 * Callback for a result carrying an SDK mode, or for an error tied to a beacon.
 */
interface ResponseListener {
    void requestMode(SdkMode sdkMode);

    void onBeaconFound(Beacon beacon);
}
