package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

/** Stand-in for Minecraft's in-game GUI: the open screen and the HUD. */
public class Gui {
    public final Hud hud = new Hud();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    /** Set by the client when a screen is shown or closed. */
    public void setScreen(Screen screen) {
        this.screen = screen;
    }
}
