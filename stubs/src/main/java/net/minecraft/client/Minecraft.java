/*
 * Draws each frame into an AWT image in a fixed 1280×720 window at GUI scale 2, unlike Minecraft.
 * A flat ground colour takes the place of the world, and the client draws a minimap square itself,
 * which vanilla Minecraft never does.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

import xaero.hud.minimap.element.render.MinimapElementGraphics;
import xaero.hud.minimap.element.render.MinimapElementRenderLocation;
import xaero.hud.minimap.element.render.MinimapElementRendererHandler;
import xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler;
import xaero.map.WorldMapSession;

/**
 * Stand-in for the Minecraft client: the game folder, window, font, mouse, open screen and HUD,
 * the joined world (a save or a server entry), and the loop the launcher drives: each tick fires
 * END_CLIENT_TICK and renders one frame (ground, minimap, HUD title, then the open screen with its
 * after-foreground callbacks).
 */
public class Minecraft {
    private static final int MINIMAP_HALF = 57;
    private static final double MINIMAP_ZOOM = 1.0;
    private static Minecraft instance;

    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public LocalPlayer player;
    public ClientLevel level;
    private final Window window = new Window(1280, 720, 2);
    private final ResourceManager resourceManager = new ResourceManager();
    private final Path gameDir = FabricLoader.getInstance().getGameDir();
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private boolean running = true;
    private BufferedImage frame;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    public Path gameDirectory() {
        return gameDir;
    }

    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
        if (screen == null) {
            return;
        }
        int width = window.getGuiScaledWidth();
        int height = window.getGuiScaledHeight();
        ScreenEvents.clear(screen);
        screen.init(this, width, height);
        for (ScreenEvents.AfterInit listener : ScreenEvents.AFTER_INIT.listeners()) {
            listener.afterInit(this, screen, width, height);
        }
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Enters the single player save {@code saves/<name>}, made if it is new. */
    public void joinWorld(String name) {
        Path save = gameDir.resolve("saves").resolve(name);
        try {
            Files.createDirectories(save);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        singleplayerServer = new IntegratedServer(save);
        currentServer = null;
        enter();
    }

    /** Joins a server entry with this address (nothing connects anywhere). */
    public void joinServer(String address) {
        currentServer = new ServerData(address, address);
        singleplayerServer = null;
        enter();
    }

    private void enter() {
        setDimension("minecraft:overworld");
        player = new LocalPlayer();
        setScreenAndShow(null);
    }

    public void setDimension(String id) {
        level = new ClientLevel(ResourceKey.create(Identifier.parse(id)));
    }

    /** Back to the title screen. */
    public void leave() {
        level = null;
        player = null;
        singleplayerServer = null;
        currentServer = null;
        setScreenAndShow(null);
    }

    public void tick() {
        gui.hud.tick();
        WorldMapSession.track(this);
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(this);
        }
        // Here one frame is rendered per tick, while Minecraft renders frames in its own loop at
        // the frame rate, apart from ticks.
        renderFrame();
    }

    /** The last frame rendered, rendering one if there is none yet. */
    public BufferedImage frame() {
        return frame == null ? renderFrame() : frame;
    }

    public BufferedImage renderFrame() {
        BufferedImage image = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image, window.getGuiScale());
        int width = window.getGuiScaledWidth();
        int height = window.getGuiScaledHeight();
        int mouseX = (int) mouseHandler.getScaledXPos(window);
        int mouseY = (int) mouseHandler.getScaledYPos(window);
        graphics.fill(0, 0, width, height, level == null ? 0xFF20242C : 0xFF5B7F3A);
        if (level != null && player != null) {
            renderMinimap(graphics, width - MINIMAP_HALF - 4, MINIMAP_HALF + 4);
        }
        gui.hud.render(graphics, font, width, height);
        Screen screen = gui.screen();
        if (screen != null) {
            // The partial tick is always 0 here, whereas Minecraft passes the fraction of a tick
            // elapsed since the last one.
            screen.extractBackground(graphics, mouseX, mouseY, 0f);
            screen.extractRenderState(graphics, mouseX, mouseY, 0f);
            for (ScreenEvents.AfterForeground listener : ScreenEvents.afterForeground(screen).listeners()) {
                listener.afterForeground(screen, graphics, mouseX, mouseY, 0f);
            }
        }
        graphics.dispose();
        frame = image;
        return image;
    }

    /** Xaero's minimap: a north-up square centred on the player. */
    private void renderMinimap(GuiGraphicsExtractor graphics, int centerX, int centerY) {
        graphics.fill(centerX - MINIMAP_HALF, centerY - MINIMAP_HALF, centerX + MINIMAP_HALF, centerY + MINIMAP_HALF, 0xFF3A5A2A);
        new MinimapElementMapRendererHandler().prepareRender(1.0, 0.0, MINIMAP_ZOOM, MINIMAP_HALF);
        MinimapElementGraphics minimap = new MinimapElementGraphics(graphics, centerX, centerY, MINIMAP_HALF);
        new MinimapElementRendererHandler(minimap, MinimapElementRenderLocation.IN_MINIMAP)
                .render(new Vec3(player.getX(), player.getY(), player.getZ()), 0f, null, MINIMAP_ZOOM, level.dimension());
        graphics.outline(centerX - MINIMAP_HALF - 1, centerY - MINIMAP_HALF - 1, MINIMAP_HALF * 2 + 2, MINIMAP_HALF * 2 + 2, 0xFF000000);
    }
}
