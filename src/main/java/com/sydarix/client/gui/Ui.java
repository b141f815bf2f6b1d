/*
 * Shared drawing helpers for hand-drawn panels: a rectangle hit test, a button with three colour
 * states, and drawing of an edit box's value. takeOverText sets a box's own text colours to 0, and
 * boxValue draws the value in white at the box's inset.
 */
package com.sydarix.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;

/**
 * 面板共用的自绘控件与颜色常量：命中判断、按钮、输入框取值绘制。
 */
public final class Ui {

    /**
     * 常态按钮底。
     */
    public static final int BTN = 0xC0222230;
    /**
     * hover 按钮底。
     */
    public static final int BTN_HOVER = 0xE0343448;
    /**
     * 选中态按钮底。
     */
    public static final int BTN_SELECTED = 0xE0285C8C;
    /**
     * 选中态描边。
     */
    public static final int EDGE_SELECTED = 0xFF7FD4FF;
    public static final int TEXT = 0xFFFFFFFF;

    private Ui() {
    }

    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // The right and bottom edges are exclusive, so two touching rectangles never both match
        // one point; e.g. x 10 with w 16 covers 10 up to but not including 26.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * 通用按钮：常态/hover/选中三态取色。选中态用选中底 + 亮描边；否则常态/悬停底 + 与常态底同色描边。文字恒为白色居中。
     */
    public static void button(GuiGraphicsExtractor g, Font f, int mx, int my, int x, int y, int w, int h,
                              String label, boolean selected) {
        boolean hover = inside(mx, my, x, y, w, h);
        g.fill(x, y, x + w, y + h, selected ? BTN_SELECTED : hover ? BTN_HOVER : BTN);
        // Outside the selected state, the outline uses the normal fill colour, so it shows as a
        // border only while hovered.
        g.outline(x, y, w, h, selected ? EDGE_SELECTED : BTN);
        // Text y assumes glyphs 8 px tall; for h 16 the text starts at y + 4.
        g.centeredText(f, label, x + w / 2, y + (h - 8) / 2, TEXT);
    }

    /**
     * 把输入框的字色与不可编辑字色都设为 0，由调用处自绘值；不清空内容。
     */
    public static void takeOverText(EditBox box) {
        box.setTextColor(0);
        box.setTextColorUneditable(0);
    }

    /**
     * 有值时画值（按内宽截断）；框为空或为 null 时不画。
     */
    public static void boxValue(GuiGraphicsExtractor g, Font f, EditBox box) {
        if (box == null || box.getValue().isEmpty()) {
            return;
        }
        // The value is cut to the box's inner width and drawn 4 px in from its left edge.
        g.text(f, f.plainSubstrByWidth(box.getValue(), box.getInnerWidth()),
                box.getX() + 4, box.getY() + (box.getHeight() - 8) / 2, TEXT);
    }

}
