/*
 * Exposes the spatial object that a rule leaf is tied to.
 */
package au.com.melmeren.rules.model.rule;

import au.com.melmeren.model.geo.ISpatialObject;

/** A rule leaf with a geometry. */
public interface RuleEntry {

    ISpatialObject getSpatialObject();
}
