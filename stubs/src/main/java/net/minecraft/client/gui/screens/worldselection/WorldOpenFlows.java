package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;

/** Stand-in for Minecraft's world opening: enters an existing save of {@code saves/}. */
public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void openWorld(String name, Runnable onFail) {
        if (Files.isDirectory(minecraft.gameDirectory().resolve("saves").resolve(name))) {
            minecraft.joinWorld(name);
        } else {
            onFail.run();
        }
    }
}
