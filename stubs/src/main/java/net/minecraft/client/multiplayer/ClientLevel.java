package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's client-side level. */
public class ClientLevel extends Level {
    /**
     * Takes only the dimension here; Minecraft's ClientLevel constructor needs much more.
     */
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }
}
