/*
 * Dialog that edits a province's Chinese and English names, its administrative level (picked from
 * a paged grid) and its color (picked from a palette). With targetId -1 it edits the defaults that
 * ProvinceEditor uses for the next new province; otherwise it renames the stored province with
 * that id. init() builds the two edit boxes and fixes the grid geometry in fields. The render and
 * click methods then rebuild the footer, palette and button positions from the same helper
 * methods, so both sides must compute identical rectangles. The marquee fields are shared between
 * drawCellLabel and the render loop, which resets them every frame.
 */
package com.sydarix.client.gui;

import com.sydarix.client.ProvinceEditor;
import com.sydarix.core.AdminLevels;
import com.sydarix.core.Province;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class ProvinceNameScreen extends Screen {

    /**
     * Six columns by four rows puts 24 level cells on each page.
     */
    private static final int COLS = 6, ROWS = 4, PER_PAGE = COLS * ROWS;
    private static final int CELL_H = 18, CELL_GAP = 2;
    private static final int SWATCH = 16, COL_PANEL = 0xF0121218, COL_EDGE = 0xFF3C3C46,
            COL_TEXT = 0xFFFFFFFF, COL_USER_EDGE = 0xFFFFC46B;
    private static final int TOOL_W = 18, TOOL_H = 16;
    /**
     * The marquee repeats the label with this pixel gap, scrolls at MARQUEE_SPEED pixels per
     * second, and waits MARQUEE_HOLD_MS before it starts moving.
     */
    private static final int MARQUEE_GAP = 24;
    private static final double MARQUEE_SPEED = 30.0;
    private static final long MARQUEE_HOLD_MS = 600;

    private final Screen parent;

    /**
     * Each init() creates new boxes, but it first reads the old ones so that typed text survives a
     * resize.
     */
    private EditBox zhBox, enBox;
    private String levelKey;
    private int color;
    private int page;
    private boolean showEn;
    private String hint = "";

    /**
     * Key of the level whose label is scrolling, and the time its scroll began; a different key
     * restarts the clock.
     */
    private String marqueeKey;
    private long marqueeStart;

    /**
     * Set by init() and read by both drawing and click testing.
     */
    private int gridX, gridY, cellW, gridW;

    private static final int[] PALETTE = ProvinceEditor.DYE_PALETTE;
    /**
     * -1 means the dialog edits the new-province defaults; any other value is looked up in
     * ProvinceEditor's store.
     */
    private final int targetId;

    public ProvinceNameScreen(Screen parent) { this(parent, -1); }

    public ProvinceNameScreen(Screen parent, int targetId) {
        super(Component.literal("方块政区 · 命名"));
        this.parent = parent;
        this.targetId = targetId;
        // Level and color are taken once here rather than in init(), so a window resize does not
        // reset the user's choice. The names are filled in by the first init(); a later init keeps
        // what the user typed.
        Province t = targetOf();
        if (t != null) {
            this.levelKey = t.levelKey();
            this.color = t.color();
        } else {
            this.levelKey = ProvinceEditor.newLevelKey();
            this.color = ProvinceEditor.newColor();
        }
    }

    /**
     * Null for -1; otherwise whatever the store returns, and callers treat a null from the store
     * the same way as -1.
     */
    private Province targetOf() { return targetId == -1 ? null : ProvinceEditor.store().byId(targetId); }

    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        // The screen currently shown becomes the parent, so closing returns to it; with no gui the
        // parent is null and onClose falls back to Screen's default.
        Screen parent = mc.gui == null ? null : mc.gui.screen();
        mc.setScreenAndShow(new ProvinceNameScreen(parent, -1));
    }

    public static void open(Screen parent) { Minecraft.getInstance().setScreenAndShow(new ProvinceNameScreen(parent, -1)); }

    public static void open(Screen parent, int provinceId) {
        Minecraft.getInstance().setScreenAndShow(new ProvinceNameScreen(parent, provinceId));
    }

    @Override
    protected void init() {
        Province t = targetOf();
        // On the first init the box is null, so the value comes from the province or the editor
        // defaults; on later calls the typed text is kept.
        String zh = zhBox != null ? zhBox.getValue() : t == null ? ProvinceEditor.newNameZh() : t.nameZh();
        String en = enBox != null ? enBox.getValue() : t == null ? ProvinceEditor.newNameEn() : t.nameEn();

        // The box is at most 240 wide and keeps 20 px on each side; for example, a width of 200
        // gives w = 160 and x = 20. extractRenderState recomputes the same values to place the
        // labels.
        int w = Math.min(240, width - 40);
        int x = (width - w) / 2;
        zhBox = new EditBox(font, x, 36, w, 18, Component.empty());
        Ui.takeOverText(zhBox);
        zhBox.setValue(zh);
        addRenderableWidget(zhBox);
        enBox = new EditBox(font, x, 60, w, 18, Component.empty());
        Ui.takeOverText(enBox);
        enBox.setValue(en);
        addRenderableWidget(enBox);

        gridW = Math.min(width - 60, 720);
        gridX = (width - gridW) / 2;
        gridY = 100;
        // Five 2-px gaps are shared out first; for example, a width of 400 gives gridW = 340 and
        // cellW = (340 - 10) / 6 = 55.
        cellW = (gridW - CELL_GAP * (COLS - 1)) / COLS;
    }

    private static String textOf(EditBox box) { return box == null ? "" : box.getValue(); }

    private int levelCellX(int slot) { return gridX + (slot % COLS) * (cellW + CELL_GAP); }

    private int levelCellY(int slot) { return gridY + (slot / COLS) * (CELL_H + CELL_GAP); }

    /**
     * Each row takes 20 px, so the footer sits at gridY + 84 = 184. The palette is at 184 + 24 =
     * 208, and the buttons are at 208 + 24 = 232.
     */
    private int footerY() { return gridY + ROWS * (CELL_H + CELL_GAP) + 4; }

    private int colorY() { return footerY() + TOOL_H + 8; }

    private int buttonY() { return colorY() + SWATCH + 8; }

    private int addX() { return delX() - TOOL_W - 4; }

    /**
     * The delete button sits 4 px inside the panel's right edge, which is gridW + 8 past gridX;
     * the add button is one button width plus 4 further left.
     */
    private int delX() { return gridX + gridW + 8 - TOOL_W - 4; }

    private static List<AdminLevels.Name> levels() { return AdminLevels.all(); }

    /**
     * Ceiling division with a minimum of one page, so 25 levels give 2 pages and 0 levels still
     * give 1.
     */
    private static int pageCount() { return Math.max(1, (levels().size() + PER_PAGE - 1) / PER_PAGE); }

    /**
     * English mode falls back to the normal label when a level has no English name.
     */
    private String levelLabel(AdminLevels.Name name) {
        if (!showEn) return AdminLevels.labelOf(name);
        String en = name.en();
        return (en == null || en.isEmpty()) ? AdminLevels.labelOf(name)
                : en + AdminLevels.noteSuffix(name);
    }

    /**
     * A label that fits is centered. A label that is too wide is clipped and left-aligned, and it
     * scrolls only while hovered. The key is returned only in the scrolling case, so the caller
     * can keep marqueeKey alive.
     */
    private String drawCellLabel(GuiGraphicsExtractor g, AdminLevels.Name name, int cx, int cy, boolean hover) {
        String label = levelLabel(name);
        int tw = font.width(label);
        int ty = cy + (CELL_H - 8) / 2;
        // The 6 px allows for the cell's border and padding.
        if (tw <= cellW - 6) {
            g.centeredText(font, label, cx + cellW / 2, ty, COL_TEXT);
            return null;
        }
        if (!hover) {
            g.enableScissor(cx + 2, cy + 1, cx + cellW - 2, cy + CELL_H - 1);
            g.text(font, label, cx + 3, ty, COL_TEXT);
            g.disableScissor();
            return null;
        }
        long now = System.currentTimeMillis();
        if (!name.key().equals(marqueeKey)) {
            marqueeKey = name.key();
            marqueeStart = now;
        }
        double cycle = tw + MARQUEE_GAP;
        // For a label 100 wide, the cycle is 124; 1600 ms after the start, t = (1600 - 600) / 1000
        // * 30 = 30, so the text is shifted 30 px left. A second copy drawn one cycle to the right
        // makes the wraparound seamless.
        double t = Math.max(0, now - marqueeStart - MARQUEE_HOLD_MS) / 1000.0 * MARQUEE_SPEED;
        int off = (int) Math.round(t % cycle);
        int startX = cx + 3 - off;
        g.enableScissor(cx + 2, cy + 1, cx + cellW - 2, cy + CELL_H - 1);
        g.text(font, label, startX, ty, COL_TEXT);
        g.text(font, label, startX + (int) Math.round(cycle), ty, COL_TEXT);
        g.disableScissor();
        return name.key();
    }

    /**
     * The language toggle sits one button width plus 4 px left of the page group.
     */
    private static int langX(int groupX) { return groupX - 4 - TOOL_W; }

    /**
     * Only user-added levels can be deleted; built-in ones cannot.
     */
    private boolean canDelete() { return AdminLevels.isUser(levelKey); }

    /**
     * Also jumps to the page holding the key; if the key is not in the list, the level is still
     * set and the page stays as it was.
     */
    void selectLevel(String key) {
        this.levelKey = key;
        this.hint = "";
        List<AdminLevels.Name> all = levels();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).key().equals(key)) {
                this.page = i / PER_PAGE;
                return;
            }
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xB0000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        List<AdminLevels.Name> all = levels();
        int total = all.size();
        int start = page * PER_PAGE;
        int end = Math.min(total, start + PER_PAGE);
        int fy = footerY();
        int colY = colorY();
        int btnY = buttonY();
        int panelTop = 24;
        // The panel ends 22 px below the top of the 20-px buttons so that it encloses them.
        int panelBottom = btnY + 22;
        g.fill(gridX - 8, panelTop, gridX + gridW + 8, panelBottom, COL_PANEL);
        g.outline(gridX - 8, panelTop, gridW + 16, panelBottom - panelTop, COL_EDGE);
        g.centeredText(font, title(), width / 2, 14, COL_TEXT);
        int bw = Math.min(240, width - 40);
        int bx = (width - bw) / 2;
        g.text(font, "中文名", bx - 52, 41, COL_TEXT);
        g.text(font, "英文名", bx - 52, 65, COL_TEXT);
        Ui.boxValue(g, font, zhBox);
        Ui.boxValue(g, font, enBox);
        AdminLevels.Name cur = AdminLevels.byKey(levelKey);
        String curLabel = AdminLevels.labelOf(cur);
        g.centeredText(font, "级别：" + curLabel, width / 2, gridY - 14, COL_TEXT);
        String hovered = null;
        for (int i = start; i < end; i++) {
            int slot = i - start;
            int cx = levelCellX(slot);
            int cy = levelCellY(slot);
            AdminLevels.Name name = all.get(i);
            boolean selected = name.key().equals(levelKey);
            boolean hover = Ui.inside(mouseX, mouseY, cx, cy, cellW, CELL_H);
            // Selection takes precedence over hover for the fill, and the same holds for the gold
            // edge of user-added levels below.
            int fill = selected ? Ui.BTN_SELECTED : (hover ? Ui.BTN_HOVER : Ui.BTN);
            g.fill(cx, cy, cx + cellW, cy + CELL_H, fill);
            boolean user = AdminLevels.isUser(name.key());
            int edge = selected ? Ui.EDGE_SELECTED : (user ? COL_USER_EDGE : COL_EDGE);
            g.outline(cx, cy, cellW, CELL_H, edge);
            String h = drawCellLabel(g, name, cx, cy, hover);
            if (h != null) hovered = h;
        }
        // Assigned after the loop, so it becomes null when no label scrolled this frame; hovering
        // again then restarts with the hold delay.
        marqueeKey = hovered;
        int cw = TOOL_W;
        // The group width comes from a fixed sample string, so the arrows do not move as the page
        // number changes; mouseClicked must use the same string.
        int mw = font.width("第 8 / 8 页") + 20;
        int groupW = cw + cw + mw + 8;
        int groupX = width / 2 - groupW / 2;
        Ui.button(g, font, mouseX, mouseY, langX(groupX), fy, TOOL_W, TOOL_H, showEn ? "EN" : "中", false);
        Ui.button(g, font, mouseX, mouseY, groupX, fy, cw, TOOL_H, "◀", false);
        g.centeredText(font, "第 " + (page + 1) + " / " + pageCount() + " 页",
                groupX + cw + mw / 2 + 4, fy + (TOOL_H - 8) / 2, COL_TEXT);
        Ui.button(g, font, mouseX, mouseY, groupX + cw + mw + 8, fy, cw, TOOL_H, "▶", false);
        Ui.button(g, font, mouseX, mouseY, addX(), fy, TOOL_W, TOOL_H, "+", false);
        // Drawn by hand rather than with Ui.button, so it highlights on hover only when the
        // selected level can be deleted.
        boolean delHover = canDelete() && Ui.inside(mouseX, mouseY, delX(), fy, TOOL_W, TOOL_H);
        g.fill(delX(), fy, delX() + TOOL_W, fy + TOOL_H, delHover ? Ui.BTN_HOVER : Ui.BTN);
        int delEdge = canDelete() ? COL_USER_EDGE : COL_EDGE;
        g.outline(delX(), fy, TOOL_W, TOOL_H, delEdge);
        g.centeredText(font, "-", delX() + TOOL_W / 2, fy + 5, COL_TEXT);
        int sw = colorStep();
        int cSize = colorCell();
        int left = paletteLeft();
        for (int i = 0; i < PALETTE.length; i++) {
            int cx = left + i * sw;
            boolean selected = PALETTE[i] == color;
            boolean hover = Ui.inside(mouseX, mouseY, cx, colY, cSize, cSize);
            // Palette entries are forced opaque before filling.
            g.fill(cx, colY, cx + cSize, colY + cSize, 0xFF000000 | PALETTE[i]);
            g.outline(cx, colY, cSize, cSize, selected ? 0xFFFFFFFF : (hover ? 0xFFAAAAAA : COL_EDGE));
        }
        int bbw = 80;
        Ui.button(g, font, mouseX, mouseY, width / 2 - bbw - 4, btnY, bbw, 20, "确定", false);
        Ui.button(g, font, mouseX, mouseY, width / 2 + 4, btnY, bbw, 20, "取消", false);
        // A pending hint replaces the usage note and is drawn in a different color.
        String footNote = !hint.isEmpty() ? hint
                : "页脚的 + 加一条自己的、- 删掉自己加的（金色边框那些）；「（无后缀）」表示区划名后面不加任何称号。";
        g.centeredText(font, footNote, width / 2, btnY + 26, hint.isEmpty() ? COL_TEXT : 0xFFFF8080);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any button other than the left one goes straight to Screen, which also routes clicks to
        // the edit boxes.
        if (event.button() != 0) return super.mouseClicked(event, doubleClick);
        double mx = event.x(), my = event.y();
        List<AdminLevels.Name> all = levels();
        int start = page * PER_PAGE;
        int end = Math.min(all.size(), start + PER_PAGE);
        // The grid rectangles here must match those drawn in extractRenderState.
        for (int i = start; i < end; i++) {
            int slot = i - start;
            int cx = levelCellX(slot);
            int cy = levelCellY(slot);
            if (Ui.inside(mx, my, cx, cy, cellW, CELL_H)) {
                levelKey = all.get(i).key();
                hint = "";
                return true;
            }
        }
        int fy = footerY();
        int colY = colorY();
        int btnY = buttonY();
        int cw = TOOL_W;
        int mw = font.width("第 8 / 8 页") + 20;
        int groupW = cw + cw + mw + 8;
        int groupX = width / 2 - groupW / 2;
        if (Ui.inside(mx, my, langX(groupX), fy, TOOL_W, TOOL_H)) {
            showEn = !showEn;
            hint = "";
            return true;
        }
        if (Ui.inside(mx, my, groupX, fy, cw, TOOL_H)) {
            // Wraps backward: on page 0 of 3, (0 + 3 - 1) % 3 = 2.
            page = (page + pageCount() - 1) % pageCount();
            hint = "";
            return true;
        }
        if (Ui.inside(mx, my, groupX + cw + mw + 8, fy, cw, TOOL_H)) {
            page = (page + 1) % pageCount();
            hint = "";
            return true;
        }
        if (Ui.inside(mx, my, addX(), fy, TOOL_W, TOOL_H)) {
            // The level screen gets this dialog as its parent, so closing it comes back here.
            ProvinceLevelScreen.open(this);
            return true;
        }
        if (Ui.inside(mx, my, delX(), fy, TOOL_W, TOOL_H)) {
            if (canDelete()) {
                String label = AdminLevels.labelOf(AdminLevels.byKey(levelKey));
                // After removal the selection falls back to "province", and the page is clamped
                // because the page count may shrink; for example, deleting the only level on page
                // 2 of 2 leaves page index 0.
                AdminLevels.removeUser(levelKey);
                levelKey = "province";
                page = Math.min(page, pageCount() - 1);
                hint = "已删除「" + label + "」。用过它的区划会退回「" + AdminLevels.zh("province") + "」。";
            } else {
                hint = "内置的级别名不能删，只能删自己加的（金色边框那些）。";
            }
            return true;
        }
        int sw = colorStep();
        int cSize = colorCell();
        int left = paletteLeft();
        for (int i = 0; i < PALETTE.length; i++) {
            if (Ui.inside(mx, my, left + i * sw, colY, cSize, cSize)) {
                color = PALETTE[i];
                hint = "";
                return true;
            }
        }
        int bbw = 80;
        // Confirm writes the values and then closes; cancel closes without writing anything.
        if (Ui.inside(mx, my, width / 2 - bbw - 4, btnY, bbw, 20)) {
            apply();
            onClose();
            return true;
        }
        if (Ui.inside(mx, my, width / 2 + 4, btnY, bbw, 20)) {
            onClose();
            return true;
        }
        // Clicks outside every custom control fall through, so the edit boxes can take focus.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter and keypad Enter both confirm the dialog, the same as the "确定" button.
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            apply();
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Reads the boxes at the moment of confirming; an empty box is passed on as an empty string.
     */
    private void apply() {
        String zh = textOf(zhBox);
        String en = textOf(enBox);
        if (targetId == -1) {
            ProvinceEditor.setNames(zh, en);
            ProvinceEditor.setNewLevelKey(levelKey);
            ProvinceEditor.setNewColor(color);
        } else {
            ProvinceEditor.rename(targetId, zh, en, levelKey, color);
        }
    }

    /**
     * Empty names are shown as a placeholder in the title.
     */
    private String title() {
        Province t = targetOf();
        if (t == null) return "行政区划命名";
        String zh = t.nameZh().isEmpty() ? "未命名" : t.nameZh();
        String en = t.nameEn().isEmpty() ? "未命名" : t.nameEn();
        return "设置：" + zh + " / " + en;
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened the dialog instead of leaving the screen stack empty.
        if (parent != null) minecraft.setScreenAndShow(parent);
        else super.onClose();
    }

    /**
     * Fits the palette into width - 20, clamped to a step of 9 to 18 px; for example, a width of
     * 300 with 16 entries gives 280 / 16 = 17.
     */
    private int colorStep() { return Math.max(9, Math.min(SWATCH + 2, (width - 20) / PALETTE.length)); }

    /**
     * Leaves a 2-px gap between swatches, with a minimum swatch size of 6.
     */
    private int colorCell() { return Math.max(6, colorStep() - 2); }

    private int paletteLeft() {
        // Subtracts the last swatch's trailing gap before centering, and keeps at least 4 px from
        // the left edge.
        int total = PALETTE.length * colorStep() - 2;
        return Math.max(4, width / 2 - total / 2);
    }
}
