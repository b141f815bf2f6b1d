/*
 * Holds one administrative division. Its identity (id, parent id, tier) is fixed; the names, level
 * key, color, visibility, sibling order and name-badge flag are editable. Its VectorShape is
 * edited in place and never replaced. The constructor and setters turn null strings into empty
 * text, or "province" for the level key, so name formatting always gets non-null strings.
 */
package com.sydarix.core;

/**
 * 行政区划节点：树结构 + 矢量形状。
 */
public final class Province {
    /** 顶层区划的父 id。*/
    public static final int NO_PARENT = -1;
    /** 第一层级（省级）。*/
    public static final int MIN_TIER = 1;
    /** 最大支持的划分层数。*/
    public static final int MAX_TIER = 5;

    private final int id;
    private final int parentId;
    private final int tier;
    private String nameZh;
    private String nameEn;
    /** 级别键，决定显示名的级别后缀。*/
    private String levelKey;
    private int color;
    private boolean visible;
    private int order;
    /** 名字徽章本身是否绘制。*/
    private boolean nameDrawn = true;

    /**
     * Final and created empty: the store fills and edits this instance through copyFrom, add,
     * subtract and intersect, so every holder of shape() sees the current outline.
     */
    private final VectorShape shape = VectorShape.empty();

    public Province(int id, int parentId, int tier, String nameZh, String nameEn, String levelKey, int color) {
        this.id = id;
        this.parentId = parentId;
        this.tier = tier;
        this.nameZh = nameZh == null ? "" : nameZh;
        this.nameEn = nameEn == null ? "" : nameEn;
        this.levelKey = levelKey == null ? "province" : levelKey;
        // Only the low 24 bits are kept, so any alpha byte is dropped. For example, 0xFF336699 is
        // stored as 0x336699.
        this.color = color & 0xFFFFFF;
        this.visible = true;
        this.order = id; // 默认按创建序；后续由 ProvinceStore.reorder 维持
    }

    public int id() { return id; }

    public int parentId() { return parentId; }

    public int tier() { return tier; }

    public String nameZh() { return nameZh; }

    public void setNameZh(String nameZh) { this.nameZh = nameZh == null ? "" : nameZh; }

    public String nameEn() { return nameEn; }

    public void setNameEn(String nameEn) { this.nameEn = nameEn == null ? "" : nameEn; }

    public String levelKey() { return levelKey; }

    public void setLevelKey(String levelKey) { this.levelKey = levelKey == null ? "province" : levelKey; }

    public int color() { return color; }

    public void setColor(int color) { this.color = color & 0xFFFFFF; }

    public boolean visible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public int order() { return order; }

    public void setOrder(int order) { this.order = order; }

    public boolean nameDrawn() { return nameDrawn; }

    public void setNameDrawn(boolean nameDrawn) { this.nameDrawn = nameDrawn; }

    public VectorShape shape() { return shape; }

    /** 按给定名字格式拼出显示名（见 {@link NameFormat}）。*/
    public String displayName(NameFormat format) {
        return format.format(this);
    }

    @Override
    public String toString() {
        // The debug text always uses ZH_FULL, whatever format is chosen elsewhere, and rounds the
        // area to a whole number.
        return "Province#" + id + "[" + NameFormat.ZH_FULL.format(this) + ", tier=" + tier
                + ", area=" + Math.round(shape.measure()) + "]";
    }
}
