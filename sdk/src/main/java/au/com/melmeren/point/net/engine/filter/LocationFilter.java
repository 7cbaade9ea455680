/*
 * Predicate over tracked locations; accept returns true to keep one.
 */
package au.com.melmeren.point.net.engine.filter;

public interface LocationFilter {
    boolean accept(TrackedLocation location);
}
