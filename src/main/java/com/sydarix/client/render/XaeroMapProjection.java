/*
 * Converts between world X/Z block coordinates and screen coordinates for a map view centred on a
 * camera position. The forward methods add the scaled offset from the camera to half the window
 * size and then divide by screenScale. The inverse methods undo those steps in reverse order, so a
 * world point projected and then unprojected returns to itself.
 */
package com.sydarix.client.render;

public final class XaeroMapProjection implements ProvinceRenderer.Projection {
    private final double cameraX;
    private final double cameraZ;
    private final double scale;
    private final double screenScale;
    private final double windowWidth;
    private final double windowHeight;

    public XaeroMapProjection(double cameraX, double cameraZ, double scale, double screenScale, double windowWidth, double windowHeight) {
        this.cameraX = cameraX;
        this.cameraZ = cameraZ;
        // Non-positive scales become 1.0 so the inverse methods never divide by zero or flip the
        // map.
        this.scale = scale <= 0 ? 1.0 : scale;
        this.screenScale = screenScale <= 0 ? 1.0 : screenScale;
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
    }

    @Override
    public double screenX(double worldX, double worldZ) {
        return (windowWidth / 2.0 + (worldX - cameraX) * scale) / screenScale;
    }

    @Override
    public double screenY(double worldX, double worldZ) {
        return (windowHeight / 2.0 + (worldZ - cameraZ) * scale) / screenScale;
    }

    @Override
    public double worldX(double screenX, double screenY) {
        return ((screenX * screenScale) - windowWidth / 2.0) / scale + cameraX;
    }

    @Override
    public double worldZ(double screenX, double screenY) {
        return ((screenY * screenScale) - windowHeight / 2.0) / scale + cameraZ;
    }

    /**
     * Screen units per block after both scales are applied; for example, scale 4 with screenScale
     * 2 gives 2.
     */
    public double pixelsPerBlock() {
        return scale / screenScale;
    }
}
