/*
 * Adds a province overlay and its editor controls to the GuiMap screen by injecting into its
 * render, mouse and key handlers. Each hook reads the map's shadowed camera position, zoom and
 * screen scale, so the overlay works with the same view the map shows. Rendering first passes that
 * camera to MapExporter, then draws the overlay over the finished map. Input hooks run before
 * GuiMap's own code and cancel it by returning true whenever the overlay or a province key handles
 * the event.
 */
package com.sydarix.mixin;

import com.sydarix.client.MapExporter;
import com.sydarix.client.ProvinceEditor;
import com.sydarix.client.ProvinceKeys;
import com.sydarix.client.ProvinceSettings;
import com.sydarix.client.render.ProvinceMapOverlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.gui.GuiMap;

@Mixin(GuiMap.class)
public abstract class GuiMapMixin {

    /**
     * These mirror GuiMap's live view state and are read fresh on every hook, so the overlay never
     * keeps its own stale copy.
     */
    @Shadow private double cameraX;
    @Shadow private double cameraZ;
    @Shadow private double scale;
    @Shadow private double screenScale;

    /**
     * Injecting at TAIL draws the overlay after the map, so it sits on top.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void sydarix$renderOverlay(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }

        Font font = mc.font;
        int windowWidth = mc.getWindow().getGuiScaledWidth();
        int windowHeight = mc.getWindow().getGuiScaledHeight();
        Matrix3x2fStack pose = graphics.pose();
        // Pushing before the reset and popping in finally keeps GuiMap's pose stack balanced even
        // if overlay rendering throws.
        pose.pushMatrix();
        // Draw the overlay in plain GUI coordinates, independent of the map's transform
        pose.set(new Matrix3x2f());
        try {
            // The camera is stored before rendering so MapExporter holds this frame's view.
            MapExporter.updateCamera(cameraX, cameraZ, scale, screenScale);
            // Fractional scaled mouse positions are used instead of the integer mouseX and mouseY
            // parameters.
            double preciseMouseX = mc.mouseHandler.getScaledXPos(mc.getWindow());
            double preciseMouseY = mc.mouseHandler.getScaledYPos(mc.getWindow());
            ProvinceMapOverlay.render(graphics, font, windowWidth, windowHeight, preciseMouseX, preciseMouseY, cameraX, cameraZ, scale, screenScale, mc.getWindow().getWidth(), mc.getWindow().getHeight());
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * Because this runs at HEAD and is cancellable, setting a return value skips GuiMap's click
     * handling; unconsumed clicks fall through to it.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void sydarix$mouseClicked(MouseButtonEvent event, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        // Both GUI-scaled and raw window pixel sizes are passed, matching the render call.
        boolean consumed = ProvinceMapOverlay.onMousePressed(event.x(), event.y(), event.button(),
                mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(),
                cameraX, cameraZ, scale, screenScale, mc.getWindow().getWidth(), mc.getWindow().getHeight());
        if (consumed) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "mouseReleased", at = @At("HEAD"), cancellable = true)
    private void sydarix$mouseReleased(MouseButtonEvent event, CallbackInfoReturnable<Boolean> cir) {
        // A release the overlay claims returns true without reaching GuiMap.
        if (ProvinceMapOverlay.onMouseReleased(event.button())) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void sydarix$keyPressed(KeyEvent event, CallbackInfoReturnable<Boolean> cir) {
        // Key mappings are null-checked because they may not be registered yet.
        if (ProvinceKeys.toggleProvinces != null && ProvinceKeys.toggleProvinces.matches(event)) {
            ProvinceSettings settings = ProvinceSettings.get();
            // The toggle is saved at once, so it persists without further action.
            settings.worldMapEnabled = !settings.worldMapEnabled;
            settings.save();
            cir.setReturnValue(true);
            return;
        }
        if (ProvinceKeys.openEditor != null && ProvinceKeys.openEditor.matches(event)) {
            ProvinceEditor.toggleActive();
            cir.setReturnValue(true);
            return;
        }
        // Escape leaves the editor instead of closing the map
        if (ProvinceEditor.isActive() && event.key() == GLFW.GLFW_KEY_ESCAPE) {
            // Other keys, and Escape outside the editor, still reach GuiMap's handler.
            ProvinceEditor.setActive(false);
            cir.setReturnValue(true);
        }
    }
}
