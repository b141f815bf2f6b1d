package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Minecraft's window: a raw size in pixels, a GUI scale and the keys held down. */
public class Window {
    private final int width;
    private final int height;
    private final int guiScale;
    private final Set<Integer> keysDown = new HashSet<>();

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }

    /** The keys held down now, by GLFW key code. */
    public Set<Integer> keysDown() {
        return keysDown;
    }
}
