/*
 * Immutable holder of a single speed value set at construction.
 */
package au.com.melmeren.point.net.engine;

/**
 * Speed in m/s between two fixes.
 */
class LocationSample {
    private final float speed;

    LocationSample(float speed, float accuracy) {
        this.speed = speed;
    }

    float getSpeed() {
        return speed;
    }
}
