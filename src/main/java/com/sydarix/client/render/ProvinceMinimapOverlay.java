/*
 * Draws the same province shapes on the minimap, centred on the render position. It uses a
 * rotation-scale pair, a zoom and a visible half-width that setTransform stores in static fields.
 * Until setTransform supplies a positive width, halfWView is 0 and render returns early. Each
 * render builds a MinimapProjection with centre (0, 0) and clips drawing to a square of
 * ±halfWView.
 */
package com.sydarix.client.render;

import com.sydarix.SydaRix;
import com.sydarix.client.ProvinceClient;
import com.sydarix.client.ProvinceSettings;
import com.sydarix.core.ProvinceStore;

import net.minecraft.world.phys.Vec3;

import xaero.hud.minimap.element.render.MinimapElementGraphics;

/**
 * 小地图视图的区域数据覆盖层：在小地图画布内渲染同样的 2D 行政区域。
 * 投影在小地图画布的 GUI 量上进行，使用外部设置的旋转缩放向量与缩放。
 */
public final class ProvinceMinimapOverlay {

    /** 旋转缩放向量。 */
    private static double ps = 1.0;
    private static double pc = 0.0;
    private static double zoom = 1.0;
    /** 画布可视半宽，用作绘制裁剪范围。 */
    private static double halfWView;

    private ProvinceMinimapOverlay() {
    }

    /** 刷新投影变换与可视半宽。 */
    public static void setTransform(double a, double d, double minimapZoom, double wView) {
        ps = a;
        pc = d;
        zoom = minimapZoom;
        halfWView = wView;
    }

    public static void render(MinimapElementGraphics graphics, Vec3 renderPos) {
        if (graphics == null || renderPos == null) {
            return;
        }
        ProvinceSettings settings = ProvinceSettings.get();
        if (!settings.minimapEnabled) {
            return;
        }
        // A non-positive zoom or view width gives no usable projection or clip box, so nothing is
        // drawn.
        if (zoom <= 0.0D || halfWView <= 0.0D) {
            return;
        }
        ProvinceStore store = ProvinceClient.data().store();
        if (store == null || store.isEmpty()) {
            return;
        }
        // 中心跟随：以玩家位置为画布中心，裁剪范围取可视半宽。
        // The canvas origin is its centre, so the clip box runs from -half to +half on both axes.
        MinimapProjection projection = new MinimapProjection(0.0D, 0.0D, renderPos.x, renderPos.z,
                ps, pc, zoom);
        // Any Throwable from drawing is logged as a warning and not rethrown.
        try {
            // 小地图上不按层级过滤，传 tier 0
            ProvinceRenderer.drawShapes(graphics::fill, store, settings, projection,
                    -halfWView, -halfWView, halfWView, halfWView, zoom, 0);
        } catch (Throwable throwable) {
            SydaRix.LOGGER.warn("小地图区划绘制失败", throwable);
        }
    }
}
