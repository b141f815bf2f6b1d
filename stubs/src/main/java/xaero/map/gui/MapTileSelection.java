package xaero.map.gui;

/** Stand-in for Xaero's World Map's chunk selection: from a start chunk to an end chunk, inclusive. */
public class MapTileSelection {
    private final int startX;
    private final int startZ;
    private int endX;
    private int endZ;

    public MapTileSelection(int startX, int startZ) {
        this.startX = startX;
        this.startZ = startZ;
        this.endX = startX;
        this.endZ = startZ;
    }

    public void setEnd(int endX, int endZ) {
        this.endX = endX;
        this.endZ = endZ;
    }

    public int getLeft() {
        return Math.min(startX, endX);
    }

    public int getTop() {
        return Math.min(startZ, endZ);
    }

    public int getRight() {
        return Math.max(startX, endX);
    }

    public int getBottom() {
        return Math.max(startZ, endZ);
    }
}
