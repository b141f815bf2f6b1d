package net.minecraft.client.gui;

import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.io.File;
import java.io.IOException;

/**
 * Stand-in for Minecraft's font: measures and draws with an AWT font about 8 GUI pixels tall,
 * Unifont from Debian's fonts-unifont when it is installed (so Chinese text reads), else the JDK's
 * monospaced font.
 */
public class Font {
    private static final File UNIFONT = new File("/usr/share/fonts/opentype/unifont/unifont.otf");
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, false, false);

    public final int lineHeight = 9;
    private final java.awt.Font awt = load();

    private static java.awt.Font load() {
        try {
            if (UNIFONT.isFile()) {
                return java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, UNIFONT).deriveFont(8f);
            }
        } catch (FontFormatException | IOException ignored) {
            // fall back to the JDK's font below
        }
        return new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8);
    }

    public int width(String text) {
        return text == null || text.isEmpty() ? 0 : (int) Math.ceil(awt.getStringBounds(text, CONTEXT).getWidth());
    }

    /** The longest start of {@code text} that is at most {@code width} wide. */
    public String plainSubstrByWidth(String text, int width) {
        int end = text.length();
        while (end > 0 && width(text.substring(0, end)) > width) {
            end--;
        }
        return text.substring(0, end);
    }

    /** Draws {@code text} with its top left corner at (x, y) in the graphics' units. */
    public void draw(Graphics2D graphics, String text, float x, float y, int argb) {
        graphics.setFont(awt);
        graphics.setColor(new java.awt.Color(argb, true));
        graphics.drawString(text, x, y + awt.getLineMetrics(text, CONTEXT).getAscent());
    }
}
