/*
 * Error for disabled location services with a caller-given reason and fatal flag. Its parcel form
 * is the reason followed by the flag as an int, 1 for fatal and 0 otherwise, which the
 * package-private Parcel constructor reads back in that order.
 */
package au.com.melmeren.point;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.melmeren.point.net.engine.BDError;

public class LocationServiceNotEnabledError extends BDError {

    private String reason;
    private boolean isFatal;

    public LocationServiceNotEnabledError(String reason, boolean isFatal){
        this.reason = reason;
        this.isFatal = isFatal;
    }

    @Override
    public String getReason() {
        return reason;
    }

    @Override
    public int getErrorCode() {
        return ERROR_CODE_LOCATION_SERVICE_NOT_ENABLED;
    }

    @Override
    public boolean isFatal() {
        return isFatal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reason);
        dest.writeInt(isFatal ? 1 : 0);
    }

    public static final Parcelable.Creator<LocationServiceNotEnabledError> CREATOR = new LocationServiceNotEnabledErrorCreator();

    LocationServiceNotEnabledError(Parcel in) {
        reason = in.readString();
        // Only 1 reads as fatal, matching the 1 or 0 that writeToParcel writes.
        isFatal = in.readInt() == 1;
    }
}
