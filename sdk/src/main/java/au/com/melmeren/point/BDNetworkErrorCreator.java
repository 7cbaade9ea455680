/*
 * Parcelable creator that rebuilds a BDNetworkError by handing the parcel to its Parcel
 * constructor, and gives Android correctly typed arrays.
 */
package au.com.melmeren.point;

import android.os.Parcel;
import android.os.Parcelable;

class BDNetworkErrorCreator implements Parcelable.Creator<BDNetworkError> {

    @Override
    public BDNetworkError createFromParcel(Parcel source) {
        return new BDNetworkError(source);
    }

    @Override
    public BDNetworkError[] newArray(int size) {
        return new BDNetworkError[size];
    }
}
