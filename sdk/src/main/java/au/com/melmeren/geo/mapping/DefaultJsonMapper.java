/*
 * Backs JsonMapper with a fresh ArrayList or HashMap on every call, so no container is shared
 * between callers.
 */
package au.com.melmeren.geo.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultJsonMapper implements JsonMapper {

    @Override
    public List<Object> createList() {
        return new ArrayList<>();
    }

    @Override
    public Map<String, Object> createMap() {
        // A HashMap keeps no insertion order, so keys come back in no set order.
        return new HashMap<>();
    }
}
