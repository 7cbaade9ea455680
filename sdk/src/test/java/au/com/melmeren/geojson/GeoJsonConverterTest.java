/*
 * Checks that points, polygons and circles survive a trip through GeoJSON coordinates or metadata,
 * and that a feature collection keeps one feature per id, with a later add replacing the earlier
 * one.
 */
package au.com.melmeren.geojson;

import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;
import au.com.melmeren.model.geo.json.GeoJSONFeature;
import au.com.melmeren.model.geo.json.GeoJSONFeatureCollection;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GeoJsonConverterTest {

    final GeoJsonConverter converter = new GeoJsonConverter();

    @Test
    public void geometriesRoundTrip() {
        Point point = new Point(-33.8, 151.2);
        List<Object> coordinates = point.getGeoJSONCoordinates(converter);
        // GeoJSON puts longitude first, so a Point at latitude -33.8, longitude 151.2 writes
        // [151.2, -33.8].
        assertEquals(Arrays.<Object>asList(151.2, -33.8), coordinates);
        Point readPoint = new Point();
        readPoint.setGeoJSONCoordinates(coordinates);
        assertEquals(point, readPoint);

        Polygon polygon = new Polygon(0, 0, 0, 10, 10, 0);
        assertEquals(GeoJSONType.Polygon, polygon.getGeoJSONType());
        coordinates = polygon.getGeoJSONCoordinates(converter);
        // one ring, closed by repeating the first position
        assertEquals(4, ((List<?>) coordinates.get(0)).size());
        Polygon readPolygon = new Polygon();
        readPolygon.setGeoJSONCoordinates(coordinates);
        assertEquals(polygon, readPolygon);

        Circle circle = new Circle(-33.8, 151.2, 250);
        // The circle is written as a ring of 17 positions, yet the test rebuilds it from its
        // metadata alone and expects equality.
        assertEquals(17, ((List<?>) circle.getGeoJSONCoordinates(converter).get(0)).size());
        Circle readCircle = new Circle();
        readCircle.setGeoJSONMetadata(circle.getGeoJSONMetadata(converter));
        assertEquals(circle, readCircle);
    }

    @Test
    public void featureCollectionKeepsOneFeaturePerId() {
        GeoJSONFeatureCollection<GeoJSONFeature> features = new GeoJSONFeatureCollection<>();
        GeoJSONFeature first = feature("a");
        GeoJSONFeature replacement = feature("a");
        features.add(first);
        features.add(feature("b"));
        // This feature has the same id as first, so the collection keeps two features and getById
        // returns the later one.
        features.add(replacement);
        assertEquals(2, features.size());
        assertSame(replacement, features.getById("a"));
        // a removed feature can come back
        features.clear();
        // add returns true because clear removed the earlier feature with that id.
        assertTrue(features.add(replacement));
        assertEquals(1, features.size());
    }

    private static GeoJSONFeature feature(String id) {
        GeoJSONFeature feature = new GeoJSONFeature();
        feature.setID(id);
        return feature;
    }
}
