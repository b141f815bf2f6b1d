package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * Stand-in for Fabric API's screen events: AFTER_INIT fires after every screen init, and each
 * screen has its own after-foreground event that starts empty at each init of that screen.
 */
public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>();
    private static final Map<Screen, Event<AfterForeground>> FOREGROUND = new WeakHashMap<>();

    private ScreenEvents() {
    }

    public static Event<AfterForeground> afterForeground(Screen screen) {
        return FOREGROUND.computeIfAbsent(screen, s -> new Event<>());
    }

    /** Called by the host at each init of a screen, before AFTER_INIT. */
    public static void clear(Screen screen) {
        FOREGROUND.remove(screen);
    }

    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    public interface AfterForeground {
        void afterForeground(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
