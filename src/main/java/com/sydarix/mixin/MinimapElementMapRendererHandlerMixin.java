/*
 * Runs at the end of the minimap map renderer's prepareRender and passes its four arguments
 * unchanged to ProvinceMinimapOverlay.setTransform, so the overlay receives the values from each
 * prepareRender call.
 */
package com.sydarix.mixin;

import com.sydarix.client.render.ProvinceMinimapOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler;

// Запоминаем параметры преобразования карты после prepareRender, чтобы затем
// проецировать полигоны провинций на миникарту.
@Mixin(MinimapElementMapRendererHandler.class)
public class MinimapElementMapRendererHandlerMixin {

    /**
     * The TAIL hook fires after the original method body has run, and it never cancels the call.
     */
    @Inject(method = "prepareRender(DDDF)V", at = @At("TAIL"))
    private void sydarix$captureTransform(double ps, double pc, double zoom, float halfWView, CallbackInfo ci) {
        ProvinceMinimapOverlay.setTransform(ps, pc, zoom, halfWView);
    }
}
