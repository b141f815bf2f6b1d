/*
 * A child screen for adding a user level name, with a required Chinese box, an optional English
 * box, and Add and Cancel buttons. submit() rejects a blank Chinese name and registers the pair
 * through AdminLevels.addUser. It then asks the parent ProvinceNameScreen to select the new key
 * and returns to that parent. Cancel and every other close also return to the parent, or fall back
 * to the default close when there is none.
 */
package com.sydarix.client.gui;

import com.sydarix.core.AdminLevels;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 新增级别名子界面。确定后把新级选中并返回上一界面。
 */
public class ProvinceLevelScreen extends Screen {

    private final ProvinceNameScreen parent;
    private EditBox zhBox;
    private EditBox enBox;
    private String hint = "";

    public ProvinceLevelScreen(ProvinceNameScreen parent) {
        super(Component.literal("方块政区 · 新增级别名"));
        this.parent = parent;
    }

    public static void open(ProvinceNameScreen parent) {
        Minecraft.getInstance().setScreenAndShow(new ProvinceLevelScreen(parent));
    }

    @Override
    protected void init() {
        // The column is at most 240 wide and keeps 20-pixel margins. For example, a width of 200
        // gives a 160 column at left 20. The render code recomputes the same values so the labels
        // line up with the boxes.
        int col = Math.min(240, width - 40);
        int left = (width - col) / 2;
        // A later init (window resize) keeps what the user typed.
        String zh = zhBox == null ? "" : zhBox.getValue(), en = enBox == null ? "" : enBox.getValue();

        zhBox = new EditBox(font, left, 56, col, 18, Component.empty());
        Ui.takeOverText(zhBox);
        // The Chinese name is capped at 12 characters and the English name at 32.
        zhBox.setMaxLength(12);
        zhBox.setValue(zh);
        addRenderableWidget(zhBox);

        enBox = new EditBox(font, left, 92, col, 18, Component.empty());
        Ui.takeOverText(enBox);
        enBox.setMaxLength(32);
        enBox.setValue(en);
        addRenderableWidget(enBox);

        int y = 128;
        addRenderableWidget(Button.builder(Component.literal("添加"), button -> submit())
                .bounds(width / 2 - 84, y, 80, 20).build());
        addRenderableWidget(Button.builder(Component.literal("取消"), button -> onClose())
                .bounds(width / 2 + 4, y, 80, 20).build());
    }

    private void submit() {
        String zh = zhBox == null ? "" : zhBox.getValue();
        // Trimming makes a whitespace-only name count as empty, so it is rejected before addUser
        // is called.
        if (zh.trim().isEmpty()) {
            hint = "中文名不能空着。";
            return;
        }
        AdminLevels.Name added = AdminLevels.addUser(
                zh, enBox == null ? "" : enBox.getValue());
        // A null result from addUser is reported with the same hint as a blank name.
        if (added == null) {
            hint = "中文名不能空着。";
            return;
        }
        // The parent selects the new level before closing, so it already shows that level when it
        // is displayed again.
        if (parent != null) {
            parent.selectLevel(added.key());
        }
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int col = Math.min(240, width - 40);
        int left = (width - col) / 2;
        graphics.text(font, "级别名（必填）", left, 46, 0xFFFFFFFF);
        graphics.text(font, "英文名（留空就用中文名）", left, 82, 0xFFFFFFFF);
        Ui.boxValue(graphics, font, zhBox);
        Ui.boxValue(graphics, font, enBox);
        if (!hint.isEmpty()) {
            // The hint is drawn in red below the buttons and stays set until the screen is closed.
            graphics.centeredText(font, hint, width / 2, 156, 0xFFFF8080);
        }
    }

    @Override
    public void onClose() {
        if (parent != null) {
            // Returns to the existing parent instance, so whatever state that screen held is kept.
            minecraft.setScreenAndShow(parent);
        } else {
            super.onClose();
        }
    }
}
