package com.sydarix.mixin;

import com.sydarix.client.ProvinceMapHook;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Перехват нажатия мыши до любой другой обработки.
// onButton получает MouseButtonInfo, поэтому берём кнопку через info.button().
@Mixin(MouseHandler.class)
public abstract class MouseInputMixin {

    /**
     * Cancellable HEAD injection lets a handled click be consumed before vanilla input processing
     * ever sees it.
     */
    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void sydarix$onButton(long window, MouseButtonInfo info, int action, CallbackInfo ci) {
        // press=1, release=0; другие action'ы игнорируем.
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_RELEASE) {
            // Repeat and other action codes fall through to normal handling untouched.
            return;
        }
        // The boolean passed is true for press and false for release.
        if (ProvinceMapHook.handleRawMouse(info.button(), action == GLFW.GLFW_PRESS)) {
            ci.cancel();  // событие обработано, дальше не передаём
        }
    }
}
