/*
 * Holds the province editor's client state in static fields and turns UI actions into changes on
 * the shared store. A round is startEdit or createAndSelect to open an EditSession on one
 * province, onPress/onDrag/onRelease to paint its area, then commit to write the area delta and
 * the cached name, level key and color back. Each store-changing action snapshots the whole store
 * before mutating, then pushes that with an after snapshot onto one history, so undo restores the
 * entire store. Tier switches, deletes, undo and world changes can drop the session to null, and
 * most actions report through the status string.
 */
package com.sydarix.client;

import com.sydarix.core.Province;
import com.sydarix.core.ProvinceStore;
import com.sydarix.edit.EditHistory;
import com.sydarix.edit.EditSession;
import com.sydarix.edit.EditTool;

import net.minecraft.nbt.CompoundTag;

/**
 * 编辑器的客户端状态 Holder：store/会话/撤销/笔刷状态都收在这里。
 *
 * 这样独立屏幕和叠加层才能共用同一份状态：在世界地图里点一笔画的范围，
 * 会落进同一个 EditSession，和编辑屏幕画的完全是同一套机制。
 *
 * 坐标约定：{@link #onPress}/{@link #onDrag} 必须收到**世界坐标**。
 * 两个调用方各自负责换算。
 */
public final class ProvinceEditor {

    private ProvinceEditor() {}

    /** 新建区划时默认的颜色。 */
    public static final int DEFAULT_COLOR = 0x4FA3FF;

    /** 撤销历史最多保留的步数。 */
    public static final int HISTORY_LIMIT = 64;

    /** 笔刷粗细 = 屏幕上的像素数。 */
    public static final int MIN_BRUSH_PIXELS = 2;
    public static final int MAX_BRUSH_PIXELS = 48;

    /**
     * One history for the whole client, whichever screen calls in. Its entries hold whole-store
     * CompoundTag snapshots, and onWorldChanged empties it because they describe a single world.
     */
    private static final EditHistory<CompoundTag> HISTORY = new EditHistory<>(HISTORY_LIMIT);

    private static boolean active;
    /**
     * Null until startEdit succeeds. The paint, clear, cancel and commit methods check it first
     * and return early, some with a status message.
     */
    private static EditSession session;
    /**
     * Kept here as well as in the session so the choice survives when the session is replaced;
     * startEdit and every press copy it into the session.
     */
    private static EditTool tool = EditTool.SELECT_BRUSH;
    /** 编辑页当前在看第几级。与 shownTier 是两件事。 */
    private static int viewTier = 1;
    /** 新建/修改时用的颜色预览。 */
    private static int newColor = DEFAULT_COLOR;
    private static String newNameZh = "";
    private static String newNameEn = "";
    private static String newLevelKey = "province";
    /** 编辑器底部给用户看的一句话（"选中 564 块"、"撤销成功"等）。 */
    private static String status = "";
    /** 每次按下设为 true，释放设为 false——让叠加层知道有没有在画。 */
    private static boolean dragging;
    /**
     * 当前地图的屏幕缩放（屏幕像素 / 世界块），用来把笔刷的屏幕像素宽度
     * 换算成世界块。
     *
     * 任何人只要改了地图缩放/画布大小就该更新它，否则笔刷粗细就不跟手。
     */
    private static double pixelScale = 1.0;

    // =========================================================================
    // 基础状态访问
    // =========================================================================

    public static boolean isActive() { return active; }

    /**
     * Closing the editor also clears dragging, so a release that arrives afterwards skips
     * session.onRelease and the status refresh.
     */
    public static void setActive(boolean value) {
        active = value;
        if (!value) dragging = false;
    }

    public static void toggleActive() { setActive(!active); }

    /**
     * Resolved on each call rather than cached, so after a world change callers see the current
     * store.
     */
    public static ProvinceStore store() { return ProvinceClient.data().store(); }

    // =========================================================================
    // 颜色分配
    // =========================================================================

    /**
     * 染料色板——按游戏里的 16 种染料色做分配，而不是随机 RGB。
     */
    public static final int[] DYE_PALETTE = {
            0xFFFFFF, // 白
            0xF9801D, // 橙
            0xC74EBD, // 品红
            0x3AB3DA, // 淡蓝
            0xFED83D, // 黄
            0x80C71F, // 黄绿
            0xF38BAA, // 粉
            0x474F52, // 灰
            0x9D9D97, // 淡灰
            0x169C9C, // 青
            0x8932B8, // 紫
            0x3C44AA, // 蓝
            0x835432, // 棕
            0x5E7C16, // 绿
            0xB02E26, // 红
            0x1D1D21, // 黑
    };

