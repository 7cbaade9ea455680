/*
 * Builds GeoJSON Feature text by string concatenation for four geometry kinds and then tags it
 * with a zone name and id. toGeoJson picks the converter by runtime type; circles, boxes and
 * polygons become closed MultiLineString rings, while line strings stay open LineString paths.
 * Each converter ends its text with an empty properties object, which toGeoJson swaps for one
 * carrying zoneName and zoneId, so every converter must keep that exact suffix. Coordinates are
 * written longitude first, as GeoJSON requires.
 */
package au.com.melmeren.point.net.engine.support;

import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;

import org.json.JSONObject;

/**
 * GeoJSon encoder. Converts Geometries to GeoJSon.
 */
public class GeoJsonConverter {
    public static String toGeoJson(Geometry geometry, String zoneID, String name) {
        String geoJSON = null;
        if (geometry instanceof Circle) {
            geoJSON = circleToGeoJson((Circle) geometry);
        } else if (geometry instanceof BoundingBox) {
            geoJSON = boundingBoxToGeoJson((BoundingBox) geometry);
        } else if (geometry instanceof Polygon) {
            geoJSON = polygonToGeoJson((Polygon) geometry);
        } else if (geometry instanceof LineString) {
            geoJSON = lineStringToGeoJson((LineString) geometry);
        }

        // The search text must match the "\"properties\" : {}}" suffix every converter emits
        // exactly; name and zoneID are inserted as quoted JSON strings.
        return geoJSON.replace("\"properties\" : {}}", "\"properties\" : {\"zoneName\":" + JSONObject.quote(name) + ",\"zoneId\":" + JSONObject.quote(zoneID) + "}}");
    }

    /**
     * Approximates the circle as a 17-point closed ring: 16 points on the circumference at
     * bearings 22, 44, ... 352 degrees, then the first point repeated to close it, with the centre
     * and radius kept under %metadata.
     */
    private static String circleToGeoJson(Circle circle) {
        String geoJSON = "{ \"type\": \"Feature\", \"geometry\" : {\"type\" : \"MultiLineString\",\"coordinates\" : [[ ";
        double circleLatPoint = circle.getCenter().getLatitude();
        double circleLonPoint = circle.getCenter().getLongitude();
        double distanceToAccuracyInMetres = circle.getRadius();
        double firstPointLatitude = 0;
        double firstPointLongitude = 0;
        double angleDegrees = 22.0;
        // Mean Earth radius in metres; radius / EARTH_RADIUS_M is the angular distance, e.g. 100 m
        // gives about 0.0000157 radians.
        double EARTH_RADIUS_M = 6371000;

        for (int i = 1; i <= 16; i++) {
            // Bearings run clockwise from north, so i = 4 gives 88 degrees, just north of due
            // east.
            double angleRadians = Math.toRadians(angleDegrees * i);
            double latRad = Math.toRadians(circleLatPoint);
            double lonRad = Math.toRadians(circleLonPoint);
            // destination point at the given distance and bearing from the centre
            double accuracyLatitude = Math.asin(Math.sin(latRad) * Math.cos(distanceToAccuracyInMetres / EARTH_RADIUS_M) + Math.cos(latRad) * Math.sin(distanceToAccuracyInMetres / EARTH_RADIUS_M) * Math.cos(angleRadians));
            // The longitude step uses the new latitude just computed, so the latitude step must
            // come first.
            double accuracyLongitude = lonRad + Math.atan2(Math.sin(angleRadians) * Math.sin(distanceToAccuracyInMetres / EARTH_RADIUS_M) * Math.cos(latRad), Math.cos(distanceToAccuracyInMetres / EARTH_RADIUS_M) - Math.sin(latRad) * Math.sin(accuracyLatitude));
            accuracyLatitude = Math.toDegrees(accuracyLatitude);
            accuracyLongitude = Math.toDegrees(accuracyLongitude);

            // The first computed point is kept so the ring can be closed with it after the loop.
            if (i == 1) {
                firstPointLatitude = accuracyLatitude;
                firstPointLongitude = accuracyLongitude;
            }

            geoJSON += "[" + accuracyLongitude + ", " + accuracyLatitude + "],";
        }

        geoJSON += "[" + firstPointLongitude + ", " + firstPointLatitude + "]";
        // The properties object is written after the geometry closes, giving exactly the suffix
        // toGeoJson searches for.
        geoJSON += "]],\"%metadata\" : {\"center\" : [ " + circleLonPoint + ", " + circleLatPoint + "],\"radius\" : " + distanceToAccuracyInMetres + "}},\"properties\" : {}}";

        return geoJSON;
    }

    /**
     * Writes five corners, NE-lon/SW-lat, SW, SW-lon/NE-lat, NE, and back to NE-lon/SW-lat, so the
     * rectangle ring is closed.
     */
    private static String boundingBoxToGeoJson(BoundingBox boundingBox) {
        String geoJSON = "{ \"type\": \"Feature\", \"geometry\" : {\"type\" : \"MultiLineString\",\"coordinates\" : [[ ";

        geoJSON += "[" + boundingBox.getNorthEast().getLongitude() + ", " + boundingBox.getSouthWest().getLatitude() + "], ";
        geoJSON += "[" + boundingBox.getSouthWest().getLongitude() + ", " + boundingBox.getSouthWest().getLatitude() + "], ";
        geoJSON += "[" + boundingBox.getSouthWest().getLongitude() + ", " + boundingBox.getNorthEast().getLatitude() + "], ";
        geoJSON += "[" + boundingBox.getNorthEast().getLongitude() + ", " + boundingBox.getNorthEast().getLatitude() + "], ";
        geoJSON += "[" + boundingBox.getNorthEast().getLongitude() + ", " + boundingBox.getSouthWest().getLatitude() + "] ";

        geoJSON += "]]},\"properties\" : {}}";

        return geoJSON;
    }

    private static String polygonToGeoJson(Polygon polygon) {
        String geoJSON = "{ \"type\": \"Feature\", \"geometry\" : {\"type\" : \"MultiLineString\",\"coordinates\" : [[ ";
        // Stays empty when there are no vertices, so an empty polygon yields an empty ring "[[
        // ]]".
        String firstPoint ="";

        for (int i = 0; i < polygon.getVertices().size(); i++) {
            if (i==0) {
                firstPoint = "[" +
                        polygon.getVertices().get(i).getLongitude() + ", " +
                        polygon.getVertices().get(i).getLatitude() + "]";
            }
            // Every vertex is followed by a comma because the repeated first vertex always comes
            // after it.
            geoJSON += "[" +
                    polygon.getVertices().get(i).getLongitude() + ", " +
                    polygon.getVertices().get(i).getLatitude() + "],";
        }
        geoJSON += firstPoint;
        geoJSON += "]]},\"properties\" : {}}";

        return geoJSON;
    }

    private static String lineStringToGeoJson(LineString lineString) {
        String geoJSON = "{ \"type\": \"Feature\", \"geometry\" : {\"type\" : \"LineString\",\"coordinates\" : [";

        for (int i = 0; i < lineString.getVertices().size(); i++) {
            //GeoJSON positions are longitude first, then latitude
            geoJSON += "[" +
                    lineString.getVertices().get(i).getLongitude() + ", " +
                    lineString.getVertices().get(i).getLatitude() + "]";
            // Commas go only between positions, since a line string is not closed and nothing
            // follows the last one.
            if (i!= lineString.getVertices().size()-1) {
                geoJSON += ",";
            }
        }

        geoJSON += "]},\"properties\" : {}}";

        return geoJSON;
    }
}
