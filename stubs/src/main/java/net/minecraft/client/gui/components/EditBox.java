package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Stand-in for Minecraft's text field: typed text up to a length, backspace, and drawing. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        setValue(value);
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    public int getInnerWidth() {
        return width - 8;
    }

    /**
     * Appends only at the end and filters no characters, unlike Minecraft's field, which inserts
     * at its cursor and drops characters not allowed in chat.
     */
    @Override
    public boolean charTyped(char c) {
        if (!focused || value.length() >= maxLength) {
            return false;
        }
        value += c;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (focused && event.key() == GLFW.GLFW_KEY_BACKSPACE && !value.isEmpty()) {
            value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
            return true;
        }
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        graphics.outline(x, y, width, height, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.text(font, font.plainSubstrByWidth(value, getInnerWidth()), x + 4, y + (height - 8) / 2, textColor);
    }
}
