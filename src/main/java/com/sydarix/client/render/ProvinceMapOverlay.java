/*
 * Draws province regions, numbered serial marks with a corner legend, the edit toolbar, shape
 * previews and an export notice over the world map, and passes mouse input to the editor. render
 * runs every frame: it builds an XaeroMapProjection from the camera values and draws regions and
 * marks. In edit mode it then samples the drag and draws the preview and panel, and in every case
 * it advances any export. buildWidgets is the single source of the toolbar layout; drawing, click
 * hit tests and panel bounds each rebuild it, so the buttons a click finds are the ones that were
 * drawn. onMousePressed, sampleDrag and onMouseReleased convert GUI points to world coordinates
 * and feed the editor's press, drag and release calls.
 */
package com.sydarix.client.render;

import com.sydarix.client.MapExporter;
import com.sydarix.client.ProvinceClient;
import com.sydarix.client.ProvinceEditor;
import com.sydarix.client.ProvinceSettings;
import com.sydarix.client.SerialCorner;
import com.sydarix.client.gui.ProvinceSettingsScreen;
import com.sydarix.client.gui.ProvinceTreeScreen;
import com.sydarix.client.gui.Ui;
import com.sydarix.core.Province;
import com.sydarix.core.ProvinceStore;
import com.sydarix.core.VectorShape;
import com.sydarix.edit.EditSession;
import com.sydarix.edit.EditTool;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/**
 * 叠加到 Xaero 世界地图界面上的全部功能：绘制行政区域、序号标号与图例、编辑工具栏与笔刷预览，
 * 以及按钮与鼠标分发。
 */
public final class ProvinceMapOverlay {

    // ---- 面板布局 ----
    private static final int PANEL_X = 4;
    private static final int PANEL_Y = 4;
    private static final int PANEL_W = 176;
    private static final int PAD = 4;
    private static final int ROW = 16;
    private static final int GAP = 2;
    /**
     * Status text gets up to this many wrapped lines at 10 px each; drawPanel and panelBottom both
     * size the panel from it.
     */
    private static final int STATUS_LINES = 3;

    // ---- 配色 ----
    private static final int COL_PANEL = 0xC8101016;
    private static final int COL_EDGE = 0xFF3C3C46;
    private static final int COL_BTN = 0xC0222230;
    private static final int COL_BTN_HOVER = 0xE0343448;
    private static final int COL_BTN_SEL = 0xE0285C8C;
    private static final int COL_BTN_OFF = 0x80181A20;
    private static final int COL_TEXT = 0xFFFFFFFF;
    private static final int COL_TEXT_DIM = 0xFF9AA0AA;
    private static final int COL_TEXT_OFF = 0xFF66666E;

    // ---- 编辑预览配色 ----
    private static final int COLOR_WORKING = 0xFFFFD166;   // 当前已采纳区域
    private static final int COLOR_ADD = 0xFF66E08A;       // 本次追加预览
    private static final int COLOR_REMOVE = 0xFFE06666;    // 擦除预览
    private static final int COLOR_PARENT = 0x809BE7FF;    // 子区划分的母区轮廓
    private static final int FILL_WORKING = 0x5548C8FF;
    private static final int FILL_ADD = 0x6666E08A;
    private static final int FILL_REMOVE = 0x66E06666;
    private static final int FILL_PARENT = 0x3A9BE7FF;
    private static final int FILL_SIBLING = 0x30FF9AA2;
    private static final int PREVIEW_STROKE_LIMIT = 4000;

    // ---- 序号标号（地图上不写长名，编号显示）----
    private static final String SERIAL_CHARS = "①②③④⑤⑥⑦⑧⑨⑩⑪⑫⑬⑭⑮⑯⑰⑱⑲⑳";
    /**
     * Equal to the 20 characters in SERIAL_CHARS: the mark list stops growing at this size, so
     * charAt(i) in drawSerialMarks stays inside the string.
     */
    private static final int SERIAL_LIMIT = 20;     // 同屏最多图例条数
    private static final int LEGEND_LINE_H = 10;    // 图例每条行高
    private static final int LEGEND_PAD = 5;
    private static final int COL_LEGEND_BG = 0xC0101016;

    private ProvinceMapOverlay() {
    }

