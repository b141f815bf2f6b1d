package net.minecraft.util;

import java.nio.file.Path;

/** Stand-in for Minecraft's platform helper: there is no file manager here, so a folder is printed. */
public final class Util {
    private Util() {
    }

    /**
     * This is always LINUX, where Minecraft's detects the host system.
     */
    public static OS getPlatform() {
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        public void openPath(Path path) {
            System.out.println("[host] open folder " + path);
        }
    }
}
