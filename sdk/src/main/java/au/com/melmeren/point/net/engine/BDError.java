package au.com.melmeren.point.net.engine;

import android.os.Parcelable;

/**
 * Abstract error delivered to the app as a Parcelable extra of the SERVICE_ERROR broadcast.
 * Subclasses supply the code (one of the constants below), the reason text and whether the error
 * is fatal.
 */
public abstract class BDError implements Parcelable
{
    /**
     * Error code for error that isn't handled in predefined error codes
     */
    public static final int ERROR_CODE_GENERIC = 0;

    public static final int ERROR_CODE_NETWORK = 1;
    public static final int ERROR_CODE_LOCATION_SERVICE_NOT_ENABLED = 2;

    /**
     * Error code for error authenticating with wrong/invalid key or secrets key
     */
    public static final int ERROR_CODE_AUTHENTICATION_ERROR = 3;

    /**
     * Error code if failed to download rules
     */
    public static final int ERROR_CODE_RULE_DOWNLOAD_ERROR = 4;

    /**
     * Error code if device does not support bluetooth
     */
    public static final int ERROR_CODE_BLE_NOT_AVAILABLE = 5;

    /**
     * Error code if bluetooth is not enabled and cannot be enabled without user interaction
     */
    public static final int ERROR_CODE_BLUETOOTH_NOT_ENABLED = 6;

    /**
     * Error code for not having permission to access to location services at the OS level
     */
    public static final int ERROR_CODE_LOCATION_SERVICE_PERMISSIONS = 7;
    /**
     * Error code for foreground notification not set
     */
    public static final int ERROR_CODE_FOREGROUND_NOTIFICATION_NOT_SET = 8;

    public abstract int getErrorCode();
    public abstract String getReason();
    public abstract boolean isFatal();
}
