package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

/** Stand-in for Minecraft's input constants: key types, the mod's key codes and held-key queries. */
public final class InputConstants {
    public static final int KEY_P = GLFW.GLFW_KEY_P;
    public static final int KEY_R = GLFW.GLFW_KEY_R;

    private InputConstants() {
    }

    public static boolean isKeyDown(Window window, int key) {
        // Reads the stub's own set; Minecraft asks GLFW for the key state.
        return window.keysDown().contains(key);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }
}