    /**
     * 绘制入口：行政区域与序号标号，编辑模式下另画编辑预览与面板，最后处理导出提示。
     */
    public static void render(GuiGraphicsExtractor graphics, Font font,
            int guiWidth, int guiHeight, double mouseX, double mouseY,
            double camX, double camZ, double scale, double screenScale, double windowWidth, double windowHeight) {
        ProvinceSettings settings = ProvinceSettings.get();
        ProvinceStore store = ProvinceClient.data().store();
        // A fresh projection each frame follows the current camera position and zoom;
        // onMousePressed builds one from the same kind of arguments, so clicks map to where shapes
        // were drawn.
        XaeroMapProjection projection = new XaeroMapProjection(camX, camZ, scale, screenScale, windowWidth, windowHeight);
        boolean editing = ProvinceEditor.isActive();
        // 把当前每方块像素数告知编辑器。
        ProvinceEditor.setPixelScale(projection.pixelsPerBlock());
        // Regions and marks appear when the world-map option is on, and always in edit mode even
        // with it off; tier 0 means no tier filter.
        if (settings.worldMapEnabled || editing) {
            int tier = editing ? ProvinceEditor.viewTier() : 0;   // 编辑模式下地图只显示当前查看层级
            ProvinceRenderer.draw(graphics, font, store, settings, projection,
                    0, 0, guiWidth, guiHeight, projection.pixelsPerBlock(), tier);
            drawSerialMarks(graphics, font, store, settings, projection, guiWidth, guiHeight);
        }
        if (editing) {
            // The drag is sampled before the preview is drawn, so whatever onDrag changes in the
            // session shows in this same frame.
            sampleDrag(mouseX, mouseY, projection);
            drawEditPreview(graphics, projection, guiWidth, guiHeight);
            drawPanel(graphics, font, (int) mouseX, (int) mouseY);
        }
        // Export progress and its notice sit outside the editing check, so an export keeps
        // advancing after edit mode is left, as long as the map is drawn.
        pumpExport();
        drawExportNotice(graphics, font, guiWidth, guiHeight);
    }

    // ---- 序号标号 ----

    private static void drawSerialMarks(GuiGraphicsExtractor graphics, Font font,
            ProvinceStore store, ProvinceSettings settings, XaeroMapProjection projection,
            int guiWidth, int guiHeight) {
        // Marks need both the serial-mark option and the show-names option turned on.
        if (!settings.serialMarks || !settings.showNames) return;
        List<Province> marks = new ArrayList<>();
        List<int[]> spots = new ArrayList<>();
        // 编辑模式只标当前查看层级；浏览时按可见过滤。
        int onlyTier = ProvinceEditor.isActive() ? ProvinceEditor.viewTier() : 0;
        // Numbers are handed out in allSorted order, so the first 20 provinces that pass every
        // filter get ① onward, and later ones are dropped with no legend entry.
        for (Province province : store.allSorted()) {
            if (marks.size() >= SERIAL_LIMIT) break;
            if (province.shape().isEmpty() || province.nameDrawn()) continue; // 无形状或已画出名字的跳过
            // 编辑时按层过滤；浏览地图时按"显示在地图上"过滤。
            boolean show = onlyTier > 0 ? province.tier() == onlyTier : province.visible();
            if (!show) continue;
            // 锚点须落在区域形状内，序号就不会飘到区域外面。
            double[] anchor = anchorInside(province);
            if (anchor == null) continue;
            // The anchor is projected and rounded to whole GUI pixels; a point exactly on the
            // right or bottom edge still counts as in view.
            int sx = (int) Math.round(projection.screenX(anchor[0], anchor[1]));
            int sy = (int) Math.round(projection.screenY(anchor[0], anchor[1]));
            if (sx < 0 || sy < 0 || sx > guiWidth || sy > guiHeight) continue; // 不在视图内
            marks.add(province);
            spots.add(new int[]{sx, sy});
        }
        if (marks.isEmpty()) return;
        List<String> legend = new ArrayList<>(marks.size());
        // Index i picks both the circled digit and the saved screen spot, so marks and spots must
        // keep the same length and order.
        for (int i = 0; i < marks.size(); i++) {
            String mark = String.valueOf(SERIAL_CHARS.charAt(i));
            legend.add(mark + " " + marks.get(i).displayName(settings.nameFormat));
            int sx = spots.get(i)[0];
            int sy = spots.get(i)[1];
            // With a line height of 9, box = 11, boxY = sy - 5, and the digit is drawn at y = sy -
            // 3, roughly centred on the anchor.
            int box = font.lineHeight + 2;
            int boxY = sy - box / 2;
            graphics.centeredText(font, mark, sx, boxY + 2, COL_TEXT);
        }
        // 图例定到一角（settings.serialCorner）
        drawSerialLegend(graphics, font, legend, settings, guiWidth, guiHeight);
    }

