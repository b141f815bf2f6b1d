package xaero.map.region;

/** Stand-in for Xaero's World Map's region at a detail level (0 = full detail). */
public abstract class LeveledRegion<T extends LeveledRegion<T>> {
    private final int regionX;
    private final int regionZ;
    private final int caveLayer;
    private final int level;

    protected LeveledRegion(int regionX, int regionZ, int caveLayer, int level) {
        this.regionX = regionX;
        this.regionZ = regionZ;
        this.caveLayer = caveLayer;
        this.level = level;
    }

    public int getRegionX() {
        return regionX;
    }

    public int getRegionZ() {
        return regionZ;
    }

    public int getCaveLayer() {
        return caveLayer;
    }

    public int getLevel() {
        return level;
    }
}
