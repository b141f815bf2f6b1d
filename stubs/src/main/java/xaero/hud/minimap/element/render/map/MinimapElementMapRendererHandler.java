package xaero.hud.minimap.element.render.map;

/** Stand-in for Xaero's Minimap's map element handler: the frame's rotation, zoom and half width. */
public class MinimapElementMapRendererHandler {
    private double ps;
    private double pc;
    private double zoom;
    private float halfWView;

    public void prepareRender(double ps, double pc, double zoom, float halfWView) {
        this.ps = ps;
        this.pc = pc;
        this.zoom = zoom;
        this.halfWView = halfWView;
    }
}