    /** 区域内一点作序号锚点：包围盒中心在区域内就用它，否则交给渲染器的名牌锚点逻辑。 */
    private static double[] anchorInside(Province province) {
        VectorShape shape = province.shape();
        VectorShape.Bounds bb = shape.bounds();
        // A shape with no bounds gets no anchor, and drawSerialMarks then skips that province.
        if (bb == null) return null;
        // The bounding-box centre is used only if the shape contains it; a crescent, for example,
        // falls through to the renderer's anchor search.
        if (shape.contains(bb.centerX(), bb.centerZ())) return new double[]{bb.centerX(), bb.centerZ()};
        // 传零尺寸，只为拿锚点
        return ProvinceRenderer.nameAnchorForText(shape, bb, 0.0, 0.0, shape);
    }

    private static void drawSerialLegend(GuiGraphicsExtractor graphics, Font font,
            List<String> lines, ProvinceSettings settings, int guiWidth, int guiHeight) {
        // Width comes from the widest line. Height is one 10 px row per line plus padding, so 3
        // lines give 3*10 + 5*2 = 40.
        int w = 0;
        for (String line : lines) w = Math.max(w, font.width(line));
        int boxW = w + LEGEND_PAD * 2;
        int boxH = lines.size() * LEGEND_LINE_H + LEGEND_PAD * 2;
        // 按设置角落定位；左上角在编辑时避让工具栏
        SerialCorner c = settings.serialCorner;
        // Left corners sit PANEL_X from the left edge and right corners the same distance from the
        // right; y follows the same rule with PANEL_Y.
        int x = (c == SerialCorner.TOP_LEFT || c == SerialCorner.BOTTOM_LEFT)
                ? PANEL_X : guiWidth - boxW - PANEL_X;
        int y = (c == SerialCorner.TOP_LEFT || c == SerialCorner.TOP_RIGHT)
                ? PANEL_Y : guiHeight - boxH - PANEL_Y;
        // Only the top-left position is moved while editing: it is pushed to panelBottom() plus
        // PANEL_Y, and the other corners keep their place.
        if (x == PANEL_X && y == PANEL_Y && ProvinceEditor.isActive()) {
            y = panelBottom() + PANEL_Y; // 左上避让工具栏，接在面板下方
        }
        graphics.fill(x, y, x + boxW, y + boxH, COL_LEGEND_BG);
        graphics.outline(x, y, boxW, boxH, COL_EDGE);
        for (int i = 0; i < lines.size(); i++) {
            graphics.text(font, lines.get(i),
                    x + LEGEND_PAD, y + LEGEND_PAD + i * LEGEND_LINE_H, COL_TEXT);
        }
    }

    // ---- 编辑预览 ----

