/*
 * Describes a fixed error asking the app to set the foreground service notification, without which
 * triggering from the background on Android O and above does not happen.
 */
package au.com.melmeren.point;

import android.os.Parcel;

import au.com.melmeren.point.net.engine.BDError;

/**
 * Fixed non-fatal error with code 8. Every value is constant, so writeToParcel writes nothing.
 */
public class ForegroundNotificationNotSetError extends BDError {
    @Override
    public String getReason() {
        return "Foreground Service Notification should be set using ServiceManager.setForegroundServiceNotification() in order to trigger from background on Android O and above.";
    }

    @Override
    public int getErrorCode() {
        return ERROR_CODE_FOREGROUND_NOTIFICATION_NOT_SET;
    }

    @Override
    public boolean isFatal() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Instances differ in nothing, so an empty parcel is enough to rebuild one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
