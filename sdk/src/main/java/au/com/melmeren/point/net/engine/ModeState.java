/*
 * Mutable holder of the current SdkMode; it is null until first set, so isMode(null) is true
 * before then.
 */
package au.com.melmeren.point.net.engine;

class ModeState {
    private SdkMode mode;

    void setMode(SdkMode mode) {
        this.mode = mode;
    }

    SdkMode getMode() {
        return mode;
    }

    boolean isMode(SdkMode mode) {
        return this.mode == mode;
    }
}