    private static void drawEditPreview(GuiGraphicsExtractor graphics,
            XaeroMapProjection projection, double guiWidth, double guiHeight) {
        // With no edit session nothing is previewed, though render still draws the panel.
        EditSession session = ProvinceEditor.session();
        if (session == null) return;
        // 上一层范围：填充 + 描边
        Province parent = session.parentProvince();
        if (parent != null) {
            ProvinceRenderer.fillShape(graphics::fill, projection, parent.shape(),
                    FILL_PARENT, 0.0, 0.0, guiWidth, guiHeight);
            ProvinceRenderer.strokeShape(graphics::fill, projection, parent.shape(),
                    COLOR_PARENT, 1.0, PREVIEW_STROKE_LIMIT);
        }
        // 同层其它区域的底色填充
        for (Province sibling : ProvinceEditor.store().atTier(session.tier())) {
            // The province being edited is left out, so its stored shape does not show under the
            // working shape.
            if (sibling.id() == session.targetId()) {
                continue;
            }
            ProvinceRenderer.fillShape(graphics::fill, projection, sibling.shape(),
                    FILL_SIBLING, 0.0, 0.0, guiWidth, guiHeight);
        }
        // Layers are painted in the order parent, siblings, working shape, preview, so the stroke
        // preview always lies on top of the adopted area.
        VectorShape working = session.working();
        if (working != null && !working.isEmpty()) {
            ProvinceRenderer.fillShape(graphics::fill, projection, working, FILL_WORKING, 0.0, 0.0, guiWidth, guiHeight);
            ProvinceRenderer.strokeShape(graphics::fill, projection, working, COLOR_WORKING, 1.0, PREVIEW_STROKE_LIMIT);
        }
        VectorShape preview = session.preview();
        if (preview != null && !preview.isEmpty()) {
            EditTool tool = session.tool();
            // An erasing tool colours the preview red and anything else green; a null tool counts
            // as adding.
            boolean erase = tool != null && tool.isErasing();
            ProvinceRenderer.fillShape(graphics::fill, projection, preview,
                    erase ? FILL_REMOVE : FILL_ADD, 0.0, 0.0, guiWidth, guiHeight);
            ProvinceRenderer.strokeShape(graphics::fill, projection, preview,
                    erase ? COLOR_REMOVE : COLOR_ADD, 1.0, PREVIEW_STROKE_LIMIT);
        }
    }

    // ---- 面板绘制 ----

    private static void drawPanel(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
        // Widgets are rebuilt every frame from current editor state, so labels, enabled flags and
        // layout follow any change at once.
        List<Widget> widgets = buildWidgets();
        // 状态文字基于实际 widgets 布局定位，避免位置写死随面板增长而重叠
        int statusTop = statusTop(widgets);
        // This height formula must match panelBottom(), which isOverPanel and the legend rely on;
        // changing one alone makes clicks or the legend disagree with the drawn panel.
        int panelH = (statusTop - PANEL_Y) + STATUS_LINES * 10 + PAD;
        graphics.fill(PANEL_X, PANEL_Y, PANEL_X + PANEL_W, PANEL_Y + panelH, COL_PANEL);
        graphics.outline(PANEL_X, PANEL_Y, PANEL_W, panelH, COL_EDGE);
        for (Widget widget : widgets) {
            drawWidget(graphics, font, widget, mouseX, mouseY);
        }
        int textY = statusTop;
        // Status is wrapped to the inner panel width and cut to STATUS_LINES lines, each placed 10
        // px below the last.
        for (String line : wrap(ProvinceEditor.status(), font, PANEL_W - PAD * 2, STATUS_LINES)) {
            graphics.text(font, line, PANEL_X + PAD, textY, COL_TEXT_DIM);
            textY += 10;
        }
    }

    private static void drawWidget(GuiGraphicsExtractor graphics, Font font, Widget widget, int mouseX, int mouseY) {
        // Only enabled widgets with an action can show hover, the same test onMousePressed uses
        // for clicks; label rows never highlight.
        boolean hover = widget.action != null && widget.enabled
                && mouseX >= widget.x && mouseX < widget.x + widget.w
                && mouseY >= widget.y && mouseY < widget.y + widget.h;
        boolean selected = widget.selected != null && widget.selected.getAsBoolean();
        // Colour precedence is disabled, then selected, then hover, then normal, so a selected
        // button keeps its selection colour under the cursor.
        int fill;
        if (!widget.enabled) {
            fill = COL_BTN_OFF;
        } else if (selected) {
            fill = COL_BTN_SEL;
        } else if (hover) {
            fill = COL_BTN_HOVER;
        } else {
            fill = COL_BTN;
        }
        graphics.fill(widget.x, widget.y, widget.x + widget.w, widget.y + widget.h, fill);
        graphics.outline(widget.x, widget.y, widget.w, widget.h, selected ? Ui.EDGE_SELECTED : COL_EDGE);
        String label = widget.label.get();
        if (label == null || label.isEmpty()) {
            return; // 纯视觉控件（笔刷格），只画底色
        }
        int color = !widget.enabled ? COL_TEXT_OFF : COL_TEXT;
        // Text top is offset by (h - 8) / 2, which is 4 px for ROW-high buttons.
        graphics.centeredText(font, label,
                widget.x + widget.w / 2, widget.y + (widget.h - 8) / 2, color);
    }