    /**
     * Math.random() is in [0, 1), so the product floors to an index from 0 to 15 and each of the
     * 16 dye colors is equally likely.
     */
    public static int randomColor() {
        return DYE_PALETTE[(int) (Math.random() * DYE_PALETTE.length) % DYE_PALETTE.length];
    }

    /** 直接把一块区划改名/改级别/改色——不改范围，不进编辑会话。 */
    public static boolean rename(int provinceId, String nameZh, String nameEn, String levelKey, int color) {
        ProvinceStore store = store();
        Province target = store.byId(provinceId);
        if (target == null) {
            status = "找不到这块区划";
            return false;
        }
        // The snapshot is taken before the province is touched so the history entry can restore
        // the old name, level and color.
        CompoundTag before = ProvinceClient.data().snapshot();
        // Null names become empty strings and surrounding whitespace is trimmed. The color mask
        // drops bits above 24, so 0xFF4FA3FF is stored as 0x4FA3FF.
        target.setNameZh(nameZh == null ? "" : nameZh.trim());
        target.setNameEn(nameEn == null ? "" : nameEn.trim());
        target.setLevelKey(levelKey);
        target.setColor(color & 0xFFFFFF);
        // push takes the after snapshot itself, so it must come after all four setters.
        push(before, "改名 " + target.displayName(ProvinceSettings.get().nameFormat));
        ProvinceClient.data().markDirty();

        if (session != null && session.targetId() == provinceId) {
            // 会话缓存了名字/级别/颜色——不同步的话下次 commit() 会把旧值写回来，
            // 刚改的名字被悄悄还原。
            setNames(target.nameZh(), target.nameEn());
            setNewLevelKey(target.levelKey());
            setNewColor(target.color());
        }
        status = "已更新「" + target.displayName(ProvinceSettings.get().nameFormat) + "」";
        return true;
    }

    public static EditSession session() { return session; }

    public static EditTool tool() { return tool; }

    public static void setTool(EditTool value) {
        tool = value;
        if (session != null) session.setTool(value);
    }

    /**
     * 当前地图的屏幕像素 / 世界块。过于接近 0 的值会被忽略。
     */
    public static void setPixelScale(double pixelsPerBlock) {
        // Values at or below 1e-9, including zero and negatives, leave the old scale in place,
        // which keeps brushWidthOnScreen from dividing by zero. An open session sees the new scale
        // only when the width is next copied into it, by a press, commit, startEdit or
        // setBrushPixels.
        if (pixelsPerBlock > 1e-9) pixelScale = pixelsPerBlock;
    }

    /**
     * 笔刷在世界坐标里的宽度——把"屏幕像素数"按当前地图缩放换算过去。
     *
     * 地图放大时一个像素对应的世界距离变短，所以换算出来的世界宽度也跟着变小。
     *
     * 结果钳在 0.05 到 4096 块之间：否则放到极近时宽度会塌缩到数值噪声量级。
     *
     * @return 世界块
     */
    public static double brushWidthOnScreen() {
        // Example: 8 brush pixels at 4 screen pixels per block gives 2 blocks, while zoomed out to
        // 0.5 pixels per block the same 8 pixels cover 16 blocks.
        double worldBlocks = ProvinceSettings.get().brushPixels / pixelScale;
        return Math.max(EditSession.MIN_BRUSH_WIDTH, Math.min(EditSession.MAX_BRUSH_WIDTH, worldBlocks));
    }

    public static int brushPixels() { return ProvinceSettings.get().brushPixels; }

    public static void setBrushPixels(int pixels) {
        ProvinceSettings settings = ProvinceSettings.get();
        // Clamped to 2..48 before saving, so a request of 100 stores 48 and 0 stores 2.
        settings.brushPixels = Math.max(MIN_BRUSH_PIXELS, Math.min(MAX_BRUSH_PIXELS, pixels));
        // 会话缓存了 brushWidth——不同步的话改了粗细也没用。
        if (session != null) session.setBrushWidth(brushWidthOnScreen());
        settings.save();
    }

    public static int viewTier() { return viewTier; }

    public static void setViewTier(int tier) {
        // Out-of-range tiers are clamped to the Province tier bounds. Asking for the current tier
        // changes nothing and keeps the session.
        int clamped = Math.max(Province.MIN_TIER, Math.min(Province.MAX_TIER, tier));
        if (clamped == viewTier) return;
        viewTier = clamped;
        session = null; // 会话属于上一级
        dragging = false;
        status = "已切到第 " + viewTier + " 级";
    }

    public static int newColor() { return newColor; }

