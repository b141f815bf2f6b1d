package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's HUD titles: records title, subtitle and times, prints them when set,
 * and shows them on the frame for fade-in + stay + fade-out ticks.
 */
public class Hud {
    private Component title;
    private Component subtitle = Component.empty();
    private int fadeIn = 10;
    private int stay = 70;
    private int fadeOut = 20;
    private int ticksLeft;

    public void setTimes(int fadeIn, int stay, int fadeOut) {
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
        System.out.println("[hud] times " + fadeIn + "/" + stay + "/" + fadeOut);
    }

    public void setTitle(Component title) {
        this.title = title;
        ticksLeft = fadeIn + stay + fadeOut;
        System.out.println("[hud] title: " + title.getString());
    }

    public void setSubtitle(Component subtitle) {
        this.subtitle = subtitle;
        System.out.println("[hud] subtitle: " + subtitle.getString());
    }

    /** One client tick passes. */
    public void tick() {
        if (ticksLeft > 0) {
            ticksLeft--;
        }
    }

    /** Draws the title, and the subtitle below it, in the middle of the frame while shown. */
    public void render(GuiGraphicsExtractor graphics, Font font, int width, int height) {
        if (ticksLeft <= 0 || title == null) {
            return;
        }
        // Drawn at full strength throughout; Minecraft fades the title in and out and scales it
        // up.
        graphics.centeredText(font, title.getString(), width / 2, height / 2 - 20, title.color());
        graphics.centeredText(font, subtitle.getString(), width / 2, height / 2 - 8, subtitle.color());
    }
}
