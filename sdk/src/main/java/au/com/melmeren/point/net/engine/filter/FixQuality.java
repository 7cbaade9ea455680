/*
 * Categories describing how trustworthy a location fix is judged to be.
 */
package au.com.melmeren.point.net.engine.filter;

public enum FixQuality {
    Unknown, LowAccuracy, HighAccuracyReliable, HighAccuracyBounce
}