    public static void setNewColor(int rgb) { newColor = rgb & 0xFFFFFF; }

    public static String newNameZh() { return newNameZh; }

    public static String newNameEn() { return newNameEn; }

    public static String newLevelKey() { return newLevelKey; }

    public static void setNewLevelKey(String key) {
        // Null or blank keys fall back to "province", the same value the field starts with.
        newLevelKey = key == null || key.isBlank() ? "province" : key;
    }

    public static void setNames(String zh, String en) {
        newNameZh = zh == null ? "" : zh.trim();
        newNameEn = en == null ? "" : en.trim();
    }

    public static String status() { return status; }

    public static void setStatus(String text) { status = text == null ? "" : text; }

    public static boolean isDragging() { return dragging; }

    // =========================================================================
    // 显示开关
    // =========================================================================

    /**
     * 按"当前应该显示的级别"设所有区划的 visible。
     *
     * 这是显式动作，不是数据加载时的隐式规则——只在用户改了 shownTier、
     * 或换世界时调这一次。
     */
    public static void applyDefaultVisibility() {
        ProvinceStore store = store();
        if (store == null) return;
        // Example: with shownTier 2, every tier-2 province becomes visible and all others are
        // hidden, overwriting any per-province choices made through toggleVisible.
        int tier = ProvinceSettings.get().shownTier;
        for (Province province : store.allSorted()) {
            province.setVisible(province.tier() == tier);
        }
    }

    /** 用户点了"现在显示第 N 级"。立即重算所有可见性。 */
    public static void setShownTier(int tier) {
        ProvinceSettings settings = ProvinceSettings.get();
        int clamped = Math.max(Province.MIN_TIER, Math.min(Province.MAX_TIER, tier));
        // Choosing the tier that is already shown returns early, so it does not wipe visibility
        // that was toggled by hand.
        if (settings.shownTier == clamped) return;
        settings.shownTier = clamped;
        settings.save();
        applyDefaultVisibility();
        ProvinceClient.data().markDirty();
        status = "地图上现在显示第 " + clamped + " 级";
    }

    /** 单块显示/隐藏。只改目标这一块，别碰别人的。 */
    public static boolean toggleVisible(int provinceId) {
        ProvinceStore store = store();
        Province target = store == null ? null : store.byId(provinceId);
        if (target == null) return false;
        // Only the target's flag flips. The store is marked dirty, but no history entry is pushed
        // for this change.
        target.setVisible(!target.visible());
        ProvinceClient.data().markDirty();
        String name = target.displayName(ProvinceSettings.get().nameFormat);
        status = target.visible() ? "已让「" + name + "」显示出来" : "已把「" + name + "」藏起来";
        return target.visible();
    }

    // =========================================================================
    // 树导航
    // =========================================================================

    /**
     * 把一块区划挪到同级的 {@code index} 位。
     */
    public static boolean moveProvince(int provinceId, int index) {
        ProvinceStore store = store();
        // A failed reorder returns false without marking the store dirty.
        if (store == null || !store.reorder(provinceId, index)) return false;
        ProvinceClient.data().markDirty();
        return true;
    }

    /**
     * 折叠/展开一块区划的子树。
     *
     * 持久化在 {@link ProvinceSettings}，而不是 Province 上——树的展开态是
     * 每个人自己的观感。
     */
    public static void toggleCollapsed(int provinceId) {
        ProvinceSettings settings = ProvinceSettings.get();
        // Set.remove reports whether the id was present. A present id is removed and an absent one
        // added, so this one line toggles the state.
        if (!settings.collapsed.remove(provinceId)) settings.collapsed.add(provinceId);
        settings.save();
    }

    public static boolean isCollapsed(int provinceId) {
        return ProvinceSettings.get().collapsed.contains(provinceId);
    }

    // =========================================================================
    // 编辑会话：选中一块 → 画范围 → 保存
    // =========================================================================

    /**
     * 选中要编辑的区划，开一个新的编辑会话，并把它的名称/级别/颜色载入编辑器。
     */
    public static boolean startEdit(int provinceId) {
        ProvinceStore store = store();
        // The target is checked here and again by beginEdit. If either check fails the previous
        // session stays, because it is replaced only after both pass.
        Province target = store.byId(provinceId);
        if (target == null) {
            status = "找不到这块区划";
            return false;
        }
        EditSession fresh = new EditSession(store);
        if (!fresh.beginEdit(provinceId)) {
            status = "找不到这块区划";
            return false;
        }
        session = fresh;
        session.setTool(tool);
        session.setBrushWidth(brushWidthOnScreen());
        // The view tier is set directly rather than through setViewTier, which would drop the
        // session just created.
        viewTier = target.tier();
        // These cached values are what commit later writes back, so they start from the province's
        // current fields.
        newColor = target.color();
        newNameZh = target.nameZh();
        newNameEn = target.nameEn();
        newLevelKey = target.levelKey();
        dragging = false;
        active = true;
        status = "正在画「" + target.displayName(ProvinceSettings.get().nameFormat) + "」的范围";
        return true;
    }

