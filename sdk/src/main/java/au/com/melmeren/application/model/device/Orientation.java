/*
 * Stores roll, pitch and azimuth as floats.
 */
package au.com.melmeren.application.model.device;

/** Device attitude in degrees. */
public class Orientation {

    private float roll;

    private float pitch;

    private float azimuth;

    /**
     * Leaves all three angles at 0.
     */
    public Orientation() {
    }

    /**
     * The arguments run azimuth, pitch, roll, the reverse of the field order, so callers must pass
     * azimuth first; swapped arguments store the wrong angles with no error.
     */
    public Orientation(float azimuth, float pitch, float roll) {
        this.azimuth = azimuth;
        this.pitch = pitch;
        this.roll = roll;
    }

    public float getRoll() {
        return roll;
    }

    public void setRoll(float roll) {
        this.roll = roll;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
    }
}
