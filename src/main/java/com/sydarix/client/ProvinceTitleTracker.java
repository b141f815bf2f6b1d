/*
 * Called each client tick, this shows an on-screen title when the player's block column falls into
 * a different province at the configured titleTier. The last seen province id is kept in a static
 * field, so a title fires only on a change. NONE marks both "in no province" and a reset.
 * Disabling titles, having no player or level, or an empty store re-arms the tracker, so the
 * current province is announced again afterwards.
 */
package com.sydarix.client;

import com.sydarix.core.Province;
import com.sydarix.core.ProvinceStore;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * 边界切换提示：玩家越过某级行政区边界时弹标题，可选下一行副标题
 * （上一级政区）。提示的级别由 titleTier 决定。
 */
public final class ProvinceTitleTracker {

    private static final int NONE = Integer.MIN_VALUE;

    private static int lastProvinceId = NONE;

    private ProvinceTitleTracker() {
    }

    public static void tick(Minecraft minecraft) {
        ProvinceSettings settings = ProvinceSettings.get();
        if (!settings.titleEnabled || minecraft.player == null || minecraft.level == null) {
            lastProvinceId = NONE; // 重置，重新开启后在当前位置再弹一次
            return;
        }
        ProvinceStore store = ProvinceClient.data().store();
        if (store.isEmpty()) {
            lastProvinceId = NONE;
            return;
        }
        // Math.floor maps a negative coordinate to the block that contains it, so -0.5 gives -1,
        // whereas an int cast would give 0.
        int x = (int) Math.floor(minecraft.player.getX());
        int z = (int) Math.floor(minecraft.player.getZ());
        Province current = store.findAt(settings.titleTier, x, z);
        int id = current == null ? NONE : current.id();
        if (id == lastProvinceId) {
            return;
        }
        lastProvinceId = id;
        // Stepping out into no province records NONE but shows nothing, so entering any province
        // afterwards fires a title.
        if (current == null) {
            return;
        }
        String title = current.displayName(settings.titleFormat);
        if (title.isEmpty()) {
            return;
        }
        // The times are set before the title so that the new title uses the configured fade and
        // stay ticks.
        minecraft.gui.hud.setTimes(settings.titleFadeIn, settings.titleStay, settings.titleFadeOut);
        minecraft.gui.hud.setTitle(Component.literal(title));
        Province parent = current.parentId() == Province.NO_PARENT ? null : store.byId(current.parentId());
        String parentTitle = parent == null ? "" : parent.displayName(settings.titleFormat);
        if (settings.titleSubtitle && !parentTitle.isEmpty()) {
            minecraft.gui.hud.setSubtitle(Component.literal(parentTitle).withStyle(ChatFormatting.GRAY));
        } else {
            // Cleared explicitly so that an earlier parent line does not stay under the new title.
            minecraft.gui.hud.setSubtitle(Component.empty());
        }
    }
}
