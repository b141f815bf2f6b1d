package net.minecraft.client.input;

/** Stand-in for Minecraft's key event: a GLFW key code with its scan code and modifiers. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