    /**
     * 新建一块区划并立即选中，成功后直接进入编辑。
     */
    public static Province createAndSelect(int parentId, String nameZh, String nameEn,
                                           String levelKey, int color) {
        ProvinceStore store = store();
        // Taken before create so that undoing this entry removes the new province.
        CompoundTag before = ProvinceClient.data().snapshot();
        Province created;
        try {
            created = store.create(parentId, null, nameZh, nameEn, levelKey, color);
        } catch (RuntimeException e) {
            status = "新建失败：" + e.getMessage();
            return null;
        }
        String label = created.displayName(ProvinceSettings.get().nameFormat);
        push(before, "新建 " + (label.isEmpty() ? "区划" : label));
        // 新建的区划同样要按当前显示级别决定是否可见
        created.setVisible(created.tier() == ProvinceSettings.get().shownTier);
        ProvinceClient.data().markDirty();

        // Filled before startEdit too, so the caches hold the new province's values even if
        // startEdit fails; on success startEdit loads the same values again.
        setNames(created.nameZh(), created.nameEn());
        setNewLevelKey(created.levelKey());
        setNewColor(created.color());

        // 直接进编辑会话，让用户马上去地图上画范围。
        startEdit(created.id());
        // Overwrites the status startEdit just set. The created province is returned whether or
        // not startEdit succeeded.
        status = (label.isEmpty() ? "已新建一块还没起名的区划" : "已新建「" + label + "」")
                + "，去地图上画它的范围";
        return created;
    }

    /** 只清空选区。让用户在一笔写废后重新画一次。 */
    public static void clearSelection() {
        if (session == null) {
            status = "先在「区划树」里选一块区划";
            return;
        }
        // Only the session's selection is cleared; nothing is pushed to the history.
        session.clearSelection();
        status = "已清空选区，重新画吧";
    }

    /** 丢弃本轮所有改动，回到进会话时的状态。 */
    public static void cancelSession() {
        if (session == null) {
            status = "现在没有在编辑的区划";
            return;
        }
        // Acts on the session only and pushes no history entry.
        session.resetToOriginal();
        dragging = false;
        status = "已放弃这一轮改动";
    }

    // =========================================================================
    // 笔刷
    // =========================================================================

    /** 用当前工具按下。 */
    public static void onPress(double worldX, double worldZ) {
        // Plain presses never constrain the stroke.
        onPress(worldX, worldZ, false);
    }

    /** @param constrain 是否把这一笔约束起来（交给会话处理） */
    public static void onPress(double worldX, double worldZ, boolean constrain) {
        if (session == null) {
            status = "先在「区划树」里新建或选中一块区划，再来地图上画";
            return;
        }
        // Tool, width and constrain flag are copied into the session on every press, so changes
        // made between strokes, such as a new zoom level, take effect on the next stroke.
        session.setTool(tool);
        session.setBrushWidth(brushWidthOnScreen());
        session.setConstrain(constrain);

        if (tool.isClickOnly()) {
            // Going by the messages below, a negative result means nothing could be enclosed, zero
            // means the spot was already selected, and a positive value is the filled area,
            // rounded for display, so 563.6 shows as 564.
            double filled = session.applyMagic(worldX, worldZ);
            if (filled < 0) {
                status = "这里什么都圈不出来——换一处空地点点看，或者用选区笔勾一个闭合的圈";
            } else if (filled <= 0) {
                status = "这一块已经在选区里了";
            } else {
                status = "魔棒选中了 " + Math.round(filled) + " 平方格";
            }
            return; // 魔棒是单击不是拖动，不开始拖动状态
        }

        // Only tools that are not click-only get here. Setting dragging afterwards lets onDrag and
        // onRelease act on this stroke.
        session.onPress(worldX, worldZ);
        dragging = true;
    }

    /** 拖动时持续调用。 */
    public static void onDrag(double worldX, double worldZ) {
        onDrag(worldX, worldZ, false);
    }

    public static void onDrag(double worldX, double worldZ, boolean constrain) {
        // Moves are ignored unless onPress started a stroke, which also rules out drags after a
        // magic-wand click.
        if (session == null || !dragging) return;
        session.setConstrain(constrain);
        session.onDrag(worldX, worldZ);
    }

