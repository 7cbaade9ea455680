/*
 * Anything that carries a Geometry, such as the object a RuleEntry returns.
 */
package au.com.melmeren.model.geo;

public interface ISpatialObject {

    Geometry getGeometry();
}
