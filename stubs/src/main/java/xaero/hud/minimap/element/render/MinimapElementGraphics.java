package xaero.hud.minimap.element.render;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Stand-in for Xaero's Minimap's element graphics: coordinates relative to the minimap's centre,
 * clipped to its square and painted into the frame.
 */
public class MinimapElementGraphics {
    private final GuiGraphicsExtractor frame;
    private final int centerX;
    private final int centerY;
    private final int half;

    public MinimapElementGraphics(GuiGraphicsExtractor frame, int centerX, int centerY, int half) {
        this.frame = frame;
        this.centerX = centerX;
        this.centerY = centerY;
        this.half = half;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        int left = Math.max(-half, Math.min(x0, x1));
        int top = Math.max(-half, Math.min(y0, y1));
        int right = Math.min(half, Math.max(x0, x1));
        int bottom = Math.min(half, Math.max(y0, y1));
        if (left < right && top < bottom) {
            frame.fill(centerX + left, centerY + top, centerX + right, centerY + bottom, argb);
        }
    }
}
