/*
 * Keeps features in insertion order and indexes those with a non-blank id, so only one feature per
 * id is held and it can be fetched by id. add updates the list and the index together, and every
 * removal goes through the wrapping iterator, which keeps the two in step.
 */
package au.com.melmeren.model.geo.json;

import au.com.melmeren.util.Strings;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class GeoJSONFeatureCollection<TF extends IGeoJSONFeature>
        extends AbstractCollection<TF> implements IGeoJSONFeatureCollection<TF> {

    private final Map<String, TF> featuresById = new HashMap<>();
    private final List<TF> features = new ArrayList<>();

    @Override
    public boolean add(TF feature) {
        String id = feature.getID();
        final boolean result;
        if (Strings.isBlank(id)) {
            // Blank-id features are never indexed, so any number of them can be added.
            features.add(feature);
            result = true;
        } else {
            // Example: with A held under id "x", adding B with id "x" removes A, appends B at the
            // end and leaves getById("x") returning B, with size unchanged.
            IGeoJSONFeature existingFeature = featuresById.put(id, feature);
            if (existingFeature == null) {
                features.add(feature);
                result = true;
            } else if (existingFeature == feature) {
                // Adding the same instance again leaves everything as it was and returns false.
                result = false;
            } else {
                features.remove(existingFeature);
                features.add(feature);
                result = true;
            }
        }
        return result;
    }

    public TF getById(String id) {
        return featuresById.get(id);
    }

    @Override
    public Iterator<TF> iterator() {
        // Removing through the iterator, as remove and clear do, also drops the feature's id.
        final Iterator<TF> iterator = features.iterator();
        return new Iterator<TF>() {
            private TF last;

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public TF next() {
                return last = iterator.next();
            }

            @Override
            public void remove() {
                iterator.remove();
                featuresById.remove(last.getID(), last);
            }
        };
    }

    @Override
    public int size() {
        return features.size();
    }
}
