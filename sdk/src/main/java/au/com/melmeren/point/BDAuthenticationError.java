/*
 * Fatal authentication error carrying a reason string, parcelable so it can be passed between
 * Android components.
 */
package au.com.melmeren.point;

import android.os.Parcel;

import au.com.melmeren.point.net.engine.BDError;

public class BDAuthenticationError extends BDError {

    private String reason;

    public BDAuthenticationError(String reason) {
        this.reason = reason;
    }

    @Override
    public String getReason() {
        return reason;
    }

    @Override
    public boolean isFatal() {
        return true;
    }

    @Override
    public int getErrorCode() {
        return ERROR_CODE_AUTHENTICATION_ERROR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds just the reason, so reading it back must consume exactly one string.
        dest.writeString(reason);
    }
}
