package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

/** Stand-in for Minecraft's screenshot: the current frame as a PNG under {@code screenshots/}. */
public final class Screenshot {
    private Screenshot() {
    }

    /** {@code announce} asks for a chat message, which this stand-in has not: it prints the path. */
    public static void grab(Minecraft minecraft, boolean announce) {
        Path dir = minecraft.gameDirectory().resolve("screenshots");
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
        Path file = dir.resolve(stamp + ".png");
        for (int i = 1; Files.exists(file); i++) {
            file = dir.resolve(stamp + "_" + i + ".png");
        }
        try {
            Files.createDirectories(dir);
            // Renders a new frame, where Minecraft copies the pixels already in its render target.
            ImageIO.write(minecraft.renderFrame(), "png", file.toFile());
            System.out.println("[host] screenshot saved as " + file);
        } catch (IOException e) {
            System.out.println("[host] screenshot failed: " + e);
        }
    }
}
