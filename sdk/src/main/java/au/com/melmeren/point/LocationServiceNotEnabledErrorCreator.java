/*
 * Parcelable creator for LocationServiceNotEnabledError: each instance is rebuilt from the parcel
 * by that class's Parcel constructor, and newArray supplies Android with correctly typed arrays.
 */
package au.com.melmeren.point;

import android.os.Parcel;
import android.os.Parcelable;

class LocationServiceNotEnabledErrorCreator implements Parcelable.Creator<LocationServiceNotEnabledError> {

    @Override
    public LocationServiceNotEnabledError createFromParcel(Parcel source) {
        return new LocationServiceNotEnabledError(source);
    }

    @Override
    public LocationServiceNotEnabledError[] newArray(int size) {
        return new LocationServiceNotEnabledError[size];
    }
}
