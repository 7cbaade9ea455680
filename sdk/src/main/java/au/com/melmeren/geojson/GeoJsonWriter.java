package au.com.melmeren.geojson;

import au.com.melmeren.geo.mapping.DefaultJsonMapper;
import au.com.melmeren.geo.mapping.JsonMapper;

import java.util.EnumSet;
import java.util.List;

/**
 * Converts coordinates to GeoJSON coordinate lists.
 */
@SuppressWarnings("unused")
public final class GeoJsonWriter {

    private static EnumSet<GeoJSONType> geometryTypes = EnumSet.of(GeoJSONType.Point,
            GeoJSONType.MultiPoint,
            GeoJSONType.LineString,
            GeoJSONType.MultiLineString,
            GeoJSONType.Polygon,
            GeoJSONType.MultiPolygon,
            GeoJSONType.GeometryCollection);

    private final JsonMapper mapper;

    public JsonMapper getMapper() {
        return mapper;
    }

    public GeoJsonWriter() {
        this(new DefaultJsonMapper());
    }

    /**
     *
     * @param mapper used to get a generic List type.
     */
    public GeoJsonWriter(JsonMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Convert point to coordinates
     * @param latitude the point latitude
     * @param longitude the point longitude
     * @return a List containing longitude, latitude.
     */
    @SuppressWarnings("unchecked")
    public List<Object> toCoordinates(double latitude, double longitude) {

        // The list comes from the mapper, so its concrete type is the mapper's choice.
        List<Object> result = mapper.createList();

        // coordinates are longitude, latitude
        result.add(longitude);
        // Latitude is appended second even though it is the first parameter. Reordering these two
        // lines would flip every emitted pair.
        result.add(latitude);

        return result;
    }
}
