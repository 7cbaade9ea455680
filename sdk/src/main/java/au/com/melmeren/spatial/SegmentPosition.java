/*
 * Three positions relative to a segment: before it, perpendicular to it, or after it.
 */
package au.com.melmeren.spatial;

public enum SegmentPosition {
    BeforeSegment, Perpendicular, AfterSegment
}
