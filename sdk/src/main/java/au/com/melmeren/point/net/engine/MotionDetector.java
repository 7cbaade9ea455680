package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Singleton that listens to the accelerometer and, if the device has one, the magnetometer. Each
 * accelerometer sample becomes a filtered change in acceleration magnitude, which is reported to
 * the current MotionListener when it exceeds motionThreshold. Samples from either sensor also
 * refresh the rotation matrix handed to CheckinBuilder. start registers the sensors once and
 * always replaces the listener; stop unregisters them and drops the listener.
 */
final class MotionDetector implements SensorEventListener
{
	final private static String TAG = MotionDetector.class.getSimpleName();

	private static MotionDetector instance = null;
	private Context context;

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;
	private boolean registered;
	/**
	 * The constructor sets it true only when an accelerometer exists; start registers nothing
	 * while it is false.
	 */
	private boolean enabled = false;

	private float filteredDelta;
	private float lastMagnitude;
	private float magnitude;
	private float motionThreshold = 0.18f;

	/**
	 * Latest readings of each sensor, kept so that each event can rebuild the rotation matrix from
	 * both.
	 */
	private float[] accelValues = new float[3];
	private float[] magneticValues = new float[3];

	private float[] rotationMatrix;
	private CheckinBuilder rotationHandler;

	private MotionListener listener;

	private int sampleCount;		// just used for logging

	private MotionDetector(Context ctx)
	{
		context = ctx;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		if (null != accelerometer)
		{
			this.setEnabled(true);
		}
		rotationHandler = CheckinBuilder.getInstance(ctx);
	}

	protected static MotionDetector getInstance(Context ctx)
	{
		if (null == instance)
			instance = new MotionDetector(ctx);

		return instance;
	}

	protected void start(MotionListener l)
	{
		if (isEnabled() && !registered)
		{
			filteredDelta = 0;
			// Starting both magnitudes at standard gravity gives a device at rest a first delta
			// near zero instead of a jump of about 9.8.
			lastMagnitude = SensorManager.GRAVITY_EARTH;
			magnitude = SensorManager.GRAVITY_EARTH;

			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
			if (null != magnetometer)
			{
				sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
			}
			registered = true;
			sampleCount = 0;
		}
		// The listener is replaced even when the sensors are already registered or the detector is
		// disabled.
		listener = l;
	}

	protected void stop()
	{
		if (registered)
		{
			sensorManager.unregisterListener(this);
			registered = false;
			listener = null;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// ignore
	}

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Logs on the first sample and every 166th after it.
        if (0 == (sampleCount % 166))
                SessionLogger.logData("ME onSensorChanged", context, false, true);
        sampleCount++;

        // m/s^2
        float dX = event.values[0];
        float dY = event.values[1];
        float dZ = event.values[2];

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            System.arraycopy(event.values, 0, accelValues, 0, 3);
            lastMagnitude = magnitude;
            magnitude = (float) Math.sqrt(dX*dX + dY*dY + dZ*dZ);

            // filter scalar deltas between successive accelerometer samples
            float delta = magnitude - lastMagnitude;
            // A leaky sum that keeps 90% of the previous value, adds the new delta and is then
            // made non-negative. Example: 0.10 and a delta of 0.15 give 0.24, which exceeds 0.18
            // and reports motion.
            filteredDelta = filteredDelta * 0.9f + delta;
            filteredDelta = Math.abs(filteredDelta);

            if (filteredDelta > motionThreshold && listener != null)
                    listener.onMotion(filteredDelta);
        }
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
        {
            System.arraycopy(event.values, 0, magneticValues, 0, 3);
        }

        // getRotationMatrix fills a 4×4 matrix in 16 floats and returns false, skipping the
        // update, when the readings give no valid orientation.
        rotationMatrix = new float[16];
        // Update rotation matrix
        if (SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magneticValues))
            rotationHandler.setOrientationMatrix(rotationMatrix);
    }

	protected boolean isEnabled()
	{
		return enabled;
	}
	protected void setEnabled(boolean b)
	{
		enabled = b;
	}
}
