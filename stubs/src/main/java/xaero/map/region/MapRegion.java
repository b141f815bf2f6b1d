package xaero.map.region;

/** Stand-in for Xaero's World Map's full-detail region; the stand-in makes one where the player has been. */
public class MapRegion extends LeveledRegion<MapRegion> {
    public MapRegion(int regionX, int regionZ, int caveLayer) {
        super(regionX, regionZ, caveLayer, 0);
    }

    /** A region the player has been in has had terrain mapped. */
    public boolean hasHadTerrain() {
        return true;
    }
}
