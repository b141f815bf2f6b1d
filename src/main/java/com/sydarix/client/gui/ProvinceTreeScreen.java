/*
 * Shows every province as an indented, collapsible tree inside a scrollable panel and turns clicks
 * on each row into editor actions. buildRows flattens the store depth-first into Row records. init
 * lays those rows out, and extractRenderState rebuilds them every frame. rowY, rowX and the column
 * helpers give the same geometry to drawing and to mouseClicked, so the two stay in step only
 * while both use them. Scroll state lives in a ScrollViewport. A row drag starts on the grip in
 * mouseClicked, reorders siblings through dragTo on each mouseDragged, and ends in mouseReleased
 * when dragIndex is reset.
 */
package com.sydarix.client.gui;

import com.sydarix.client.ProvinceEditor;
import com.sydarix.client.ProvinceSettings;
import com.sydarix.core.AdminLevels;
import com.sydarix.core.AreaFormat;
import com.sydarix.core.Province;
import com.sydarix.core.ProvinceStore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * 方块政区结构面板:全体政区按父子嵌套成树,每行左侧为勾选框与折叠三角,行尾与底栏均为图标操作。
 * <p>拖拽排序:按住行尾三横线拖动,落到同父级的目标行即在兄弟间换位。</p>
 */
public class ProvinceTreeScreen extends Screen {

    /**
     * 一行:政区 + 缩进深度 + 是否有子 + 是否被折叠。
     */
    private record Row(Province province, int depth, boolean hasChildren, boolean collapsed) {
    }

    /**
     * Row height in pixels; hit tests, drawing and the scroll step are all derived from it.
     */
    private static final int ROW_H = 18;
    /**
     * 行间距。
     */
    private static final int ROW_GAP = 2;
    /**
     * 行的垂直步长。
     */
    private static final int ROW_STEP = ROW_H + ROW_GAP;
    /**
     * Inner padding applied on the top, bottom and both sides, so the list area is panelH minus
     * twice this value.
     */
    private static final int PAD = 10;
    /**
     * 颜色小方块边长(用 fill 矩形自绘)。
     */
    private static final int SWATCH = 10;
    /**
     * 行尾 4 按钮(设置/添加子级/删除/拖拽三横线)各 {@code 16×16},位置见 {@link #setX()}/{@link #subX()}/{@link #delX()}/{@link #gripX()}。
     */
    private static final int DEL_W = 16;
    private static final int SUB_W = 16;
    private static final int SET_W = 16;
    private static final int GRIP_W = 16;
    /**
     * Width of the collapse triangle slot, which contentX reserves on every row, childless or not,
     * so content columns line up.
     */
    private static final int TRI_W = 12;
    /**
     * 行首勾选框边长。
     */
    private static final int CHECK_W = 14;
    /**
     * 底栏新建按钮宽度。
     */
    private static final int NEW_W = 110;
    /**
     * 每层深度的左侧缩进(px)。
     */
    private static final int INDENT = 14;
    /**
     * 缩进最多算到第 8 层,再深的层级不再右移,避免超出面板。
     */
    private static final int MAX_INDENT = 8;

    // ===== 颜色 =====
    private static final int COL_PANEL = 0xF0121218;
    private static final int COL_EDGE = 0xFF3C3C46;
    private static final int COL_ROW_HOVER = 0x30FFFFFF;
    private static final int COL_DEL = 0x60A03340;
    private static final int COL_DEL_HOVER = 0xE0D05060;
    private static final int COL_SUB = 0x60306040;
    private static final int COL_SUB_HOVER = 0xE060C080;
    private static final int COL_SET = 0x60404070;
    private static final int COL_SET_HOVER = 0xE080A0E0;
    private static final int COL_GRIP = 0x60404040;
    private static final int COL_GRIP_HOVER = 0xE0B0B0B0;
    /**
     * 行首勾选框:开启 / 关闭。
     */
    private static final int COL_CHECK_ON = 0xE040A0A0;
    private static final int COL_CHECK_OFF = 0x60202028;
    private static final int COL_TRI_HOVER = 0xE090A0D0;
    /**
     * 拖拽中的行的底色,提示将被拖动。
     */
    private static final int COL_DRAG_ROW = 0x50FFD166;
    /**
     * 滚动条颜色(列表区右缘自绘细条)。
     */
    private static final int COL_BAR_TRACK = 0x40FFFFFF;
    private static final int COL_BAR_THUMB = 0xA0A8B6C4;
    private static final int COL_BAR_THUMB_HOT = 0xE0C8D8E8;
    private static final int COL_TEXT = 0xFFFFFFFF;
    private static final int COL_TEXT_DIM = 0xFF9AA0AA;
    /**
     * Screen that onClose returns to; it is null when the panel was opened with no screen showing.
     */
    private final Screen parent;
    /**
     * Flattened visible rows in display order; rowY and dragIndex index into this list.
     */
    private List<Row> rows = List.of();
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Holds the scroll offset and scrollbar drag state; init lays it out against the list area.
     */
    private final ScrollViewport view = new ScrollViewport();
    /**
     * 正在拖动的 {@link #rows} 下标,{@code -1} 表示没拖。
     */
    private int dragIndex = -1;

