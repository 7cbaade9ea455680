/*
 * Lets callers choose which List and Map implementations hold GeoJSON values.
 */
package au.com.melmeren.geo.mapping;

import java.util.List;
import java.util.Map;

/**
 * Makes the lists and maps that GeoJSON values are written into.
 */
public interface JsonMapper {

    List<Object> createList();

    Map<String, Object> createMap();
}
