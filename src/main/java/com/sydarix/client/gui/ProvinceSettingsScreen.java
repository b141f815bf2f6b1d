/*
 * Shows a scrollable panel of province display, marker, border, export and entry-title options,
 * and writes each change straight into the shared ProvinceSettings instance. Every frame, layout()
 * rebuilds the row list from the current settings, so each label and value comes from what was
 * just changed. Mouse handlers find the clicked row from the geometry of the last frame and run
 * that row's callbacks. ScrollViewport holds the scroll offset and the scrollbar drag state.
 * Closing saves the settings and returns to the parent screen.
 */
package com.sydarix.client.gui;

import com.sydarix.client.ProvinceEditor;
import com.sydarix.client.ProvinceSettings;
import com.sydarix.core.NameFormat;
import com.sydarix.core.Province;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * 方块政区的统一设置页。分「显示」/「序号标记」/「自动外框」/「导出地图」/「进入区划提示」几组；
 * 顶部注明自动保存，底部“完成”按钮，也可 Esc 关闭——关闭时保存配置。
 */
public class ProvinceSettingsScreen extends Screen {
    /**
     * Upper limit on panel width; layout() also keeps the width at 240 or more.
     */
    private static final int MAXW = 460;
    /**
     * ROW_STEP (17) is the vertical pitch of one row, used for row placement, total content height
     * and the viewport step.
     */
    private static final int ROW_H = 16, ROW_GAP = 1, ROW_STEP = ROW_H + ROW_GAP, PAD = 10, HEAD_H = 26;

    private static final int BG = 0xF0101418, ROW_BG = 0x30FFFFFF, ROW_ALT = 0x18FFFFFF, BTN = 0x55FFFFFF,
            BTN_HOVER = 0x99FFFFFF;
    private static final int TEXT = 0xFFE8EEF5, TEXT_DIM = 0xFF9AA7B4, TEXT_HEAD = 0xFF8FD3FF;
    private static final int BAR_TRACK = 0x40FFFFFF, BAR_THUMB = 0xA0A8B6C4, BAR_THUMB_HOT = 0xE0C8D8E8;

    private final Screen parent;
    private final List<Row> rows = new ArrayList<>();

    /**
     * Recomputed by layout() at the start of every frame; mouse handlers use the values from the
     * most recent frame.
     */
    private int left, top, panelH, doneY, panelW = MAXW;

    private final ScrollViewport view = new ScrollViewport();
    private Row sliding; // 正在拖动的滑块行；松开（mouseReleased）即结束拖动

