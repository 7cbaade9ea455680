/*
 * Reports, as a non-fatal BDError with a fixed reason text and error code, that more custom event
 * metadata fields were given than allowed.
 */
package au.com.melmeren.point;

import android.os.Parcel;

import au.com.melmeren.point.net.engine.BDError;

public class CustomEventMetaDataSetError extends BDError {

	@Override
	public boolean isFatal() {
		return false;
	}

	@Override
	public String getReason() {
		return "Only 5 CustomEventMetaData fields are allowed";
	}

	@Override
	public int getErrorCode() {
		return 9;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}


}
