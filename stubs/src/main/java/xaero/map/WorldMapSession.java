package xaero.map;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Stand-in for Xaero's World Map's session: one per joined world, kept while the client runs. The
 * client tick calls {@link #track}, which marks the region (8×8 chunks, 128 blocks) the player stands in as explored.
 */
public class WorldMapSession {
    private static final Map<String, WorldMapSession> SESSIONS = new HashMap<>();
    private static WorldMapSession current;
    private final MapProcessor processor = new MapProcessor();

    public static WorldMapSession getCurrentSession() {
        return current;
    }

    public boolean isUsable() {
        return processor.getMapWorld().getCurrentDimension() != null;
    }

    public MapProcessor getMapProcessor() {
        return processor;
    }

    public static void track(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) {
            current = null;
            return;
        }
        String world = minecraft.getSingleplayerServer() != null
                ? "save:" + minecraft.getSingleplayerServer().getServerDirectory()
                : "server:" + minecraft.getCurrentServer().ip;
        current = SESSIONS.computeIfAbsent(world, key -> new WorldMapSession());
        current.processor.getMapWorld().setCurrentDimension(minecraft.level.dimension().identifier().toString())
                .explore(Math.floorDiv((int) Math.floor(minecraft.player.getX()), 128),
                        Math.floorDiv((int) Math.floor(minecraft.player.getZ()), 128), current.processor.getCurrentCaveLayer());
    }
}
