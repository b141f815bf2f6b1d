package xaero.map.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Xaero's World Map's screen: the camera (block X/Z at the window centre), the scale
 * in window pixels per block and the GUI scale, drawing a plain background. Its input methods are
 * declared here, as in the real screen, so that mixins can target them.
 */
public class GuiMap extends Screen {
    private double cameraX;
    private double cameraZ;
    private double scale;
    private double screenScale;

    public GuiMap(double cameraX, double cameraZ, double scale) {
        super(Component.literal("World Map"));
        this.cameraX = cameraX;
        this.cameraZ = cameraZ;
        this.scale = scale;
    }

    @Override
    protected void init() {
        screenScale = minecraft.getWindow().getGuiScale();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF14181E);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return super.keyPressed(event);
    }
}
