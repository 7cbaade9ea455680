package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.action.notification.CheckInNotification;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.application.model.geo.PositionSample;
import au.com.melmeren.application.model.device.Orientation;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.point.net.engine.filter.TrackedLocation;

import java.util.Date;
import java.util.UUID;

/**
 * Builds check-in records from the current fence state, combined with device data
 * such as the device id, screen orientation, device orientation and OS version.
 */
class CheckinBuilder {
    /**
     * Not read anywhere in this class.
     */
    private static final String className = CheckinBuilder.class.getName();

    /**
     * Shared instance created by the first getInstance call; only the Context passed to that first
     * call is kept.
     */
    private static CheckinBuilder instance=null;
    private float[] angles;
    private Location lastLocation;
    private Orientation orientation;
    private float[] rotationMatrix;
    private String deviceId;
    private Context context;
    private LocationSample lastSample;
    private String screenOrientation;

    protected CheckinBuilder (Context context) {
        this.context = context;
    }
    /**
     * Singleton method.It returns instance of CheckinBuilder class
     * @param context - application context
     * @return instance of CheckinBuilder
     */
    public static CheckinBuilder getInstance(Context context) {
        // Later calls return the existing instance and ignore their Context argument.
        if(instance==null)
            instance=new CheckinBuilder(context);
        return instance;
    }

