package au.com.melmeren.point.net.engine;

/**
 * Speed in m/s between two fixes, with the combined accuracy of both.
 */
class LocationSample {
    private final float speed;
    private final float accuracy;

    LocationSample(float speed, float accuracy) {
        this.speed = speed;
        this.accuracy = accuracy;
    }

    float getSpeed() {
        return speed;
    }
}
