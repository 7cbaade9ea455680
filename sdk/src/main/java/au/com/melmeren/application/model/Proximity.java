/*
 * Ordered distance bands; BeaconEntry compares their ordinals, so the order in which they are
 * declared matters.
 */
package au.com.melmeren.application.model;

/** Beacon distance band; wire codes 0..3. */
public enum Proximity {
    Unknown, Immediate, Near, Far
}
