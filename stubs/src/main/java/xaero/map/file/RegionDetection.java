package xaero.map.file;

/** Stand-in for Xaero's World Map's region found in saved map data. */
public class RegionDetection {
    private final int regionX;
    private final int regionZ;
    private final boolean hasHadTerrain;

    public RegionDetection(int regionX, int regionZ, boolean hasHadTerrain) {
        this.regionX = regionX;
        this.regionZ = regionZ;
        this.hasHadTerrain = hasHadTerrain;
    }

    public int getRegionX() {
        return regionX;
    }

    public int getRegionZ() {
        return regionZ;
    }

    public boolean isHasHadTerrain() {
        return hasHadTerrain;
    }
}
