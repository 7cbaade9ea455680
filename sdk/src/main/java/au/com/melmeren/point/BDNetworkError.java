/*
 * Network error carried as a BDError with a caller-given reason and fatal flag and a fixed network
 * error code. Its parcel form is the reason followed by the flag as one byte, and the
 * package-private Parcel constructor must read them back in that same order.
 */
package au.com.melmeren.point;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.melmeren.point.net.engine.BDError;

public class BDNetworkError extends BDError {

    private String reason;
    private boolean isFatal;

    public BDNetworkError(String reason, boolean isFatal){
        this.reason = reason;
        this.isFatal = isFatal;
    }

    @Override
    public String getReason() {
        return reason;
    }

    @Override
    public boolean isFatal() {
        return isFatal;
    }

    @Override
    public int getErrorCode() {
        return ERROR_CODE_NETWORK;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reason);
        dest.writeByte((byte) (isFatal ? 1 : 0));
    }

    public static final Parcelable.Creator<BDNetworkError> CREATOR = new BDNetworkErrorCreator();

    BDNetworkError(Parcel in) {
        reason = in.readString();
        isFatal = in.readByte() != 0;
    }
}
