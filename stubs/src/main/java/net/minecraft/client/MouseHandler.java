package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

/**
 * Stand-in for Minecraft's mouse handler: keeps the cursor in raw window pixels and hands
 * presses, releases, drags and the wheel to the open screen at GUI coordinates.
 */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int heldButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double getScaledXPos(Window window) {
        return xpos * window.getGuiScaledWidth() / window.getWidth();
    }

    public double getScaledYPos(Window window) {
        return ypos * window.getGuiScaledHeight() / window.getHeight();
    }

    /** A button press (action 1) or release (action 0). */
    public void onButton(long window, MouseButtonInfo info, int action) {
        heldButton = action == 1 ? info.button() : -1;
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            return;
        }
        MouseButtonEvent event = new MouseButtonEvent(getScaledXPos(minecraft.getWindow()), getScaledYPos(minecraft.getWindow()), info);
        if (action == 1) {
            // Never reports a double click, unlike Minecraft's mouse handler.
            screen.mouseClicked(event, false);
        } else if (action == 0) {
            screen.mouseReleased(event);
        }
    }

    /** The cursor moves to raw pixel (x, y); with a button held the open screen gets a drag. */
    public void onMove(long window, double x, double y) {
        Window w = minecraft.getWindow();
        double oldX = getScaledXPos(w);
        double oldY = getScaledYPos(w);
        xpos = x;
        ypos = y;
        Screen screen = minecraft.gui.screen();
        if (screen != null && heldButton >= 0) {
            screen.mouseDragged(new MouseButtonEvent(getScaledXPos(w), getScaledYPos(w), new MouseButtonInfo(heldButton, 0)),
                    getScaledXPos(w) - oldX, getScaledYPos(w) - oldY);
        }
    }

    public void onScroll(long window, double horizontal, double vertical) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            // Passes raw wheel amounts; Minecraft first applies its scroll sensitivity option.
            screen.mouseScrolled(getScaledXPos(minecraft.getWindow()), getScaledYPos(minecraft.getWindow()), horizontal, vertical);
        }
    }
}
