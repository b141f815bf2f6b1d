package xaero.map.world;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Xaero's World Map's world: its dimensions and the one in view. */
public class MapWorld {
    private final Map<String, MapDimension> dimensions = new HashMap<>();
    private MapDimension currentDimension;

    public MapDimension getCurrentDimension() {
        return currentDimension;
    }

    public MapDimension setCurrentDimension(String id) {
        currentDimension = dimensions.computeIfAbsent(id, key -> new MapDimension());
        return currentDimension;
    }
}
