package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.world.level.storage.LevelResource;

/** Stand-in for Minecraft's single player server: the open save folder {@code saves/<name>}. */
public class IntegratedServer {
    private final Path saveDir;

    public IntegratedServer(Path saveDir) {
        this.saveDir = saveDir;
    }

    public Path getWorldPath(LevelResource resource) {
        return saveDir.resolve(resource.id()).normalize();
    }

    /**
     * This gives the save folder, where Minecraft's gives the game directory.
     */
    public Path getServerDirectory() {
        return saveDir;
    }
}
