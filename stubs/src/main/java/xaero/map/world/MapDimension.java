package xaero.map.world;

import java.util.ArrayList;
import java.util.List;

import xaero.map.file.RegionDetection;
import xaero.map.region.LayeredRegionManager;
import xaero.map.region.LeveledRegion;
import xaero.map.region.MapRegion;

/**
 * Stand-in for Xaero's World Map's dimension: the regions (8×8 chunks) the player has been in.
 * The stand-in reads no saved map data, so it does not use the world save and detects no regions.
 */
public class MapDimension {
    private final LayeredRegionManager regions = new LayeredRegionManager();
    private final List<RegionDetection> worldSaveDetected = new ArrayList<>();

    public LayeredRegionManager getLayeredMapRegions() {
        return regions;
    }

    public boolean isUsingWorldSave() {
        return false;
    }

    public List<RegionDetection> getLinkedWorldSaveDetectedRegions() {
        return worldSaveDetected;
    }

    public void explore(int regionX, int regionZ, int caveLayer) {
        if (!isExplored(regionX, regionZ, caveLayer)) {
            regions.getUnsyncedSet().add(new MapRegion(regionX, regionZ, caveLayer));
        }
    }

    public boolean isExplored(int regionX, int regionZ, int caveLayer) {
        for (LeveledRegion<?> region : regions.getUnsyncedSet()) {
            if (region.getRegionX() == regionX && region.getRegionZ() == regionZ && region.getCaveLayer() == caveLayer) {
                return true;
            }
        }
        return false;
    }
}
