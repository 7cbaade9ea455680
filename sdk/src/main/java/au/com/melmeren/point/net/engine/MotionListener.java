/*
 * Callback told of motion, which is passed as a single float delta.
 */
package au.com.melmeren.point.net.engine;

interface MotionListener {
    void onMotion(float delta);
}
