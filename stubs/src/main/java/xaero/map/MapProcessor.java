package xaero.map;

import xaero.map.world.MapWorld;

/** Stand-in for Xaero's World Map's processor: the map world and the cave layer in view (none: 0). */
public class MapProcessor {
    /** The game's biome registry, which the stand-in exporter does not read. */
    public final Object worldBiomeRegistry = new Object();
    private final Object dimensionTypeRegistry = new Object();
    private final MapWorld mapWorld = new MapWorld();

    public Object getWorldDimensionTypeRegistry() {
        return dimensionTypeRegistry;
    }

    public MapWorld getMapWorld() {
        return mapWorld;
    }

    public int getCurrentCaveLayer() {
        return 0;
    }
}
