/*
 * Non-fatal BDError with a fixed message, the Bluetooth-not-enabled code and no fields to parcel.
 * BlueDotBLEService broadcasts it when a scan is requested, or is running, while Bluetooth is off.
 */
package au.com.melmeren.point;

import android.os.Parcel;

import au.com.melmeren.point.net.engine.BDError;

public class BluetoothNotEnabledError extends BDError {
    @Override
    public String getReason() {
        return "There are nearby Beacons which cannot be detected because Bluetooth is disabled." +
                " Re-enable Bluetooth to restore full functionality.";
    }

    @Override
    public int getErrorCode() {
        return ERROR_CODE_BLUETOOTH_NOT_ENABLED;
    }

    @Override
    public boolean isFatal() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
