/*
 * Holds one zone's id, name, description, fences and beacons plus enabled and checkout flags, with
 * public reads and protected writes. The fence and beacon sets are created on first get or add, so
 * their getters never return null. An added fence or beacon is skipped when one with an equal id
 * is already present, while zones themselves compare by id ignoring case.
 */
package au.com.melmeren.point.net.engine;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ZoneInfo{
	private String zoneId;
	private String zoneName;
	private String description;
	private Set<FenceInfo> fences;
	private Set<BeaconInfo> beacons;
	/**
	 * Zones start enabled and not checked out.
	 */
	private boolean enabled = true;
	private boolean checkout = false;
	public ZoneInfo(){}

	public ZoneInfo(String id) {
		zoneId = id;
	}
	
	public String getZoneId() {
		return zoneId;
	}

	protected void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}

	public String getZoneName() {
		return zoneName;
	}

	protected void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	public String getDescription() {
		return description;
	}

	protected void setDescription(String description) {
		this.description = description;
	}

	public Set<FenceInfo> getFences() {
		if(fences == null){
			fences = new HashSet<FenceInfo>();
		}
		return fences;
	}

	/**
	 * Duplicates are judged by comparing getId with a case-sensitive equals, not by the set's own
	 * equality, so of two fences with id "f1" only the first is kept.
	 */
	protected void addFence(FenceInfo fenceInfo) {
		if(fences == null)
			fences = new HashSet<FenceInfo>();
		if(!containsFence(fenceInfo))
			fences.add(fenceInfo);

	}

	/**
	 * Stores the given set as is, even null; getFences and addFence then replace null with a new
	 * empty set.
	 */
	protected void setFences(Set<FenceInfo> fenceInfos) {
		fences = fenceInfos;
	}

	public Set<BeaconInfo> getBeacons() {
		if(beacons == null){
			beacons = new HashSet<BeaconInfo>();
		}
		return beacons;
	}

	/**
	 * Same id-based duplicate check as addFence, applied to beacons.
	 */
	protected void addBeacon(BeaconInfo beaconInfo){
		if(beacons == null)
			beacons = new HashSet<BeaconInfo>();
		if(!containsBeacon(beaconInfo))
			beacons.add(beaconInfo);

	}
	
	
	public boolean isCheckOut() {
		return checkout;
	}

	protected void setCheckOut(boolean checkOutValue) {
		checkout = checkOutValue;
	}

	protected void setBeacons(Set<BeaconInfo> beaconInfos){
		beacons = beaconInfos;
	}

	private boolean containsFence(FenceInfo fenceInfo) {
		for(FenceInfo currentFence :  fences){
			if(currentFence.getId().equals(fenceInfo.getId()))
				return true;
		}
		return false;
	}

	private boolean containsBeacon(BeaconInfo beaconInfo) {
		for(BeaconInfo currentBeacon :  beacons){
			if(currentBeacon.getId().equals(beaconInfo.getId()))
				return true;
		}
		return false;
	}

	protected boolean isZoneEnabled(){
		return enabled;
	}

	protected void enableZone(){
		enabled = true;
	}

	protected void disableZone(){
		enabled = false;
	}

	
	/**
	 * Zones are equal when their ids match ignoring case, and hash alike.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof ZoneInfo && (zoneId == null ? ((ZoneInfo) o).zoneId == null : zoneId.equalsIgnoreCase(((ZoneInfo) o).zoneId));
	}

	@Override
	public int hashCode() {
		// Ids differing only by case, such as "Zone1" and "zone1", lowercase alike and so share a
		// hash, as equals needs; a null id hashes to 0.
		return zoneId == null ? 0 : zoneId.toLowerCase(Locale.ROOT).hashCode();
	}


}
