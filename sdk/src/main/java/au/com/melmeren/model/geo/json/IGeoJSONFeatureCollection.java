/*
 * A collection of GeoJSON features that can also look one up by its id.
 */
package au.com.melmeren.model.geo.json;

import java.util.Collection;

public interface IGeoJSONFeatureCollection<TF extends IGeoJSONFeature> extends Collection<TF> {

    TF getById(String id);
}