    // ---- 按钮构建（渲染与命中测试共用同一份）----

    private static List<Widget> buildWidgets() {
        // Layout runs top to bottom, and y moves down by ROW + GAP after each row.
        List<Widget> out = new ArrayList<>();
        int x = PANEL_X + PAD;
        int w = PANEL_W - PAD * 2;
        // With PANEL_W 176 and PAD 4, the inner width w is 168, so half = (168 - 2) / 2 = 83 and
        // two halves plus GAP fill 168 exactly.
        int half = (w - GAP) / 2;
        int y = PANEL_Y + PAD;

        // 工具按钮（2 列）
        EditTool[] tools = EditTool.values();
        for (int i = 0; i < tools.length; i++) {
            EditTool t = tools[i];
            int col = i % 2;
            int row = i / 2;
            // Tool i goes to column i % 2 and row i / 2; for example, tool 3 lands in column 1 of
            // row 1.
            out.add(new Widget(x + col * (half + GAP), y + row * (ROW + GAP), half, ROW,
                    () -> t.label(), () -> ProvinceEditor.setTool(t),
                    () -> ProvinceEditor.tool() == t, true));
        }
        // Rows are rounded up, so an odd tool count still reserves a row for its last button; 5
        // tools take 3 rows.
        y += ((tools.length + 1) / 2) * (ROW + GAP);

        // 层级 L1–5：只看、只改所选这一级
        out.add(new Widget(x, y, w, ROW, () -> "层级 L" + ProvinceEditor.viewTier() + "：只看、只改这一级",
                null, null, false));
        y += ROW + GAP;
        // Five tier buttons share w with four GAPs between them, hence w - 8: (168 - 8) / 5 = 32,
        // and 5*32 + 4*2 = 168.
        int tierW = (w - 8) / 5;
        for (int tier = 1; tier <= 5; tier++) {
            int level = tier;
            out.add(new Widget(x + (tier - 1) * (tierW + GAP), y, tierW, ROW, () -> "L" + level,
                    () -> ProvinceEditor.setViewTier(level), () -> ProvinceEditor.viewTier() == level, true));
        }
        y += ROW + GAP;

        // 笔刷粗细：离散格，点哪格设为几像素
        out.add(new Widget(x, y, w, ROW, () -> "笔粗 " + ProvinceEditor.brushPixels() + " px（只影响选区笔 / 选区擦）",
                null, null, false));
        y += ROW + GAP;
        // One cell per brush size from 2 to 48; cell i sets size 2 + i.
        int cells = 47; // 2..48
        // 168 / 47 = 3, so each cell takes 3 px, the strip spans 141 px, and each cell draws 2 px
        // wide with a 1 px gap.
        int cw = Math.max(2, w / cells);
        for (int i = 0; i < cells; i++) {
            int target = 2 + i;
            out.add(new Widget(x + i * cw, y, Math.max(1, cw - 1), ROW, () -> "",
                    () -> ProvinceEditor.setBrushPixels(target), () -> ProvinceEditor.brushPixels() >= target, true));
        }
        y += ROW + GAP;

        // 保存 / 取消
        out.add(new Widget(x, y, half, ROW, () -> "保存", ProvinceEditor::commit,
                null, ProvinceEditor.session() != null));
        out.add(new Widget(x + half + GAP, y, half, ROW, () -> "取消", ProvinceEditor::cancelSession,
                null, ProvinceEditor.session() != null));
        y += ROW + GAP;

        // 区划树
        out.add(new Widget(x, y, w, ROW, () -> "区划树（看结构 / 删区划）",
                ProvinceTreeScreen::open, null, true));
        y += ROW + GAP;

        // 导出地图
        out.add(new Widget(x, y, half, ROW, () -> "导出当前地图",
                () -> MapExporter.requestExport(MapExporter.ExportMode.SCREEN), null, true));
        out.add(new Widget(x + half + GAP, y, half, ROW, () -> "导出世界全图",
                () -> MapExporter.requestExport(MapExporter.ExportMode.WORLD), null, true));
        y += ROW + GAP;

        // 设置界面 / 退出编辑
        out.add(new Widget(x, y, half, ROW, () -> "设置", ProvinceMapOverlay::openSettings,
                null, true));
        out.add(new Widget(x + half + GAP, y, half, ROW, () -> "退出编辑",
                () -> ProvinceEditor.setActive(false), null, true));
        return out;
    }

