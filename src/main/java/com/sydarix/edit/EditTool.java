/*
 * Lists the six editing tools, each with a key, a display label and a help text. EditSession
 * branches on the three predicates. Click-only tools skip the press, drag and release path.
 * Drag-shape tools rebuild from the start point on every move, and the others extend a stroke.
 * Erasing decides whether a committed preview or wand result is cut from the selection instead of
 * added.
 */
package com.sydarix.edit;

/**
 * 编辑会话可用的模式（工具）。每个工具决定一次操作如何把画选区落进当前编辑器。
 *
 * <ul>
 *   <li>选区：{@link #SELECT_BRUSH} <b>选区笔</b> / {@link #SELECT_LINE} 直线 / {@link #SELECT_RECT} 矩形
 *       / {@link #SELECT_ELLIPSE} 圆形 — 画出/拖出一块“选中范围”，直接加进目标区。
 *   <li>删改：{@link #ERASER} 选区擦 — 从目标区撤掉。
 *   <li>魔棒：{@link #MAGIC} 点一下，自动选中被选区围起来的那整块。
 * </ul>
 */
public enum EditTool {
    /**
     * Neither drag-shape nor click-only, so it takes the stroke path. ERASER shares that path and
     * differs only through isErasing.
     */
    SELECT_BRUSH("select_brush", "选区笔", "按住拖动，划到哪儿就选中哪儿"),
    SELECT_LINE("select_line", "直线", "两点之间拉一条选区"),
    SELECT_RECT("select_rect", "矩形", "拖出一块实心矩形选区"),
    SELECT_ELLIPSE("select_ellipse", "圆形", "拖出一块实心椭圆选区"),
    ERASER("eraser", "选区擦", "把已经选中的地方擦掉"),
    MAGIC("magic", "魔棒", "点一下，自动选中围出来的那一整块");

    private final String key;
    private final String label;
    private final String description;

    EditTool(String key, String label, String description) {
        this.key = key;
        this.label = label;
        this.description = description;
    }

    public String key() {
        return key;
    }

    public String label() {
        return label;
    }

    public String description() {
        return description;
    }

    /** 拖动过程中按起点到终点重建形状（矩形/椭圆/直线）。 */
    public boolean isDragShape() {
        // These tools are also the ones that apply the Shift constraint in
        // EditSession.constrainedEnd.
        return this == SELECT_LINE || this == SELECT_RECT || this == SELECT_ELLIPSE;
    }

    /** 松手后把预览从目标区里切掉（选区擦），而不是加进去。 */
    public boolean isErasing() {
        return this == ERASER;
    }

    /** 点一下就落定、不跟着拖动圈画（魔棒）。 */
    public boolean isClickOnly() {
        return this == MAGIC;
    }
}
