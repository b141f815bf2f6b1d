package xaero.map;

/** Stand-in for Xaero's World Map's mod class: the old-format support handed to the exporter. */
public final class WorldMap {
    public static final Object oldFormatSupport = new Object();

    private WorldMap() {
    }
}
