package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Stand-in for Minecraft's GUI drawing: paints into an image at GUI coordinates (scaled to the
 * image by the GUI scale), filling with alpha blending, through the pose and one scissor.
 */
public class GuiGraphicsExtractor {
    private final Graphics2D graphics;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(BufferedImage image, double guiScale) {
        graphics = image.createGraphics();
        graphics.scale(guiScale, guiScale);
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        graphics.setColor(new Color(argb, true));
        graphics.fill(new Rectangle2D.Float(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(b.x - a.x), Math.abs(b.y - a.y)));
    }

    public void outline(int x, int y, int width, int height, int argb) {
        fill(x, y, x + width, y + 1, argb);
        fill(x, y + height - 1, x + width, y + height, argb);
        fill(x, y + 1, x + 1, y + height - 1, argb);
        fill(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    public void text(Font font, String text, int x, int y, int argb) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        font.draw(graphics, text, at.x, at.y, argb);
    }

    public void centeredText(Font font, String text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb);
    }

    /**
     * Sets a single clip, and disableScissor clears it entirely, whereas Minecraft keeps a stack
     * of scissors that nest by intersection and pops back to the outer one.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        graphics.setClip(x0, y0, x1 - x0, y1 - y0);
    }

    public void disableScissor() {
        graphics.setClip(null);
    }

    /** Ends drawing into the image. */
    public void dispose() {
        graphics.dispose();
    }
}
