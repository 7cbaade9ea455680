/*
 * FenceEntry returns "Fences" and BeaconEntry returns "Beacons", matching two of these names.
 */
package au.com.melmeren.application.model.rule;

/** Criterion keys; each name equals the getKey() of the rules that read it. */
public enum RuleType {
    Fences, Beacons, Time, Bearing, Speed
}