    public ProvinceTreeScreen(Screen parent) {
        super(Component.literal("方块政区 · 区划结构"));
        this.parent = parent;
    }

    /**
     * 以当前界面为上一级打开;没有当前界面时 {@code parent} 为 {@code null}。
     */
    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        // The screen currently shown is passed in, so closing the panel goes back to it.
        mc.setScreenAndShow(new ProvinceTreeScreen(mc.gui == null ? null : mc.gui.screen()));
    }

    /**
     * 深度优先把整棵树按兄弟序展平成行,只要祖先都没被折叠就纳入。
     */
    private static void collect(ProvinceStore store, int parentId, int depth,
                                final List<Row> out) {
        // Rows follow the order childrenOf returns, which is also the order siblingIndexOf counts
        // against.
        for (Province child : store.childrenOf(parentId)) {
            boolean hasChildren = !store.childrenOf(child.id()).isEmpty();
            // A childless province is never marked collapsed, even if the editor holds a collapsed
            // flag for its id, so leaves draw no triangle.
            boolean collapsed = hasChildren && ProvinceEditor.isCollapsed(child.id());
            out.add(new Row(child, depth, hasChildren, collapsed));
            // A collapsed node still gets its own row and only its subtree is skipped; e.g. A
            // collapsed with child B yields a single row, A at depth 0.
            if (!collapsed) {
                collect(store, child.id(), depth + 1, out);
            }
        }
    }

    /**
     * Returns an empty list when the editor has no store, and the render then shows the empty
     * hint.
     */
    private static List<Row> buildRows() {
        final List<Row> out = new ArrayList<>();
        ProvinceStore store = ProvinceEditor.store();
        if (store != null) {
            // The top level has no parent; collect starts there at depth 0.
            collect(store, Province.NO_PARENT, 0, out);
        }
        return out;
    }

    @Override
    protected void init() {
        rows = buildRows();
        // Panel is at most 620 px wide and keeps at least 12 px on each side; e.g. a screen 400 px
        // wide gives panelW 376 and panelX 12.
        panelW = Math.min(this.width - 24, 620);
        panelX = (this.width - panelW) / 2;
        panelY = 28;
        int contentH = rows.size() * ROW_STEP;
        // The height below panelY keeps 34 px for the footer, and both this space and the fitted
        // height have a floor of 40. Example: 30 rows give contentH 600, so panelH is min(room,
        // 620).
        int room = Math.max(40, this.height - panelY - 34);
        panelH = Math.min(room, Math.max(40, PAD * 2 + contentH));
        view.setStep(ROW_STEP);
        // The list area starts one pad below the panel top and is panelH minus both pads, floored
        // at 20; one wheel step is tied to one row.
        view.layout(barX(), panelY + PAD, Math.max(PAD * 2, panelH - PAD * 2), contentH);
    }

    /**
     * 第 {@code index} 行的屏幕 y(减去了滚动偏移);可能落在面板外,由调用处裁剪。
     */
    private int rowY(int index) {
        // Example: with top 38 and scroll 50, row 3 lands at 38 + 60 - 50 = 48.
        return view.top() + index * ROW_STEP - view.scroll();
    }

    /**
     * 该行缩进后的左边界;深度超过 {@link #MAX_INDENT} 后不再右移。
     */
    private int rowX(Row r) {
        // Example: depth 10 is capped at 8, giving a 112 px indent.
        return panelX + PAD + Math.min(MAX_INDENT, r.depth()) * INDENT;
    }

    private int rowW(Row r) {
        // Every row ends at the right pad, so deeper rows get narrower instead of running past the
        // panel.
        return panelX + panelW - PAD - rowX(r);
    }

    /**
     * 行尾 4 按钮依次靠右。
     */
    private int gripX() {
        // Example: with the panel's right edge at 600, the grip sits at 574, delete at 554,
        // add-child at 534 and settings at 514.
        return panelX + panelW - PAD - GRIP_W;
    }

    private int delX() {
        return gripX() - 4 - DEL_W;
    }

    private int subX() {
        return delX() - SUB_W - 4;
    }

    private int setX() {
        return subX() - SET_W - 4;
    }

    /**
     * 勾选框贴左缩进。
     */
    private int checkX(Row r) {
        return rowX(r);
    }

    /**
     * 折叠/展开三角紧跟其后。
     */
    private int triX(Row r) {
        return rowX(r) + CHECK_W + 2;
    }

    /**
     * 内容(色块+名字+信息)从 check+tri 之后开始。
     */
    private int contentX(Row r) {
        // Example: rowX 30 puts the content start at 30 + 14 + 2 + 12 + 2 = 60.
        return rowX(r) + CHECK_W + 2 + TRI_W + 2;
    }

    /**
     * 底栏布局:关闭(左) + 新建顶级区划(右),整组水平居中。返回 [关闭X, 关闭W, 新建X]。
     */
    private int[] footerLayout() {
        int closeW = 56;
        int groupW = closeW + 8 + NEW_W;
        // The group is 56 + 8 + 110 = 174 px wide and centred; on very narrow screens its left
        // edge is held at 8.
        int groupX = Math.max(8, this.width / 2 - groupW / 2);
        return new int[]{groupX, closeW, groupX + closeW + 8};
    }

    private int footerY() {
        // The footer sits 6 px below the panel, inside the 34 px that init keeps free.
        return panelY + panelH + 6;
    }

    /**
     * 滚动条贴面板右缘内侧。
     */
    private int barX() {
        // The bar spans from 7 to 3 px inside the right edge, to the right of the 10 px pad where
        // rows end, so it does not cover the grip column.
        return panelX + panelW - ScrollViewport.BAR_W - 3;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Dims everything behind the panel with a translucent black fill over the whole screen.
        graphics.fill(0, 0, this.width, this.height, 0xc0000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // 每帧重建,保证折叠/换父/增删立刻反映。
        rows = buildRows();
        // Updating the content height re-clamps scroll when rows change between frames.
        view.setContentH(rows.size() * ROW_STEP);

        // The settings supply the name format and the area unit for each row.
        ProvinceSettings st = ProvinceSettings.get();
        graphics.centeredText(this.font, this.title.getString(), this.width / 2, 10, COL_TEXT);

        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, COL_PANEL);
        graphics.outline(panelX, panelY, panelW, panelH, COL_EDGE);

        if (rows.isEmpty()) {
            graphics.centeredText(this.font, "还没有任何区划，先去世界地图上画一块",
                    this.width / 2, panelY + 18, COL_TEXT_DIM);
        }

        // 行尾按钮列的横坐标对每行都一样。
        int dX = delX();
        int sX = subX();
        int cX = setX();
        int gX = gripX();

        // 行列表用 scissor 裁到列表区,滚动时超出面板的行不露边。
        graphics.enableScissor(panelX + 2, view.top(), panelX + panelW - 2, view.top() + view.viewH());
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            Province p = r.province();
            int y = rowY(i);
            // 已滚出列表区的行整行跳过(scissor 只裁像素,省的是 hover 计算与按钮绘制)。
            if (y + ROW_H <= view.top() || y >= view.top() + view.viewH()) {
                continue;
            }
            int x = rowX(r);
            int w = rowW(r);
            // The hover test uses the indented row rectangle, so the empty gap to the left of a
            // deep row does not highlight.
            boolean overRow = Ui.inside(mouseX, mouseY, x, y, w, ROW_H);
            if (overRow) {
                graphics.fill(x, y, x + w, y + ROW_H, COL_ROW_HOVER);
            }
            // 拖拽中的行另着底色(叠在 hover 之上)。
            if (i == dragIndex) {
                graphics.fill(x, y, x + w, y + ROW_H, COL_DRAG_ROW);
            }

            // 折叠/展开三角(有子才画)。
            int tX = triX(r);
            if (r.hasChildren()) {
                boolean overTri = Ui.inside(mouseX, mouseY, tX, y + 1, TRI_W, ROW_H - 2);
                graphics.centeredText(this.font, r.collapsed() ? "▶" : "▼",
                        tX + TRI_W / 2, y + (ROW_H - 8) / 2, overTri ? COL_TRI_HOVER : COL_TEXT);
            }

            // 勾选框(色块 + 描边,开启时加勾);点击切换。
            int ckX = checkX(r);
            // The visible flag drives both the checkbox fill and, further down, the name colour.
            graphics.fill(ckX, y + 1, ckX + CHECK_W, y + ROW_H - 1, p.visible() ? COL_CHECK_ON : COL_CHECK_OFF);
            graphics.outline(ckX, y + 1, CHECK_W, ROW_H - 2, p.visible() ? Ui.EDGE_SELECTED : COL_EDGE);
            if (p.visible()) {
                graphics.centeredText(this.font, "✓", ckX + CHECK_W / 2, y + (ROW_H - 8) / 2, COL_TEXT);
            }

            // 色块(纯色 fill + 描边)。
            int bx = contentX(r);
            // Alpha is forced to opaque, so p.color() is used as RGB only.
            graphics.fill(bx, y + 4, bx + SWATCH, y + 4 + SWATCH, 0xFF000000 | p.color());
            graphics.outline(bx, y + 4, SWATCH, SWATCH, COL_EDGE);

            graphics.text(this.font, p.displayName(st.nameFormat), bx + SWATCH + 6, y + 5, p.visible() ? COL_TEXT : COL_TEXT_DIM);

            // 信息串(tier + 层级 + 面积):紧贴设置按钮左侧,右端钉在 cX - 8 留间距。
            String info = "L" + p.tier() + " · " + AdminLevels.labelOf(AdminLevels.byKey(p.levelKey()))
                    + " · " + AreaFormat.format(p.shape().measure(), st.areaInKilo);
            // The info string is right-aligned to end 8 px before the settings button, but it
            // never starts closer than 48 px past the swatch.
            int infoX = Math.max(bx + SWATCH + 48, cX - 8 - this.font.width(info));
            graphics.text(this.font, info, infoX, y + 5, COL_TEXT_DIM);

            // 行尾操作:设置 / 添加子级 / 删除 / 拖拽(三横线),同尺有边,hover 时加深底色。
            boolean overSet = Ui.inside(mouseX, mouseY, cX, y + 1, SET_W, ROW_H - 2);
            graphics.fill(cX, y + 1, cX + SET_W, y + ROW_H - 1, overSet ? COL_SET_HOVER : COL_SET);
            graphics.outline(cX, y + 1, SET_W, ROW_H - 2, COL_EDGE);
            graphics.centeredText(this.font, "⚙", cX + SET_W / 2, y + (ROW_H - 8) / 2, COL_TEXT);
            boolean overSub = Ui.inside(mouseX, mouseY, sX, y + 1, SUB_W, ROW_H - 2);
            graphics.fill(sX, y + 1, sX + SUB_W, y + ROW_H - 1, overSub ? COL_SUB_HOVER : COL_SUB);
            graphics.outline(sX, y + 1, SUB_W, ROW_H - 2, COL_EDGE);
            graphics.centeredText(this.font, "+", sX + SUB_W / 2, y + (ROW_H - 8) / 2, COL_TEXT);
            boolean overDelete = Ui.inside(mouseX, mouseY, dX, y + 1, DEL_W, ROW_H - 2);
            graphics.fill(dX, y + 1, dX + DEL_W, y + ROW_H - 1, overDelete ? COL_DEL_HOVER : COL_DEL);
            graphics.outline(dX, y + 1, DEL_W, ROW_H - 2, COL_EDGE);
            graphics.centeredText(this.font, "✕", dX + DEL_W / 2, y + (ROW_H - 8) / 2, COL_TEXT);
            boolean overGrip = Ui.inside(mouseX, mouseY, gX, y + 1, GRIP_W, ROW_H - 2);
            graphics.fill(gX, y + 1, gX + GRIP_W, y + ROW_H - 1, overGrip ? COL_GRIP_HOVER : COL_GRIP);
            graphics.outline(gX, y + 1, GRIP_W, ROW_H - 2, COL_EDGE);
            graphics.centeredText(this.font, "≡", gX + GRIP_W / 2, y + (ROW_H - 8) / 2, COL_TEXT);
        }
        graphics.disableScissor();

        // Drawn after scissor is turned off, so the bar is not clipped with the rows.
        view.draw(graphics, mouseX, mouseY, COL_BAR_TRACK, COL_BAR_THUMB, COL_BAR_THUMB_HOT);

        int[] f = footerLayout();
        int fy = footerY();
        Ui.button(graphics, this.font, mouseX, mouseY, f[0], fy, f[1], 16, "关闭", false);
        Ui.button(graphics, this.font, mouseX, mouseY, f[2], fy, NEW_W, 16, "＋ 新建顶级区划", true);
        // This counts flattened rows, so provinces hidden under collapsed parents are not
        // included.
        graphics.text(this.font, "共 " + rows.size() + " 块", f[2] + NEW_W + 12, fy + 4, COL_TEXT_DIM);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean dbl) {
        // Only the left button is handled here; any other button goes to the default handling.
        if (event.button() != 0) {
            return super.mouseClicked(event, dbl);
        }
        double mx = event.x();
        double my = event.y();

        // 滚动条最先:点 thumb 起拖,点 track 跳转,同走 dragTo。
        if (view.overBar(mx, my)) {
            view.beginDrag(my);
            return true;
        }
        int dX = delX();
        // 行区块:行必须在列表区可视范围内(滚出去的不可达)。
        if (view.containsY(my)) {
            for (int i = 0; i < rows.size(); i++) {
                Row r = rows.get(i);
                int y = rowY(i);
                // Only the row under the cursor gets past this check. The tests below run in order
                // and the first hit wins, so the small controls take priority over the whole-row
                // edit click.
                if (my < y || my >= y + ROW_H) {
                    continue;
                }
                // 折叠/展开三角。
                if (r.hasChildren() && Ui.inside(mx, my, triX(r), y + 1, TRI_W, ROW_H - 2)) {
                    ProvinceEditor.toggleCollapsed(r.province().id());
                    // Rows are rebuilt at once so that rows and scroll clamping reflect the toggle
                    // right away.
                    rows = buildRows();
                    view.setContentH(rows.size() * ROW_STEP);
                    return true;
                }

                // 勾选 → 切换显示（须在整行选中之前，否则被整行吞掉）。
                if (Ui.inside(mx, my, checkX(r), y + 1, CHECK_W, ROW_H - 2)) {
                    ProvinceEditor.toggleVisible(r.province().id());
                    return true;
                }
                // 拖拽手柄 → 起拖(按住移动换位)。
                if (Ui.inside(mx, my, gripX(), y + 1, GRIP_W, ROW_H - 2)) {
                    dragIndex = i;
                    return true;
                }
                // 删除 → 立即删除。
                if (Ui.inside(mx, my, dX, y + 1, DEL_W, ROW_H - 2)) {
                    // Deletion happens with no confirmation step.
                    ProvinceEditor.delete(r.province().id());
                    rows = buildRows();
                    view.setContentH(rows.size() * ROW_STEP);
                    return true;
                }
                // 子 → 在此下创建子（5 级及以上不建）+ 立即开起名面板。
                if (Ui.inside(mx, my, subX(), y + 1, SUB_W, ROW_H - 2)) {
                    createUnder(r.province());
                    return true;
                }
                // 设置 → 打开起名面板。
                if (Ui.inside(mx, my, setX(), y + 1, SET_W, ROW_H - 2)) {
                    ProvinceNameScreen.open(this, r.province().id());
                    return true;
                }
                // 点行其余部分 = 开始编辑该政区，并关闭面板。
                int x = rowX(r);
                // A click in the indent gap left of the row falls through to the break; no other
                // row can share the same y.
                if (Ui.inside(mx, my, x, y, rowW(r), ROW_H)) {
                    ProvinceEditor.startEdit(r.province().id());
                    onClose();
                    return true;
                }
                break;
            }
        }
        int[] f = footerLayout();
        int fy = footerY();
        if (Ui.inside(mx, my, f[0], fy, f[1], 16)) {
            onClose();
            return true;
        }
        if (Ui.inside(mx, my, f[2], fy, NEW_W, 16)) {
            createUnder(null);
            return true;
        }
        return super.mouseClicked(event, dbl);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // 行拖拽优先(按住三横线时),再看滚动条;其余交还原版。
        if (dragIndex >= 0 && event.button() == 0) {
            dragTo(event.y());
            return true;
        }
        if (view.dragging() && event.button() == 0) {
            view.dragTo(event.y());
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // 行拖拽优先收尾,再收尾滚动条拖拽。
        if (dragIndex >= 0) {
            // Release only ends the drag, because the reordering already happened during the drag
            // events.
            dragIndex = -1;
            return true;
        }
        if (view.dragging()) {
            view.endDrag();
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * 把拖动中的行挪到鼠标当前所在行的位置(同父级换位);不在任何行上或跨父级则忽略。
     */
    private void dragTo(double my) {
        // Guards against a stale index, including the -1 that indexOfProvince can return after a
        // rebuild.
        if (dragIndex < 0 || dragIndex >= rows.size()) {
            return;
        }
        // The target is found by y alone, so the cursor may be anywhere horizontally.
        int target = rowIndexAt(my);
        if (target < 0 || target == dragIndex) {
            return;
        }
        Row from = rows.get(dragIndex);
        Row to = rows.get(target);
        // 只允许同父级内排序。
        if (from.province().parentId() != to.province().parentId()) {
            return;
        }
        // The target's position among its siblings becomes the destination; e.g. dragging A of
        // siblings A, B, C onto C asks moveProvince for index 2.
        int siblingIndex = siblingIndexOf(to.province());
        if (siblingIndex < 0) {
            return;
        }
        // A false return leaves rows and dragIndex unchanged.
        if (!ProvinceEditor.moveProvince(from.province().id(), siblingIndex)) {
            return;
        }
        rows = buildRows();
        view.setContentH(rows.size() * ROW_STEP);
        // dragIndex follows the moved province to its new row so that later drag events continue
        // from there.
        dragIndex = indexOfProvince(from.province().id());
    }

    /**
     * {@code my} 落在哪一行（-1 = 不在任何行上）。
     */
    private int rowIndexAt(double my) {
        // rowY is not clipped, so a y above or below the list area can still match a row that is
        // scrolled out of view.
        for (int i = 0; i < rows.size(); i++) {
            int y = rowY(i);
            if (my >= y && my < y + ROW_H) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 取 {@code provinceId} 拖动后的新行下标（重建后找回，保持拖拽语义）。
     */
    private int indexOfProvince(int provinceId) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).province().id() == provinceId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * {@code p} 在其父级下的兄弟序数（-1 = 未找到），供 {@link ProvinceEditor#moveProvince} 定位。
     */
    private static int siblingIndexOf(Province p) {
        ProvinceStore store = ProvinceEditor.store();
        if (store == null) {
            return -1;
        }
        // Reads the store directly instead of rows, so the index is counted in the store's own
        // sibling order.
        final List<Province> siblings = store.childrenOf(p.parentId());
        for (int i = 0; i < siblings.size(); i++) {
            if (siblings.get(i).id() == p.id()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The wheel goes to the viewport first; the viewport declines it when nothing needs
        // scrolling.
        if (view.scrollBy(sy)) {
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /**
     * 在 {@code parent} 下（{@code null} = 顶级）创建新政区，层级 {@code "province"}、随机色，
     * 并立即开起名面板 {@link ProvinceNameScreen}；父级 tier ≥ 5 时不建。
     */
    private void createUnder(Province parent) {
        // The limit is checked on the parent, so nothing is created under a province already at
        // Province.MAX_TIER.
        if (parent != null && parent.tier() >= Province.MAX_TIER) {
            return;
        }
        int pid = parent == null ? Province.NO_PARENT : parent.id();
        Province created = ProvinceEditor.createAndSelect(pid, "", "", "province", ProvinceEditor.randomColor());
        // A null result means the editor did not create anything, and the panel is left as it is.
        if (created == null) {
            return;
        }
        // Rows are rebuilt before the name screen opens, so the new row is already in place under
        // it.
        rows = buildRows();
        view.setContentH(rows.size() * ROW_STEP);
        ProvinceNameScreen.open(this, created.id());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter and keypad Enter both close the panel.
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // With a parent, closing reopens that screen instead of returning to the game.
        if (this.parent != null) {
            minecraft.setScreenAndShow(this.parent);
        } else {
            // 没有上一级界面时交给原版关闭,回到游戏。
            super.onClose();
        }
    }

}
