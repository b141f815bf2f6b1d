package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's key binding: a name, a default key and a controls category. */
public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int key;
    private final Category category;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
    }

    public boolean matches(KeyEvent event) {
        // Checks the default key as a keysym only; Minecraft also matches scancodes and rebound
        // keys.
        return type == InputConstants.Type.KEYSYM && event.key() == key;
    }

    public String getName() {
        return name;
    }

    public int key() {
        return key;
    }

    public Category category() {
        return category;
    }

    /** A group of bindings in the controls list. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
