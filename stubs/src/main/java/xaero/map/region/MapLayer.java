package xaero.map.region;

import java.util.ArrayList;
import java.util.List;

import xaero.map.file.RegionDetection;

/** Stand-in for Xaero's World Map's cave layer: regions detected in saved map data (none here). */
public class MapLayer {
    private final List<RegionDetection> detected = new ArrayList<>();

    public List<RegionDetection> getLinkedCompleteWorldSaveDetectedRegions() {
        return detected;
    }
}