    /** 打开设置界面，以当前界面为上级。 */
    private static void openSettings() {
        ProvinceSettingsScreen.open(Minecraft.getInstance().gui.screen());
    }

    /** 每帧推进导出，并把结果转成状态提示。 */
    private static void pumpExport() {
        // A non-null result from tickExport becomes the editor status line; null leaves the status
        // unchanged.
        String result = MapExporter.tickExport(Minecraft.getInstance());
        if (result != null) {
            ProvinceEditor.setStatus("导出地图：" + result);
        }
    }

    /** 导出通知浮条：底部居中，按通知类型配色。 */
    private static void drawExportNotice(GuiGraphicsExtractor graphics, Font font, int guiWidth, int guiHeight) {
        String notice = MapExporter.notice();
        // An empty notice draws nothing at all.
        if (notice.isEmpty()) return;
        int noticeKind = MapExporter.noticeKind();
        int padX = 9;
        int h = 16;
        int w = font.width(notice) + padX * 2;
        // The box is centred horizontally and sits 12 px above the bottom, clamped so it never
        // starts left of PANEL_X or above PANEL_Y.
        int nx = Math.max(PANEL_X, (guiWidth - w) / 2);
        int ny = Math.max(PANEL_Y, guiHeight - h - 12);
        int bg;
        // OK and error notices get their own colours; any other kind uses the default blue.
        switch (noticeKind) {
            case MapExporter.NOTICE_OK:  bg = 0xD01B3A26; break;
            case MapExporter.NOTICE_ERROR:  bg = 0xD05A1E24; break;
            default: bg = 0xD01A2733; break;
        }
        int edge;
        // The border colour follows the same choice of kind as the background.
        switch (noticeKind) {
            case MapExporter.NOTICE_OK:  edge = 0xFF66E08A; break;
            case MapExporter.NOTICE_ERROR:  edge = 0xFFE06666; break;
            default: edge = 0xFF7FD4FF; break;
        }
        graphics.fill(nx, ny, nx + w, ny + h, bg);
        graphics.outline(nx, ny, w, h, edge);
        // Text is centred on the screen midline and drawn 4 px below the box top, inside its 16 px
        // height.
        graphics.centeredText(font, notice, guiWidth / 2, ny + 4, COL_TEXT);
    }

    /**
     * One immutable toolbar cell, built fresh by buildWidgets. A null action makes it a label that
     * clicks pass over, a null selected means it is never selected, and an empty label draws only
     * the filled cell.
     */
    private static final class Widget {
        final int x;
        final int y;
        final int w;
        final int h;
        final Supplier<String> label;
        final Runnable action;
        final BooleanSupplier selected;
        final boolean enabled;

