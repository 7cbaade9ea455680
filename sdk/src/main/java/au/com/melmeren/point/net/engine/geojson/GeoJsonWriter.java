/*
 * Builds GeoJSON Feature text for a zone's geometry by joining strings. toGeoJson picks a builder
 * from the geometry's runtime type. Each builder ends its text with an empty properties object,
 * which toGeoJson replaces with one holding the zone name and id. Circles, boxes and polygons are
 * written as closed MultiLineString outlines, and line strings as open LineString geometries, with
 * each coordinate given longitude first.
 */
package au.com.melmeren.point.net.engine.geojson;

import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Polygon;

import org.json.JSONObject;

public class GeoJsonWriter {

    public static String toGeoJson(Geometry geometry, String zoneId, String zoneName) {
        String geo = null;
        if (geometry instanceof Circle) {
            geo = circleToGeoJson((Circle) geometry);
        } else if (geometry instanceof BoundingBox) {
            geo = boundingBoxToGeoJson((BoundingBox) geometry);
        } else if (geometry instanceof Polygon) {
            geo = polygonToGeoJson((Polygon) geometry);
        } else if (geometry instanceof LineString) {
            geo = lineStringToGeoJson((LineString) geometry);
        }

        // The replaced text must match the builders' closing text exactly, spaces included;
        // JSONObject.quote escapes the name and id.
        String metaData = "\"properties\" : {\"zoneName\":" + JSONObject.quote(zoneName) + ",\"zoneId\":" + JSONObject.quote(zoneId) + "}}";
        return geo.replace("\"properties\" : {}}",metaData);
    }


    private static String circleToGeoJson(Circle circle) {
        String geoJson = "{ \"type\": \"Feature\", \"geometry\" : {\"type\" : \"MultiLineString\",\"coordinates\" : [[ ";

        double lat = circle.getCenter().getLatitude();
        double lon = circle.getCenter().getLongitude();
        double radius = circle.getRadius();
        double lat2, lon2,firstLat=0,firstLon=0;
        int sides = 16;
        // With 16 sides each step is 22.5 degrees, about 0.3927 radians.
        double step = Math.toRadians(360.0/sides);

        for (int i = 1; i <= 16; ++i)
        {
            // Bearings run from 22.5 degrees up to 360, so the last generated point lies due north
            // of the centre.
            double bearing = step * i;

            double latRad = Math.toRadians(lat);
            double lonRad = Math.toRadians(lon);

            // Mean Earth radius in metres; radius / rEarth is the angular distance, for example
            // 500 m gives about 7.85e-5 radians.
            double rEarth = 6371000.0;

            // Great-circle destination formula: starting at the centre and moving the angular
            // distance along the bearing gives the point's latitude, and the next line its
            // longitude.
            lat2 = Math.asin( Math.sin( latRad ) * Math.cos( radius / rEarth ) + Math.cos( latRad ) * Math.sin(radius/ rEarth ) * Math.cos( bearing ) );
            lon2 = lonRad + Math.atan2( Math.sin( bearing ) * Math.sin(radius / rEarth ) * Math.cos( latRad ), Math.cos( radius / rEarth ) - Math.sin( latRad) * Math.sin( lat2 ) );


            lat2 = Math.toDegrees(lat2);
            lon2 = Math.toDegrees(lon2);

            if(i==1)
            {
                firstLat = lat2;
                firstLon = lon2;
            }
            geoJson += "["+lon2+", "+lat2+"],";

        }
        // Repeating the first point closes the ring, giving 17 coordinates for 16 sides.
        geoJson+="["+firstLon+", "+firstLat+"]";
        // An extra "%metadata" member inside the geometry keeps the centre and the radius in
        // metres.
        geoJson+="]"+"],"+
                "\"%metadata\" : {"+
                      "\"center\" : [ "+lon+", "+lat+"],"+
                      "\"radius\" : "+radius+
                      "}"+
                "},"
                +"\"properties\" : {}}";

        return geoJson;
    }

    private static String boundingBoxToGeoJson(BoundingBox boundingBox) {

        // The ring starts at the south-east corner (north-east longitude, south-west latitude),
        // then goes through the south-west, north-west and north-east corners and back to the
        // start, five points in all.
        String geoJson = "{ \"type\": \"Feature\", \"geometry\" : {\"type\" : \"MultiLineString\",\"coordinates\" : [[ [" ;
        geoJson+=boundingBox.getNorthEast().getLongitude()+", "+boundingBox.getSouthWest().getLatitude()+"], " ;
        geoJson+="["+boundingBox.getSouthWest().getLongitude()+", "+boundingBox.getSouthWest().getLatitude()+"], " ;
        geoJson+="["+boundingBox.getSouthWest().getLongitude()+", "+boundingBox.getNorthEast().getLatitude()+"], " ;
        geoJson+="["+boundingBox.getNorthEast().getLongitude()+", "+boundingBox.getNorthEast().getLatitude()+"], " ;
        geoJson+="["+boundingBox.getNorthEast().getLongitude()+", "+boundingBox.getSouthWest().getLatitude()+"] " ;

        geoJson+="]"+"]"+"},"+"\"properties\" : {}}";

        return geoJson;
    }

    private static String polygonToGeoJson(Polygon polygon) {
        String firstLongitudeLatitude = "";
        String geoJson = "{ \"type\": \"Feature\", \"geometry\" : {\"type\" : \"MultiLineString\",\"coordinates\" : [[ " ;
        // Each vertex is written with a trailing comma, and the first vertex is appended
        // afterwards to close the ring; with no vertices the coordinates come out as an empty
        // nested list.
        for(int i=0;i<polygon.getVertices().size();i++)
        {
            if(i == 0){
                firstLongitudeLatitude = "["+polygon.getVertices().get(i).getLongitude()+", "+polygon.getVertices().get(i).getLatitude()+"]";
            }
            geoJson+="["+polygon.getVertices().get(i).getLongitude()+", "+polygon.getVertices().get(i).getLatitude()+"],";
        }
        geoJson+=firstLongitudeLatitude;
        geoJson+= "]"+"]"+"},"+"\"properties\" : {}}";

        return geoJson;
    }

    private static String lineStringToGeoJson(LineString lineString) {
        String geoJson = "{ \"type\": \"Feature\", \"geometry\" : {\"type\" : \"LineString\",\"coordinates\" : [" ;
        for(int i=0;i<lineString.getVertices().size();i++)
        {
            geoJson+="["+lineString.getVertices().get(i).getLongitude()+", "+lineString.getVertices().get(i).getLatitude()+"]";
            // Commas go only between points, and the first point is not repeated, because a
            // LineString stays open.
            if(i!=lineString.getVertices().size()-1)
            {
                geoJson+=",";
            }
        }
        geoJson+= "]"+"},"+"\"properties\" : {}}";

        return geoJson;
    }

}
