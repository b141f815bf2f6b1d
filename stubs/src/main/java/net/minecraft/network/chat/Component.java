package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Stand-in for Minecraft's text component: plain text with one colour. */
public final class Component {
    private final String text;
    private final ChatFormatting style;

    private Component(String text, ChatFormatting style) {
        this.text = text;
        this.style = style;
    }

    /**
     * Starts white here, where Minecraft's literal carries an empty style with no colour.
     */
    public static Component literal(String text) {
        return new Component(text, ChatFormatting.WHITE);
    }

    public static Component empty() {
        return literal("");
    }

    public Component withStyle(ChatFormatting formatting) {
        return new Component(text, formatting);
    }

    public String getString() {
        return text;
    }

    public int color() {
        return 0xFF000000 | style.color();
    }
}