        Widget(int x, int y, int w, int h, Supplier<String> label, Runnable action,
                BooleanSupplier selected, boolean enabled) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.label = label;
            this.action = action;
            this.selected = selected;
            this.enabled = enabled;
        }
    }

    // ---- 交互 ----

    /** 拦截地图上的左键按下，编辑模式接管；返回 true 表示已吃掉事件。 */
    public static boolean onMousePressed(double mouseX, double mouseY, int button, int overlayRight,
            int overlayBottom, double camX, double camZ, double scale, double screenScale, double windowWidth, double windowHeight) {
        // Only the left button in edit mode is handled; any other press is left to the map.
        if (button != 0 || !ProvinceEditor.isActive()) return false;
        // 先查面板按钮
        for (Widget widget : buildWidgets()) {
            if (widget.action != null && widget.enabled
                    && mouseX >= widget.x && mouseX < widget.x + widget.w
                    && mouseY >= widget.y && mouseY < widget.y + widget.h) {
                widget.action.run();
                return true;
            }
        }
        // 面板上的标签、状态文字、缝隙和不可用按钮：吃掉，不落笔
        if (isOverPanel(mouseX, mouseY)) return true;
        // 地图本体：按下交给编辑器
        XaeroMapProjection projection = new XaeroMapProjection(camX, camZ, scale, screenScale, windowWidth, windowHeight);
        // The point is converted to world X/Z from this click's camera values and sent with the
        // current Shift state; the event is always consumed here.
        ProvinceEditor.onPress(projection.worldX(mouseX, mouseY), projection.worldZ(mouseX, mouseY), shiftDown());
        return true;
    }

    /**
     * A left-button release in edit mode goes to the editor with no panel check and is consumed.
     */
    public static boolean onMouseReleased(int button) {
        if (button == 0 && ProvinceEditor.isActive()) {
            ProvinceEditor.onRelease();
            return true;
        }
        return false;
    }

    /** 每帧采样拖动（在绘制时调用），鼠标在面板上时不采样。 */
    private static void sampleDrag(double mouseX, double mouseY, XaeroMapProjection projection) {
        // Runs only while the editor reports a drag; samples over the panel are dropped, so moving
        // across the toolbar does not feed the stroke.
        if (!ProvinceEditor.isDragging() || isOverPanel(mouseX, mouseY)) return;
        ProvinceEditor.onDrag(projection.worldX(mouseX, mouseY), projection.worldZ(mouseX, mouseY), shiftDown());
    }

    /**
     * Either Shift key counts, and with no window the result is false.
     */
    private static boolean shiftDown() {
        Window window = Minecraft.getInstance().getWindow();
        return window != null && (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT)
                || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT));
    }

    /**
     * The bottom edge comes from panelBottom(), so the hit area grows with the widget rows in step
     * with the drawn panel.
     */
    private static boolean isOverPanel(double mouseX, double mouseY) {
        return mouseX >= PANEL_X && mouseX < PANEL_X + PANEL_W
                && mouseY >= PANEL_Y && mouseY < panelBottom();
    }

    // ---- 布局测量 ----

    /** 状态文字起始 y：紧贴（实际）按钮正下方，随按钮行数自适应。 */
    private static int statusTop(List<Widget> widgets) {
        // Starts from the top padding, so an empty widget list still gives a valid y. Each
        // widget's bottom plus GAP raises it, and PAD / 2 then adds 2 px.
        int maxBottom = PANEL_Y + PAD;
        for (Widget widget : widgets) {
            maxBottom = Math.max(maxBottom, widget.y + widget.h + GAP);
        }
        return maxBottom + PAD / 2;
    }

    private static int panelBottom() {
        // Rebuilds the widgets and repeats drawPanel's height formula, then adds PANEL_Y back to
        // get an absolute y.
        return (statusTop(buildWidgets()) - PANEL_Y) + STATUS_LINES * 10 + PAD + PANEL_Y;
    }

    private static List<String> wrap(String text, Font font, int maxWidth, int maxLines) {
        List<String> lines = new ArrayList<>();
        // Null or empty text gives an empty list.
        if (text == null || text.isEmpty()) return lines;
        String rest = text;
        while (!rest.isEmpty() && lines.size() < maxLines) {
            // A remainder that fits whole is taken as the final line.
            if (font.width(rest) <= maxWidth) {
                lines.add(rest);
                return lines;
            }
            int cut = rest.length();
            // Trims one character at a time from the end until the prefix fits. cut never drops
            // below 1, so a single character wider than maxWidth is still emitted and the loop
            // moves on.
            while (cut > 1 && font.width(rest.substring(0, cut)) > maxWidth) {
                cut--;
            }
            lines.add(rest.substring(0, cut));
            rest = rest.substring(cut);
        }
        // Text left over after maxLines is shown by trimming the last line until it plus "…" fits.
        // For example, with three full lines and more text waiting, the third line loses
        // characters until the ellipsis fits.
        if (!rest.isEmpty() && !lines.isEmpty()) {
            int lastIndex = lines.size() - 1;
            String last = lines.get(lastIndex);
            while (!last.isEmpty() && font.width(last + "…") > maxWidth) {
                last = last.substring(0, last.length() - 1);
            }
            lines.set(lastIndex, last + "…");
        }
        return lines;
    }
}
