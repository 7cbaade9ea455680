/*
 * Looks up zones by the exact Geometry or Beacon object they were registered with.
 */
package au.com.melmeren.point.net.engine.util;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.rules.model.zone.RuleBeacon;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Zones by fence geometry and by beacon, keyed by identity.
 */
public class ZoneIndex {

    /**
     * Identity maps: a distinct but equal Geometry or Beacon is a different key, so lookups need
     * the same instance that was used when adding.
     */
    private final Map<Geometry, Set<RuleBeacon>> geometries = new IdentityHashMap<>();
    private final Map<Beacon, Set<RuleBeacon>> beacons = new IdentityHashMap<>();

    public void addGeometry(Geometry geometry, RuleBeacon zone) {
        add(geometries, geometry, zone);
    }

    public void addBeacon(Beacon beacon, RuleBeacon zone) {
        add(beacons, beacon, zone);
    }

    public Set<RuleBeacon> findByGeometry(Geometry geometry) {
        return find(geometries, geometry);
    }

    public Set<RuleBeacon> findByBeacon(Beacon beacon) {
        return find(beacons, beacon);
    }

    private static <K> void add(Map<K, Set<RuleBeacon>> map, K key, RuleBeacon zone) {
        Set<RuleBeacon> zones = map.get(key);
        if (zones == null) {
            // Each key's set is created on its first add; RuleBeacon defines no equals, so adding
            // the same zone object twice keeps one entry.
            zones = new HashSet<>();
            map.put(key, zones);
        }
        zones.add(zone);
    }

    private static <K> Set<RuleBeacon> find(Map<K, Set<RuleBeacon>> map, K key) {
        Set<RuleBeacon> zones = map.get(key);
        // Returns the stored set itself, so changes made through it alter the index; an unknown
        // key gets an immutable empty set that rejects adds.
        return zones != null ? zones : Collections.<RuleBeacon>emptySet();
    }
}
