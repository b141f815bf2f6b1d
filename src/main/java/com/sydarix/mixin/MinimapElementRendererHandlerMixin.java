/*
 * Runs at the start of the minimap element renderer's render call and, only when the shadowed
 * location is IN_MINIMAP, passes the shadowed graphics object and the render position to
 * ProvinceMinimapOverlay.render. Because the hook fires at HEAD, the province shapes are drawn
 * before the body of render runs.
 */
package com.sydarix.mixin;

import com.sydarix.client.render.ProvinceMinimapOverlay;
import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.hud.minimap.element.render.MinimapElementGraphics;
import xaero.hud.minimap.element.render.MinimapElementRenderLocation;
import xaero.hud.minimap.element.render.MinimapElementRendererHandler;

// Полигоны провинций рисуем в начале рендера элементов xaero-миникарты.
@Mixin(MinimapElementRendererHandler.class)
public class MinimapElementRendererHandlerMixin {

    /**
     * A shadowed field of the target class that the hook reads when it fires and passes on without
     * changing.
     */
    @Shadow
    protected MinimapElementGraphics guiGraphics;
    @Shadow
    protected MinimapElementRenderLocation location;

    /**
     * Of the hook's arguments, only renderPos is used, and ci is never cancelled, so the original
     * render always proceeds.
     */
    @Inject(method = "render(Lnet/minecraft/world/phys/Vec3;FLcom/mojang/blaze3d/pipeline/RenderTarget;DLnet/minecraft/resources/ResourceKey;)V",
            at = @At("HEAD"))
    private void sydarix$drawProvinces(Vec3 renderPos, float partialTick, RenderTarget renderTarget,
                                          double scale, ResourceKey<Level> dimension, CallbackInfo ci) {
        // Фигуры рисуем только внутри миникарты.
        if (location != MinimapElementRenderLocation.IN_MINIMAP) {
            // For any other location the hook draws nothing, and the original render still runs.
            return;
        }
        ProvinceMinimapOverlay.render(guiGraphics, renderPos);
    }
}
