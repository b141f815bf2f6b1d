/*
 * Ticks run only on a tick command, and frames are drawn only after an input command or for a
 * shot, whereas Minecraft's own loop ticks and renders continuously; input goes straight to the
 * mouse handler or to the open screen rather than arriving through GLFW callbacks.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;

import xaero.map.gui.GuiMap;

/**
 * The stand-in client's start and input: creates the client, calls the mod's "main" then "client"
 * entrypoints as Fabric Loader does, then runs the typed commands of the HOST.md list, one a
 * line, with a frame rendered after each input; each prints what it did and the screen open after it.
 */
public final class Client {
    private static final Map<String, Integer> NAMED_KEYS = Map.ofEntries(
            Map.entry("ESCAPE", GLFW.GLFW_KEY_ESCAPE), Map.entry("ENTER", GLFW.GLFW_KEY_ENTER),
            Map.entry("KP_ENTER", GLFW.GLFW_KEY_KP_ENTER), Map.entry("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE),
            Map.entry("TAB", GLFW.GLFW_KEY_TAB), Map.entry("SPACE", GLFW.GLFW_KEY_SPACE),
            Map.entry("LEFT_SHIFT", GLFW.GLFW_KEY_LEFT_SHIFT), Map.entry("RIGHT_SHIFT", GLFW.GLFW_KEY_RIGHT_SHIFT));
    private static Minecraft mc;

    private Client() {
    }

    public static void main(JsonObject mod, String[] args) throws Exception {
        mc = new Minecraft();
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(name.getAsString())).onInitialize();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(name.getAsString())).onInitializeClient();
        }
        for (KeyMapping key : KeyMappingHelper.registered()) {
            System.out.println("[host] key " + key.getName() + " = " + GLFW_NAME(key.key()) + " in " + key.category().id());
        }
        try (BufferedReader in = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null && mc.isRunning(); line = in.readLine()) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String command = line.split("\\s+", 2)[0];
                String done = run(command, line.contains(" ") ? line.substring(line.indexOf(' ') + 1).strip() : "");
                if (!Set.of("tick", "shot", "quit").contains(command)) {
                    mc.renderFrame(); // a player's inputs are always a frame apart
                }
                Screen screen = mc.gui.screen();
                System.out.println("> " + done + " | screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
            }
        }
        System.out.println("[host] client stopped");
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className, true, Client.class.getClassLoader()).getDeclaredConstructor().newInstance();
    }

    private static String GLFW_NAME(int key) {
        return key >= 'A' && key <= 'Z' ? String.valueOf((char) key) : Integer.toString(key);
    }

    private static String run(String command, String rest) throws Exception {
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (command) {
            case "world" -> mc.joinWorld(rest);
            case "server" -> mc.joinServer(rest);
            case "dimension" -> mc.setDimension(rest);
            case "leave" -> mc.leave();
            case "player" -> mc.player.setPos(Double.parseDouble(a[0]), Double.parseDouble(a[1]));
            case "tick" -> {
                int n = a.length > 0 ? Integer.parseInt(a[0]) : 1;
                for (int i = 0; i < n && mc.isRunning(); i++) {
                    mc.tick();
                }
            }
            case "map" -> mc.setScreenAndShow(new GuiMap(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2])));
            case "key" -> {
                key(rest, true);
                key(rest, false);
            }
            case "hold" -> key(rest, true);
            case "release" -> key(rest, false);
            case "type" -> {
                Screen screen = mc.gui.screen();
                for (char c : rest.toCharArray()) {
                    if (screen != null) {
                        screen.charTyped(c);
                    }
                }
            }
            case "click" -> {
                moveTo(a[0], a[1]);
                int button = a.length > 2 ? Integer.parseInt(a[2]) : 0;
                // Window handle 0 is passed here, where Minecraft's mouse handler acts only on
                // events carrying its own window's handle.
                mc.mouseHandler.onButton(0L, new MouseButtonInfo(button, 0), 1);
                mc.mouseHandler.onButton(0L, new MouseButtonInfo(button, 0), 0);
            }
            case "press" -> {
                moveTo(a[0], a[1]);
                mc.mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 1);
            }
            case "move" -> moveTo(a[0], a[1]);
            case "up" -> {
                moveTo(a[0], a[1]);
                mc.mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 0);
            }
            case "scroll" -> {
                moveTo(a[0], a[1]);
                mc.mouseHandler.onScroll(0L, 0, Double.parseDouble(a[2]));
            }
            case "shot" -> {
                Path file = Path.of(rest).toAbsolutePath();
                if (file.getParent() != null) {
                    Files.createDirectories(file.getParent());
                }
                ImageIO.write(mc.renderFrame(), "png", file.toFile());
            }
            case "quit" -> mc.stop();
            default -> {
                return "unknown command " + command;
            }
        }
        return command + (rest.isEmpty() ? "" : " " + rest);
    }

    private static void moveTo(String x, String y) {
        int scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.onMove(0L, Double.parseDouble(x) * scale, Double.parseDouble(y) * scale);
    }

    private static void key(String name, boolean down) {
        int code = NAMED_KEYS.getOrDefault(name, name.length() == 1 ? (int) Character.toUpperCase(name.charAt(0)) : GLFW.GLFW_KEY_UNKNOWN);
        // A release only drops the key from the held set and reaches no screen, whereas Minecraft
        // also calls the open screen's keyReleased.
        if (!down) {
            mc.getWindow().keysDown().remove(code);
            return;
        }
        mc.getWindow().keysDown().add(code);
        boolean shift = mc.getWindow().keysDown().contains(GLFW.GLFW_KEY_LEFT_SHIFT) || mc.getWindow().keysDown().contains(GLFW.GLFW_KEY_RIGHT_SHIFT);
        Screen screen = mc.gui.screen();
        if (screen != null) {
            // The scan code is always 0 and shift is the only modifier set, where Minecraft passes
            // GLFW's own scan code and modifier bits.
            screen.keyPressed(new KeyEvent(code, 0, shift ? GLFW.GLFW_MOD_SHIFT : 0));
        }
    }
}
