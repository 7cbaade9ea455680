/*
 * Non-fatal BDError with a fixed reason and the BLE-not-available code; it has no fields, so
 * writeToParcel writes nothing.
 */
package au.com.melmeren.point;

import android.os.Parcel;

import au.com.melmeren.point.net.engine.BDError;

public class BLENotAvailableError extends BDError {
    @Override
    public String getReason() {
        return "BLE is not available";
    }

    @Override
    public int getErrorCode() {
        return ERROR_CODE_BLE_NOT_AVAILABLE;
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
