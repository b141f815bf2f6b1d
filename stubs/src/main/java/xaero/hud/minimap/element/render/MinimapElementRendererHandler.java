package xaero.hud.minimap.element.render;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Xaero's Minimap's element renderer: draws the minimap's elements (the player marker). */
public class MinimapElementRendererHandler {
    protected MinimapElementGraphics guiGraphics;
    protected MinimapElementRenderLocation location;

    public MinimapElementRendererHandler(MinimapElementGraphics guiGraphics, MinimapElementRenderLocation location) {
        this.guiGraphics = guiGraphics;
        this.location = location;
    }

    public void render(Vec3 renderPos, float partialTick, RenderTarget renderTarget, double scale, ResourceKey<Level> dimension) {
        guiGraphics.fill(-2, -2, 2, 2, 0xFFFFFFFF);
    }
}
