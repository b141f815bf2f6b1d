package xaero.map.region;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Stand-in for Xaero's World Map's region manager: the loaded regions and one layer per cave layer. */
public class LayeredRegionManager {
    private final Set<LeveledRegion<?>> unsynced = new LinkedHashSet<>();
    private final Map<Integer, MapLayer> layers = new HashMap<>();

    public Set<LeveledRegion<?>> getUnsyncedSet() {
        return unsynced;
    }

    public MapLayer getLayer(int caveLayer) {
        return layers.computeIfAbsent(caveLayer, key -> new MapLayer());
    }
}