    /**
     * This method takes the current fence state and generates a record for checking in.
     * @param fenceState description of current state
     * @return CheckInNotification to use for check in
     */
    public CheckInNotification buildCheckin(FenceState fenceState) {
        // The fence block fills the sample first and the beacon block runs after it, so when both
        // a fence and a beacon are present the beacon's location, time and id win.
        CheckInNotification checkInRecord = new CheckInNotification();
        PositionSample sample = new PositionSample();

        // generate data based on current state.
        TrackedLocation location = fenceState.getStatus();
        Fence fence = fenceState.getFence();
        if (fence != null) {
            checkInRecord.setFenceName(fence.getName());

            // Tracked location data is used only when a fence is present. With neither a fence nor
            // a beacon, the sample is attached empty and the event time stays unset.
            if (location != null) {
                sample.setLocation(location);
                sample.setPositionAccuracy((float) location.getAccuracy());
                sample.setBearing((float) location.getDeviceBearing());
                sample.setSpeed((float) location.getDeviceSpeed());
                // The timestamp is passed to Date(long), so it is taken as milliseconds since the
                // epoch.
                sample.setTime(new Date(location.getTimestamp()));
                checkInRecord.setCreationDate(new Date(location.getTimestamp()));
            }
        }

        Beacon beacon = fenceState.getEvent();
        if (beacon != null) {
            // use beacon id
            checkInRecord.setBeaconId(beacon.getID());
            sample.setLocation(beacon.getLocation());
            // A beacon sighting has no measured accuracy, bearing or speed, so fixed values are
            // sent. -1 lies outside the valid range for both bearing and speed.
            sample.setPositionAccuracy(0);
            sample.setBearing(-1);
            sample.setSpeed(-1);
            // The event time is when the record is built, not when the beacon was detected.
            sample.setTime(new Date());
            checkInRecord.setCreationDate(new Date());
        }

        // construct the client object
        checkInRecord.setPositionSample(sample);
        checkInRecord.setZoneId(fenceState.getZoneId());
        checkInRecord.setBluedotId(getDeviceId());
        checkInRecord.setDeviceInterfaceOrientation(getScreenOrientation());
        // Both orientations are the values last captured by setLocation and setOrientationMatrix.
        // They are null until those methods have run.
        checkInRecord.setDevicePhysicalOrientation(getOrientation());
        checkInRecord.setOs(getOsType());
        checkInRecord.setOsVersion(getOsVersion());
        // Speed comes from the last sample if there is one, else from the tracked location; with
        // neither it stays unset.
        if (getLastSample() != null) {
            checkInRecord.setSpeed(getLastSample().getSpeed());
        } else if (location != null) {
            checkInRecord.setSpeed((float) location.getDeviceSpeed());
        }
        // A fresh random id on every call, so two builds from the same fence state give distinct
        // records. saveCheckout uses this id as the row key.
        checkInRecord.setCheckInNotificationId(UUID.randomUUID().toString());

        checkInRecord.setDeviceType(PointServiceConstants.DEVICE_MODEL);
        checkInRecord.setZoneName(fenceState.getZoneName());
        checkInRecord.setFenceId(fenceState.getFenceId());

        checkInRecord.setApplicationBundleId(context.getPackageName());
        checkInRecord.setSdkVersion(PointServiceConstants.CURRENT_VERSION.toString());

        checkInRecord.setZoneName(fenceState.getZoneName());
        // If the package lookup fails, only the app version is left unset; the record is still
        // returned.
        try {
            checkInRecord.setAppBuildVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return checkInRecord;
    }


    private String getOsType() {
        return "android";
    }

    /**
     * Provides the Android Operating System version as a string, e.g. "6.0.1".
     * @return android  Operating System version
     */
    private String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Null until setLocation has received a non-null location.
     */
    private String getScreenOrientation() {
        return screenOrientation;
    }
    /*
    This method updates the screen orientation from the display rotation
     */
    private void updateScreenOrientation() {
        String orientation=null;
        // The rotation is measured from the display's natural orientation, so the label follows
        // how far the device is turned, not the screen's width and height.
        switch(((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()){
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                orientation="Landscape";
                break;
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                orientation="Portrait";
                break;
            default:
                orientation="Landscape";
                break;
        }
        screenOrientation=orientation;
    }

    /**
     * Null until setOrientationMatrix has been called.
     */
    private Orientation getOrientation() {
        return orientation;
    }

    /**
     * Computes the device orientation in degrees, based on the matrix previously passed via setOrientationMatrix.
     */
    private void computeOrientation() {
        // getOrientation fills azimuth, pitch and roll in radians, in that order. Each is
        // converted to degrees, e.g. π/2 rad becomes 90.
        angles = new float[3];
        SensorManager.getOrientation(rotationMatrix, angles);
        double CONVERT_RAD_TO_DEG = (180.0 / Math.PI);
        float azimuth = (float) (angles[0] * CONVERT_RAD_TO_DEG);
        float pitch = (float) (angles[1] * CONVERT_RAD_TO_DEG);
        float roll = (float) (angles[2] * CONVERT_RAD_TO_DEG);
        orientation = new Orientation(azimuth, pitch, roll);
    }

    /**
     * This function updates device orientation based on a raw 4x4 rotation matrix.
     * @param rotationMatrix rotation matrix in raw form
     */
    public void setOrientationMatrix(float[] rotationMatrix) {
        // A private copy is kept, so later changes to the caller's array don't affect the stored
        // matrix. The argument needs at least 16 values, or arraycopy throws.
        this.rotationMatrix=new float[16];
        System.arraycopy(rotationMatrix, 0, this.rotationMatrix, 0, 16);
        computeOrientation();
    }

    public LocationSample getLastSample() {
        return lastSample;
    }

    /**
     * Returns the device id, if no id generated previously, it generates new & stores it for future use
     * @return deviceId device's id
     */
    public String getDeviceId() {
        // Cached in memory after the first call and persisted when first created, so the same id
        // is returned across restarts while the database exists.
        if (deviceId == null) {
            DatabaseStore store = DatabaseStore.getInstance(context);
            String storedId = store.getDeviceId();
            if (storedId!= null) {
                // there's one
                deviceId = storedId;
            } else {
                // if there are none - create one and store it
                deviceId = new IdGenerator().getID();
                store.saveDeviceId(deviceId);
            }
        }

        return deviceId;
    }

    /**
     * Stores the new device location and updates the screen orientation.
     * @param location new device location
     */
    public void setLocation(Location location) {
        // lastLocation is replaced even by null; everything below, including the screen
        // orientation refresh, runs only for a non-null location.
        lastLocation = location;
        // The only effect is that the shared DatabaseStore, and with it the database, is created
        // if it doesn't exist yet.
        DatabaseStore.getInstance(context);
        PositionSample sample = new PositionSample();
        au.com.melmeren.model.geo.Location pluginLocation = new au.com.melmeren.model.geo.Location();
        if (location != null) {
            if (location.hasAccuracy()) {
                // only if this location reports accuracy
                pluginLocation.setAccuracy(location.getAccuracy());
                sample.setPositionAccuracy(location.getAccuracy());
            }
            if (location.hasAltitude()) {
                // only if this location reports altitude
                pluginLocation.setAltitude((float) location.getAltitude());
            }
            if (location.hasBearing()) {
                // only if this location reports bearing
                sample.setBearing(location.getBearing());
            }
            Point point = new Point();
            point.setLatitude(location.getLatitude());
            point.setLongitude(location.getLongitude());
            pluginLocation.setPoint(point);
            sample.setLocation(pluginLocation);
            // Location.getTime is UTC milliseconds since the epoch.
            sample.setTime(new Date(location.getTime()));
            updateScreenOrientation();
        }
    }



}
