/*
 * Operating modes held by ModeState: none, high or low.
 */
package au.com.melmeren.point.net.engine;

enum SdkMode {
    NONE, HIGH, LOW
}
