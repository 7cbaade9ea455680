/*
 * Platform targets of a beacon. The order of the constants fixes each ordinal, so reordering them
 * shifts those values.
 */
package au.com.melmeren.application.model.beacon;

/** Wire codes 0..2. */
public enum BeaconType {
    IOS, Android, Both
}