    /**
     * Shortens a string to fit maxW by keeping the longest prefix that fits alongside "..." and
     * then adding "...". Returns the input unchanged when it is null, when maxW is zero or less,
     * or when it already fits.
     */
    private String fit(String s, int maxW) {
        if (s == null || maxW <= 0 || this.font.width(s) <= maxW)
            return s;
        String ell = "...";
        int budget = maxW - this.font.width(ell);
        StringBuilder sb = new StringBuilder();
        // Measures the prefix plus the next character and stops at the first character that would
        // go past the budget.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (this.font.width(sb.toString() + c) > budget)
                break;
            sb.append(c);
        }
        return sb + ell;
    }

    /**
     * The parent screen is kept so onClose can return to it.
     */
    public ProvinceSettingsScreen(Screen parent) {
        super(Component.literal("方块政区 · 设置"));
        this.parent = parent;
    }

    /**
     * Replaces the current screen with a new settings screen that returns to parent when closed.
     */
    public static void open(Screen parent) {
        Minecraft.getInstance().setScreenAndShow(new ProvinceSettingsScreen(parent));
    }

    /**
     * HEAD is a section title and NOTE is dim text with no row background; neither reacts to
     * clicks. SETTING shows -/+ buttons and SLIDER shows a draggable track.
     */
    private enum Kind {
        HEAD, SETTING, SLIDER, NOTE
    }

    /** 滑块参数：拖动时由 slide() 经 onChange 写回配置。 */
    private record Slider(int min, int max, IntSupplier current, IntConsumer onChange) {
    }

    /**
     * value is the display text taken when the row is built. dec and inc are null for HEAD, NOTE
     * and SLIDER rows. slider is set only for SLIDER rows.
     */
    private record Row(String label, String value, Runnable dec, Runnable inc, Kind kind, Slider slider) {
    }

    private static Row head(String t) {
        return new Row(t, "", null, null, Kind.HEAD, null);
    }

    private static Row note(String t) {
        return new Row(t, "", null, null, Kind.NOTE, null);
    }

    /**
     * Both buttons run the same callback, so either "-" or "+" flips the flag.
     */
    private static Row toggle(String label, boolean on, Runnable onToggle) {
        return new Row(label, on ? "开" : "关", onToggle, onToggle, Kind.SETTING, null);
    }

    private static Row number(String label, int v, Runnable dec, Runnable inc) {
        return new Row(label, Integer.toString(v), dec, inc, Kind.SETTING, null);
    }

    private static Row choice(String label, String value, Runnable dec, Runnable inc) {
        return new Row(label, value, dec, inc, Kind.SETTING, null);
    }

    /**
     * The shown value is read once from current when the row is built; the track position is read
     * again from current every time it is drawn.
     */
    private static Row slider(String label, int min, int max, IntSupplier current, IntConsumer onChange) {
        return new Row(label, signed(current.getAsInt()), null, null, Kind.SLIDER,
                new Slider(min, max, current, onChange));
    }

    /**
     * Adds a plus sign only to positive numbers: 3 gives "+3", 0 gives "0", -2 gives "-2".
     */
    private static String signed(int v) {
        return (v > 0 ? "+" : "") + v;
    }

    /**
     * Row order here sets each row's index, which decides both its drawn position and which row a
     * click hits. Each lambda captures the singleton s, so it still works after the row list is
     * rebuilt.
     */
    private void buildRows() {
        ProvinceSettings s = ProvinceSettings.get();
        rows.clear();
        rows.add(head("显示"));
        rows.add(toggle("世界地图上显示区划", s.worldMapEnabled, () -> s.worldMapEnabled = !s.worldMapEnabled));
        rows.add(toggle("小地图上显示区划", s.minimapEnabled, () -> s.minimapEnabled = !s.minimapEnabled));
        // Changes to the shown tier go through ProvinceEditor.setShownTier instead of a direct
        // assignment, so that method handles the range.
        rows.add(number("显示第几级", s.shownTier,
                () -> ProvinceEditor.setShownTier(s.shownTier - 1),
                () -> ProvinceEditor.setShownTier(s.shownTier + 1)));
        rows.add(toggle("显示区划名称", s.showNames, () -> s.showNames = !s.showNames));
        rows.add(slider("地名允许超出的宽度", ProvinceSettings.NAME_SLACK_MIN, ProvinceSettings.NAME_SLACK_MAX,
                () -> s.nameSlack, v -> s.nameSlack = v));
        rows.add(choice("名称格式", s.nameFormat.label(), this::prevNameFormat, this::nextNameFormat));
        rows.add(toggle("填充区划内部", s.showFilled, () -> s.showFilled = !s.showFilled));
        // Moves in steps of 5 within 0 to 100; for example 98 + 5 = 103, which clamps to 100.
        rows.add(choice("填充不透明度", s.fillOpacityPercent + "%",
                () -> s.fillOpacityPercent = ProvinceSettings.clamp(s.fillOpacityPercent - 5, 0, 100),
                () -> s.fillOpacityPercent = ProvinceSettings.clamp(s.fillOpacityPercent + 5, 0, 100)));
        rows.add(toggle("智能降低填充精度", s.smartFill, () -> s.smartFill = !s.smartFill));
        rows.add(toggle("智能降低边框精度", s.smartStroke, () -> s.smartStroke = !s.smartStroke));
        rows.add(note("大面积高精度渲染会明显卡顿，推荐放大倍率较小时开启。"));
        rows.add(toggle("启用平方千格", s.areaInKilo, () -> s.areaInKilo = !s.areaInKilo));
        rows.add(head("序号标记"));
        rows.add(toggle("启用序号标记", s.serialMarks, () -> s.serialMarks = !s.serialMarks));
        rows.add(choice("注释位置", s.serialCorner.label(), this::prevSerialCorner, this::nextSerialCorner));
        rows.add(head("自动外框"));
        rows.add(choice("边框样式", s.borderStyle.label(), this::prevBorderStyle, this::nextBorderStyle));
        rows.add(number("边框粗细（像素）", s.borderWidth,
                () -> s.borderWidth = ProvinceSettings.clamp(s.borderWidth - 1, 1, 8),
                () -> s.borderWidth = ProvinceSettings.clamp(s.borderWidth + 1, 1, 8)));
        rows.add(head("导出地图"));
        rows.add(toggle("导出时包含区划", s.exportWithProvinces,
                () -> s.exportWithProvinces = !s.exportWithProvinces));
        rows.add(head("进入区划提示"));
        rows.add(toggle("启用提示标题", s.titleEnabled, () -> s.titleEnabled = !s.titleEnabled));
        rows.add(toggle("启用提示副标题", s.titleSubtitle, () -> s.titleSubtitle = !s.titleSubtitle));
        // Keeps the trigger tier inside the tier bounds defined by Province.
        rows.add(number("触发级别", s.titleTier,
                () -> s.titleTier = ProvinceSettings.clamp(s.titleTier - 1, Province.MIN_TIER, Province.MAX_TIER),
                () -> s.titleTier = ProvinceSettings.clamp(s.titleTier + 1, Province.MIN_TIER, Province.MAX_TIER)));
        rows.add(choice("提示格式", s.titleFormat.label(), this::prevTitleFormat, this::nextTitleFormat));
        rows.add(number("淡入时长（tick）", s.titleFadeIn,
                () -> s.titleFadeIn = ProvinceSettings.clamp(s.titleFadeIn - 5, 0, 200),
                () -> s.titleFadeIn = ProvinceSettings.clamp(s.titleFadeIn + 5, 0, 200)));
        // Stay time moves in steps of 10 within 10 to 600 ticks, so it never goes below 10.
        rows.add(number("停留时长（tick）", s.titleStay,
                () -> s.titleStay = ProvinceSettings.clamp(s.titleStay - 10, 10, 600),
                () -> s.titleStay = ProvinceSettings.clamp(s.titleStay + 10, 10, 600)));
        rows.add(number("淡出时长（tick）", s.titleFadeOut,
                () -> s.titleFadeOut = ProvinceSettings.clamp(s.titleFadeOut - 5, 0, 200),
                () -> s.titleFadeOut = ProvinceSettings.clamp(s.titleFadeOut + 5, 0, 200)));
    }

    /**
     * NameFormat and TitleFormat use the local wrapping shift below, while serialCorner and
     * borderStyle call their own shift methods.
     */
    private void prevNameFormat() {
        ProvinceSettings s = ProvinceSettings.get();
        s.nameFormat = shift(s.nameFormat, -1);
    }

    private void nextNameFormat() {
        ProvinceSettings s = ProvinceSettings.get();
        s.nameFormat = shift(s.nameFormat, 1);
    }

    private void prevTitleFormat() {
        ProvinceSettings s = ProvinceSettings.get();
        s.titleFormat = shift(s.titleFormat, -1);
    }

    private void nextTitleFormat() {
        ProvinceSettings s = ProvinceSettings.get();
        s.titleFormat = shift(s.titleFormat, 1);
    }

    private void prevSerialCorner() {
        ProvinceSettings s = ProvinceSettings.get();
        s.serialCorner = s.serialCorner.shift(-1);
    }

    private void nextSerialCorner() {
        ProvinceSettings s = ProvinceSettings.get();
        s.serialCorner = s.serialCorner.shift(1);
    }

    private void prevBorderStyle() {
        ProvinceSettings s = ProvinceSettings.get();
        s.borderStyle = s.borderStyle.shift(-1);
    }

    private void nextBorderStyle() {
        ProvinceSettings s = ProvinceSettings.get();
        s.borderStyle = s.borderStyle.shift(1);
    }

    /**
     * Cycles through the values with wraparound; adding the length keeps the sum non-negative.
     * With 3 values, ordinal 0 and delta -1: (0 - 1 + 3) % 3 = 2, the last value. This is correct
     * for any delta down to -length.
     */
    private static NameFormat shift(NameFormat cur, int delta) {
        NameFormat[] vs = NameFormat.values();
        int i = (cur.ordinal() + delta + vs.length) % vs.length;
        return vs[i];
    }

    /**
     * Runs every frame, so the panel follows window resizes and row changes. For example, at a
     * width of 300, the panel width is max(240, min(460, 276)) = 276.
     */
    private void layout() {
        buildRows();
        panelW = Math.max(240, Math.min(MAXW, this.width - 24));
        int contentH = rows.size() * ROW_STEP;
        // The panel height never goes below 120, even on very small windows. Any content taller
        // than the panel scrolls.
        int maxH = Math.max(120, this.height - 12);
        int wantH = 46 + contentH + HEAD_H;
        panelH = Math.min(maxH, wantH);
        left = (this.width - panelW) / 2;
        // Centres the panel vertically but keeps it at least 6 px below the top edge.
        top = Math.max(6, (this.height - panelH) / 2);
        // "完成" 按钮固定在底部，不参与滚动
        doneY = top + panelH - PAD - 20;
        // Scrolling rows start below the title bar and the auto-save note.
        int vTop = top + PAD + HEAD_H;
        view.setStep(ROW_STEP);
        // 滚动区域从标题下方延伸到 doneY - 6，避开完成按钮
        view.layout(barX(), vTop, Math.max(20, doneY - 6 - vTop), contentH);
    }

    /**
     * Screen y of row i, moved up by the current scroll offset.
     */
    private int rowY(int i) {
        return view.top() + i * ROW_STEP - view.scroll();
    }

    /**
     * The cell starts one pixel above rowY and is ROW_H tall, which leaves a 1 px gap to the next
     * row.
     */
    private int cellTop(int i) {
        return rowY(i) - 1;
    }

    private int cellBottom(int i) {
        return cellTop(i) + ROW_H;
    }

    /**
     * Centres text vertically in the cell; with a line height of 9, the text sits (16 - 9) / 2 = 3
     * px below the cell top.
     */
    private int textY(int i) {
        int t = cellTop(i);
        return t + Math.max(0, (ROW_H - font.lineHeight) / 2);
    }

    private int rowRight() {
        return left + panelW - PAD;
    } // 行内控件的右边界

    /**
     * "-" covers rowRight-108 to rowRight-86 and "+" covers rowRight-30 to rowRight-8. The value
     * text is centred at rowRight-58, between them.
     */
    private int decX() {
        return rowRight() - 108;
    } // “-” 按钮左边

    private int incX() {
        return rowRight() - 30;
    } // “+” 按钮左边

    /**
     * The scrollbar sits 8 px inside the panel's right edge.
     */
    private int barX() {
        return left + panelW - 8;
    }

    // 滑块轨道占据 “-” 按钮起到数值显示之前的区域
    private int sliderX0() {
        return decX();
    }

    /**
     * The track ends 52 px before rowRight, leaving room for the value text centred at
     * rowRight-28.
     */
    private int sliderX1() {
        return rowRight() - 52;
    }

    /**
     * Maps a value to a thumb x along a track inset 2 px at each end. Math.max(1, ...) avoids
     * division by zero when min equals max. For example, with min -10, max 10 and value 0, t =
     * 0.5, so the thumb is at the midpoint.
     */
    private int sliderThumbX(int value, int min, int max) {
        int x0 = sliderX0() + 2, x1 = sliderX1() - 2;
        double t = (double) (value - min) / Math.max(1, max - min);
        return (int) Math.round(x0 + t * (x1 - x0));
    }

    /**
     * The inverse of sliderThumbX. t is clamped to [0, 1], so dragging past either end gives
     * exactly min or max instead of a value out of range.
     */
    private int sliderValueAt(double mx, int min, int max) {
        int x0 = sliderX0() + 2, x1 = sliderX1() - 2;
        double t = (mx - x0) / Math.max(1, x1 - x0);
        return min + (int) Math.round(Math.max(0, Math.min(1, t)) * (max - min));
    }

    /**
     * Writes the new value through onChange. The row text updates on the next frame, when
     * buildRows runs again.
     */
    private void slide(Row row, double mx) {
        Slider s = row.slider();
        if (s == null)
            return;
        s.onChange().accept(sliderValueAt(mx, s.min(), s.max()));
    }

    /**
     * Calls layout() first, so the geometry the mouse handlers use afterwards matches what was
     * drawn in this frame.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        layout();
        g.fill(left - 2, top - 2, left + panelW + 2, top + panelH + 2, BG);
        g.outline(left - 2, top - 2, panelW + 4, panelH + 4, 0xFF3A4756);
        g.centeredText(this.font, this.title.getString(), left + panelW / 2, top + 4, TEXT_HEAD);
        int innerW = panelW - PAD * 2;
        g.text(this.font, "自动保存于 config/mc-province/settings.nbt", left + 6, top + 4 + this.font.lineHeight, TEXT_DIM);
        // 滚动内容（rows）裁剪在可视区域内
        g.enableScissor(left + 2, view.top(), left + panelW - 2, view.top() + view.viewH());
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            int y = cellTop(i), yb = cellBottom(i);
            // Skips rows that are fully outside the viewport; rows only partly inside are drawn
            // and cut off by the scissor.
            if (yb <= view.top() || y >= view.top() + view.viewH())
                continue;
            int ty = textY(i);
            Kind k = r.kind();
            if (k != Kind.NOTE)
                g.fill(left + PAD - 6, y, left + panelW - PAD + 6, yb, i % 2 == 0 ? ROW_BG : ROW_ALT);
            if (k == Kind.HEAD) {
                g.text(this.font, fit(r.label(), innerW - 8), left + 8, ty, TEXT_HEAD);
            } else if (k == Kind.NOTE) {
                g.text(this.font, fit(r.label(), innerW - 12), left + 12, ty, TEXT_DIM);
            } else {
                // Label width is limited so the text ends before the "-" button or the slider
                // track.
                g.text(this.font, fit(r.label(), decX() - left - 16), left + 8, ty, TEXT);
                if (k == Kind.SLIDER && r.slider() != null) {
                    Slider s = r.slider();
                    int cur = s.current().getAsInt();
                    // buildRows makes new Row objects every frame, so the row being dragged is
                    // matched by label, not by reference.
                    boolean active = sliding != null && sliding.label().equals(r.label())
                            || (my >= y && my < yb && mx >= sliderX0() - 6 && mx <= sliderX1() + 6);
                    int ty0 = y + ROW_H / 2 - 1;
                    g.fill(sliderX0(), ty0 - 2, sliderX1(), ty0 + 3, BAR_TRACK);
                    int tx = sliderThumbX(cur, s.min(), s.max());
                    g.fill(tx - 2, y + 2, tx + 3, yb - 2, active ? BAR_THUMB_HOT : BAR_THUMB);
                    g.centeredText(this.font, r.value(), rowRight() - 28, ty, TEXT);
                } else {
                    int x0 = decX(), x1 = incX();
                    boolean bLeft = mx >= x0 && mx < x0 + 22 && my >= y && my < yb;
                    boolean bRight = mx >= x1 && mx < x1 + 22 && my >= y && my < yb;
                    g.fill(x0, y, x0 + 22, yb, bLeft ? BTN_HOVER : BTN);
                    g.fill(x1, y, x1 + 22, yb, bRight ? BTN_HOVER : BTN);
                    g.centeredText(this.font, "-", x0 + 11, ty, TEXT);
                    g.centeredText(this.font, "+", x1 + 11, ty, TEXT);
                    g.centeredText(this.font, r.value(), rowRight() - 58, ty, TEXT);
                }
            }
        }
        g.disableScissor();
        // The scrollbar is drawn after the scissor is turned off, so it is not clipped with the
        // rows.
        view.draw(g, mx, my, BAR_TRACK, BAR_THUMB, BAR_THUMB_HOT);

        // The 80x20 "完成" button is centred on the panel; mouseClicked uses the same hit box.
        boolean done = mx >= left + panelW / 2 - 40 && mx < left + panelW / 2 + 40
                && my >= doneY && my < doneY + 20;
        g.fill(left + panelW / 2 - 40, doneY, left + panelW / 2 + 40, doneY + 20,
                done ? BTN_HOVER : BTN);
        g.centeredText(this.font, "完成", left + panelW / 2, doneY + 6, TEXT);
    }

    /**
     * Checks targets in order: the done button, then the scrollbar, then the viewport, then the
     * rows.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        double mx = e.x(), my = e.y();
        if (mx >= left + panelW / 2 - 40 && mx < left + panelW / 2 + 40 && my >= doneY && my < doneY + 20) {
            onClose();
            return true;
        }
        if (view.overBar(mx, my)) {
            view.beginDrag(my);
            return true;
        }
        // Clicks outside the scrolling area go to the base screen, so parts of rows scrolled under
        // the header or the done button do not react.
        if (!view.containsY(my))
            return super.mouseClicked(e, dbl);

        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (r.kind() != Kind.SETTING && r.kind() != Kind.SLIDER)
                continue;
            if (my < cellTop(i) || my >= cellBottom(i))
                continue;
            if (r.kind() == Kind.SLIDER && r.slider() != null) {
                // The slider accepts clicks up to 6 px past either end of the track; clamping in
                // sliderValueAt turns these into min or max.
                if (mx >= sliderX0() - 6 && mx <= sliderX1() + 6) {
                    // Keeps the Row from this build; its callbacks point at the singleton, so
                    // dragging still works after later rebuilds.
                    sliding = r;
                    slide(r, mx);
                    return true;
                }
            } else {
                int x0 = decX(), x1 = incX();
                if (mx >= x0 && mx < x0 + 22) {
                    if (r.dec() != null)
                        r.dec().run();
                    return true;
                }
                if (mx >= x1 && mx < x1 + 22) {
                    if (r.inc() != null)
                        r.inc().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        // An active slider drag takes priority over a scrollbar drag; only the left button (0)
        // drags.
        if (sliding != null && e.button() == 0) {
            slide(sliding, e.x());
            return true;
        }
        if (view.dragging() && e.button() == 0) {
            view.dragTo(e.y());
            return true;
        }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // Releasing any button ends a slider drag first, then a scrollbar drag.
        if (sliding != null) {
            sliding = null;
            return true;
        }
        if (view.dragging()) {
            view.endDrag();
            return true;
        }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double h, double v) {
        // scrollBy returns false when there is nothing to scroll, which lets the event pass on to
        // the base screen.
        if (view.scrollBy(v))
            return true;
        return super.mouseScrolled(mx, my, h, v);
    }

    /**
     * Both the done button and Escape lead here, so settings are saved before the parent screen
     * comes back.
     */
    @Override
    public void onClose() {
        ProvinceSettings.get().save();
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
