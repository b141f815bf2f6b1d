package net.minecraft.client.input;

/** Stand-in for Minecraft's mouse button info: the button (0 left, 1 right) and modifiers. */
public record MouseButtonInfo(int button, int modifiers) {
}