    public static void onRelease() {
        if (session == null) return;
        // Only the end of a stroke refreshes the status; a button's message stays.
        if (dragging) {
            session.onRelease();
            dragging = false;
            refreshStatus();
        }
    }

    /**
     * A null or blank session line leaves the previous status in place.
     */
    private static void refreshStatus() {
        if (session == null) return;
        String line = session.statusLine();
        if (line != null && !line.isBlank()) status = line;
    }

    // =========================================================================
    // 保存
    // =========================================================================

    /**
     * 把本次会话的增/删和名称/级别/颜色一次性写进目标区划。
     */
    public static boolean commit() {
        if (session == null) {
            status = "先选一块区划再来保存";
            return false;
        }
        ProvinceStore store = store();
        Province target = store.byId(session.targetId());
        if (target == null) {
            status = "目标区划已经不存在了";
            return false;
        }
        // Only the session's report counts here, so a changed name, level or color is refused on
        // its own; rename handles that case.
        if (!session.hasChanges()) {
            status = "还没有画出任何改动";
            return false;
        }

        // The snapshot is taken before both the field setters and applyDelta, so undo restores the
        // fields and the area together.
        CompoundTag before = ProvinceClient.data().snapshot();

        // 会话期间改动过的名称/级别/颜色一并写回
        target.setNameZh(newNameZh);
        target.setNameEn(newNameEn);
        target.setLevelKey(newLevelKey);
        target.setColor(newColor);

        // Returns the amounts added and removed, which the status shows as +delta[0] / -delta[1]
        // square cells after rounding.
        double[] delta = store.applyDelta(
                target,
                session.addedSinceOriginal(),
                session.removedSinceOriginal());

        push(before, "修改 " + target.displayName(ProvinceSettings.get().nameFormat));
        ProvinceClient.data().markDirty();

        // 不关会话——用户很可能还要接着修这块
        session.beginEdit(target.id());
        // The width is copied again after beginEdit, as startEdit does, so the restarted session
        // uses the current zoom's width.
        session.setBrushWidth(brushWidthOnScreen());
        dragging = false;
        status = "已保存「" + target.displayName(ProvinceSettings.get().nameFormat) + "」：+"
                + Math.round(delta[0]) + " / -" + Math.round(delta[1]) + " 平方格";
        return true;
    }

    /** 删除一块区划，并把删除也记进撤销。 */
    public static boolean delete(int provinceId) {
        ProvinceStore store = store();
        Province target = store.byId(provinceId);
        if (target == null) return false;
        CompoundTag before = ProvinceClient.data().snapshot();
        // The status reports the size of what the store's delete returns, not a fixed one.
        int removed = store.delete(provinceId).size();
        push(before, "删除 " + target.displayName(ProvinceSettings.get().nameFormat));
        ProvinceClient.data().markDirty();
        status = "已删除 " + removed + " 块区划";
        // 会话缓存着被删的块，必须当场清掉，不然再 commit 就写进一个不存在的 id。
        if (session != null && store.byId(session.targetId()) == null) session = null;
        dragging = false;
        return true;
    }

    // =========================================================================
    // 撤销
    // =========================================================================

    private static void push(CompoundTag before, String label) {
        // The after snapshot is taken here, so callers capture before, mutate, and then push. undo
        // applies the stored before snapshot.
        HISTORY.push(new EditHistory.Entry<>(label,
                ProvinceClient.data().snapshot(), before));
    }

    /**
     * 撤销上一步——整库快照回退。
     */
    public static boolean undo() {
        EditHistory.Entry<CompoundTag> entry = HISTORY.popUndo();
        if (entry == null) {
            status = "没有可以撤销的操作";
            return false;
        }
        // The whole store is replaced, so the session, whose cached shape may no longer match, is
        // dropped rather than kept.
        ProvinceClient.data().applySnapshot(entry.backward());
        session = null;
        dragging = false;
        status = "已撤销：" + entry.label();
        return true;
    }

    public static boolean canUndo() { return HISTORY.canUndo(); }

    // =========================================================================
    // 生命周期
    // =========================================================================

    /** 断线/换世界才调——这些状态都和具体世界绑定。 */
    public static void onWorldChanged() {
        // The history is emptied because its snapshots belong to the old world. Visibility is
        // recomputed last for the new store, and applyDefaultVisibility skips that while the store
        // is null.
        HISTORY.clear();
        session = null;
        dragging = false;
        active = false;
        status = "";
        applyDefaultVisibility();
    }
}
