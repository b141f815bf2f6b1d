/*
 * Holds one list's scroll offset and scrollbar geometry, and turns wheel and bar input into that
 * offset. layout sets the bar position, list top and view height. setContentH recomputes maxScroll
 * and clamps scroll whenever the content height changes, and the other methods read those fields.
 * A bar drag runs beginDrag, then dragTo for each move, then endDrag, with thumbGrab and dragging
 * carried between the calls.
 */
package com.sydarix.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * 自管滚动视口:列表共用的窗口化 + 自绘滚动条,集中滚动状态。
 * <p>
 * 调用约定:screen 在 {@code init} / 数据变更时调 {@link #layout} 或 {@link #setContentH},自己的行循环用
 * {@code enableScissor(viewTop, viewTop+viewH)} 裁剪并各自画行本体;滚动状态、thumb 几何与
 * 输入(滚轮 / 滚动条点击拖拽)走这里。
 * 内容不超出视口时 {@link #scrollBy} 不消费事件,滚动条也不绘制。
 */
final class ScrollViewport {

    /**
     * 滚动条自绘宽度(px)。
     */
    static final int BAR_W = 4;
    /**
     * 滚动条最小高度。
     */
    private static final int MIN_THUMB = 18;
    /**
     * hover 命中条的水平外延(薄 thumb 好点中)。
     */
    private static final int HOT_MARGIN = 3;

    /**
     * 行步长(px),滚轮每格移动两倍步长。
     */
    private int step = 1;
    private int barX;
    private int top;
    private int viewH = 1;
    private int contentH = 1;
    /**
     * Equals contentH minus viewH, floored at 0; scroll always stays within 0 to maxScroll.
     */
    private int maxScroll;
    /**
     * Pixels scrolled down from the top of the content.
     */
    private int scroll;
    /**
     * 拖拽抓住滚动条时鼠标距 thumb 顶的偏移。
     */
    private int thumbGrab;
    private boolean dragging;

    /**
     * 声明一行的步长(px)，{@link #scrollBy} 每格移动 {@code 2 × rowStep}。
     */
    void setStep(int rowStep) {
        this.step = Math.max(1, rowStep);
    }

    /**
     * 钉视口几何 + 内容总高;滚动钳制到合法位置。
     */
    void layout(int barX, int top, int viewH, int contentH) {
        this.barX = barX;
        this.top = top;
        this.viewH = Math.max(1, viewH);
        setContentH(contentH);
    }

    /**
     * 内容总高变了(展开/收起/行数变)时更新并钳制滚动;不动 barX/top/viewH。
     */
    void setContentH(int contentH) {
        // The floor of 1 keeps the division in thumbH from ever dividing by zero.
        this.contentH = Math.max(1, contentH);
        this.maxScroll = Math.max(0, this.contentH - this.viewH);
        this.scroll = clamp(this.scroll, 0, this.maxScroll);
    }

    int scroll() {
        return scroll;
    }

    int top() {
        return top;
    }

    int viewH() {
        return viewH;
    }

    /**
     * mouseY 落在视口纵带内;点击路由用它判落点。
     */
    boolean containsY(double mouseY) {
        return mouseY >= top && mouseY < top + viewH;
    }

    /**
     * 内容是否超出视口(有需要滚)。
     */
    boolean visible() {
        return maxScroll > 0;
    }

    private int thumbH() {
        // The view height is scaled by the visible share of the content, with a minimum of 18;
        // e.g. viewH 200 and contentH 800 give 50.
        return Math.max(MIN_THUMB, viewH * viewH / contentH);
    }

    private int thumbY() {
        int trackH = viewH - thumbH();
        if (trackH <= 0 || maxScroll <= 0) {
            return top;
        }
        // Example: trackH 150, scroll 300 and maxScroll 600 place the thumb 75 px below top.
        return top + (int) Math.round((double) trackH * scroll / maxScroll);
    }

    /**
     * 鼠标落在滚动条命中带内;调用处据此起拖。
     */
    boolean overBar(double mouseX, double mouseY) {
        return visible() && mouseX >= barX - HOT_MARGIN && mouseX < barX + BAR_W + HOT_MARGIN && containsY(mouseY);
    }

    /**
     * 起拖:点在 thumb 上时记住抓取偏移,否则按 thumb 中点对齐,再跳到点击位置。
     */
    void beginDrag(double mouseY) {
        int thumbY = thumbY();
        int thumbH = thumbH();
        this.dragging = true;
        // Example: with the thumb at 100 to 150, a click at 120 keeps a grab of 20, while a track
        // click sets the grab to 25 so the thumb centres on the cursor.
        this.thumbGrab = mouseY >= thumbY && mouseY < thumbY + thumbH ? (int) mouseY - thumbY : thumbH / 2;
        dragTo(mouseY);
    }

    boolean dragging() {
        return dragging;
    }

    /**
     * 拖动中把 thumb 顶对到鼠标,换算成 scroll。
     */
    void dragTo(double mouseY) {
        int trackH = viewH - thumbH();
        if (trackH <= 0) {
            scroll = 0;
            return;
        }
        int thumbTop = (int) mouseY - top - thumbGrab;
        // The inverse of thumbY; e.g. thumbTop 75, trackH 150 and maxScroll 600 give scroll 300.
        this.scroll = clamp((int) Math.round((double) thumbTop * maxScroll / trackH), 0, maxScroll);
    }

    void endDrag() {
        this.dragging = false;
    }

    /**
     * 滚轮:{@code scrollY} 为 mouseScrolled 的 sy(正=向上),scroll 随之减小。
     * 无滚动时(内容全可见)不消费事件,交还原版。
     */
    boolean scrollBy(double scrollY) {
        if (maxScroll <= 0 || scrollY == 0) {
            return false;
        }
        // Example: step 20 and sy 1 lower scroll by 40 px, clamped at 0.
        this.scroll = clamp(this.scroll - (int) Math.round(scrollY * step * 2), 0, maxScroll);
        return true;
    }

    /**
     * 绘制滚动条(内容不超出时什么都不画);track 常驻 + thumb 按拖拽/hover 状态取色。
     */
    void draw(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int colTrack, int colThumb, int colThumbHot) {
        if (!visible()) {
            return;
        }
        graphics.fill(barX, top, barX + BAR_W, top + viewH, colTrack);
        int thumbY = thumbY();
        int thumbH = thumbH();
        // The thumb stays highlighted during a drag even after the cursor leaves the bar.
        boolean hot = dragging || (mouseX >= barX - HOT_MARGIN && mouseX < barX + BAR_W + HOT_MARGIN
                && mouseY >= thumbY && mouseY < thumbY + thumbH);
        graphics.fill(barX, thumbY, barX + BAR_W, thumbY + thumbH, hot ? colThumbHot : colThumb);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
