/*
 * Connects Xaero's world map screen to the province overlay and editor without referencing any
 * Xaero type. The screen is recognised by class name, and its camera fields (cameraX, cameraZ,
 * scale, screenScale) are read by reflection on each call. The raw mouse and key entries act only
 * while the current screen is the map. They pass GUI-scaled mouse coordinates, the camera and the
 * window sizes to ProvinceMapOverlay and invert its "consumed" answer. Keys can toggle the map
 * overlay setting or the editor, and Esc closes an open editor.
 */
package com.sydarix.client;

import com.sydarix.SydaRix;
import com.sydarix.client.render.ProvinceMapOverlay;
import com.mojang.blaze3d.platform.Window;

import java.lang.reflect.Field;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * Xaero's World Map 的原始鼠标入口（由 MouseInputMixin 调用），以及另一条用 Fabric 屏幕事件的绘制路径。
 *
 * <p>绘制路径未注册：世界地图的叠加层由 GuiMapMixin 每帧画一次，再注册 {@link #register()} 就会画两遍。
 * {@link ScreenEvents#afterForeground} 只挂在 GuiMap 这个 {@code Screen} 上，
 * 完全不用进它内部。相机状态通过反射读取。
 */
public final class ProvinceMapHook {

    /**
     * Matched as a string and never imported, so on any screen without this class in its chain
     * isGuiMap simply returns false.
     */
    private static final String GUI_MAP_CLASS = "xaero.map.gui.GuiMap";

    private ProvinceMapHook() {}

    /**
     * 注册屏幕事件绘制路径（客户端初始化不调用它，见类注释）。
     *
     * {@link ScreenEvents#AFTER_INIT} 会在每个屏幕创建后触发，这里筛出 GuiMap
     * 再挂 {@link ScreenEvents#afterForeground}——只给这一个屏幕挂渲染回调，
     * 不影响别的界面。
     */
    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // Runs on every screen init and attaches the foreground callback only to the map
            // screen instance.
            if (!isGuiMap(screen)) return;
            ScreenEvents.afterForeground(screen).register(ProvinceMapHook::renderOverlay);
        });
    }

    /**
     * 判断是不是 Xaero 的世界地图。**沿着继承链比对完整类名**，子类也算。
     */
    private static boolean isGuiMap(Screen screen) {
        // Walks up to Object, so a screen that subclasses GuiMap also matches.
        for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
            if (GUI_MAP_CLASS.equals(c.getName())) return true;
        }
        return false;
    }

    /**
     * 通过反射读取 GuiMap 里当前的相机状态，沿继承链往上找字段。
     *
     * 拿不到时返回 0，而不是抛出异常。
     */
    private static double readDouble(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                // getDeclaredField sees only fields declared on that exact class, which is why the
                // loop climbs the hierarchy; setAccessible opens private fields.
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.getDouble(target);
            } catch (NoSuchFieldException ignored) {
                // 继续往父类找
            } catch (Throwable t) {
                SydaRix.LOGGER.warn("读不到 Xaero 世界地图的字段 {}", name, t);
                return 0;
            }
        }
        return 0;
    }

    /** 绘制总入口——读取本帧的相机/视口，交给 {@link ProvinceMapOverlay}。 */
    private static void renderOverlay(Screen screen, GuiGraphicsExtractor graphics,
                                      int mouseX, int mouseY, float tickDelta) {
        if (!isGuiMap(screen)) return;
        Minecraft client = Minecraft.getInstance();
        Font font = client.font;
        Window window = client.getWindow();
        int guiW = window.getGuiScaledWidth();
        int guiH = window.getGuiScaledHeight();

        double cameraX = readDouble(screen, "cameraX");
        double cameraZ = readDouble(screen, "cameraZ");
        double scale = readDouble(screen, "scale");
        double screenScale = readDouble(screen, "screenScale");

        // 先把变换重置成单位阵，叠加层按未变换的坐标自己定位。
        Matrix3x2fStack pose = graphics.pose();
        // pushMatrix before set saves the caller's transform, and the finally block pops it even
        // if the overlay throws.
        pose.pushMatrix();
        pose.set(new Matrix3x2f());
        try {
            // 记下本帧相机，供导出使用
            MapExporter.updateCamera(cameraX, cameraZ, scale, screenScale);
            // 精确（未取整）的 GUI 鼠标坐标
            double preciseGuiX = client.mouseHandler.getScaledXPos(window);
            double preciseGuiY = client.mouseHandler.getScaledYPos(window);
            // The overlay gets the GUI-scaled size and the real window size along with the camera
            // values.
            ProvinceMapOverlay.render(graphics, font, guiW, guiH, preciseGuiX, preciseGuiY,
                    cameraX, cameraZ, scale, screenScale,
                    window.getWidth(), window.getHeight());
        } finally {
            pose.popMatrix();
        }
    }

    // =========================================================================
    // 输入拦截
    // =========================================================================

    /**
     * 世界地图上的鼠标按下，先交给叠加层。
     * @return {@code true} = 放行交给 GuiMap；{@code false} = 已被叠加层吃掉。
     */
    public static boolean allowMouseClick(Screen screen, double mouseX, double mouseY, int button) {
        // Clicks on any other screen pass through untouched.
        if (!isGuiMap(screen)) return true;
        Window window = Minecraft.getInstance().getWindow();
        // Camera fields are read again for each click, so the overlay handles the press with the
        // camera the map shows at that moment.
        boolean consumed = ProvinceMapOverlay.onMousePressed(mouseX, mouseY, button,
                window.getGuiScaledWidth(), window.getGuiScaledHeight(),
                readDouble(screen, "cameraX"), readDouble(screen, "cameraZ"),
                readDouble(screen, "scale"), readDouble(screen, "screenScale"),
                window.getWidth(), window.getHeight());
        return !consumed;
    }

    /**
     * 鼠标松开，交给叠加层。
     *
     * <p>必须和按下成对处理，否则拖动收不到结束信号。
     * @return {@code true} = 放行；{@code false} = 已被叠加层吃掉。
     */
    public static boolean allowMouseRelease(Screen screen, double mouseX, double mouseY,
                                            int button) {
        // There is no screen check here. handleRawMouse filters by screen before calling, and the
        // overlay decides from the button alone.
        return !ProvinceMapOverlay.onMouseReleased(button);
    }

    /**
     * 世界地图里的按键，先处理本模组的快捷键。
     * @return {@code true} = 放行；{@code false} = 已处理，取消。
     */
    public static boolean allowKeyPress(KeyEvent event) {
        // The null checks cover keys that arrive before ProvinceKeys.register has run. The overlay
        // switch is saved immediately and the key is swallowed.
        if (ProvinceKeys.toggleProvinces != null && ProvinceKeys.toggleProvinces.matches(event)) {
            var settings = ProvinceSettings.get();
            settings.worldMapEnabled = !settings.worldMapEnabled;
            settings.save();
            return false; // 取消
        }
        if (ProvinceKeys.openEditor != null && ProvinceKeys.openEditor.matches(event)) {
            ProvinceEditor.toggleActive();
            return false;
        }
        // 编辑器开着时，Esc 只关编辑器，不传给地图。
        if (ProvinceEditor.isActive() && event.key() == GLFW.GLFW_KEY_ESCAPE) {
            ProvinceEditor.setActive(false);
            return false;
        }
        return true;
    }

    /** 原始按键入口：当前屏幕是世界地图时返回 true 表示按键已被吃掉。 */
    public static boolean handleRawKey(KeyEvent event) {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != null && isGuiMap(screen)) {
            // allowKeyPress answers "let it through", so its result is negated into "consumed".
            return !allowKeyPress(event);
        }
        return false;
    }

    /** 原始鼠标入口：当前屏幕是世界地图时返回 true 表示该次按下/松开已被吃掉。 */
    public static boolean handleRawMouse(int button, boolean press) {
        Minecraft client = Minecraft.getInstance();
        Screen screen = client.gui.screen();
        if (screen != null && isGuiMap(screen)) {
            Window window = client.getWindow();
            // The position comes from the mouse handler in GUI-scaled units. Every release on the
            // map is offered to the overlay, even when the matching press was not consumed.
            double mouseX = client.mouseHandler.getScaledXPos(window);
            double mouseY = client.mouseHandler.getScaledYPos(window);
            return press ? !allowMouseClick(screen, mouseX, mouseY, button)
                    : !allowMouseRelease(screen, mouseX, mouseY, button);
        }
        return false;
    }
}
