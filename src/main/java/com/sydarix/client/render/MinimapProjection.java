/*
 * Maps world X/Z coordinates to minimap GUI coordinates and back, with the camera position pinned
 * to a fixed screen centre. Forward calls take the offset from the camera, multiply it by the
 * rotation-scale matrix [[ps, -pc], [pc, ps]] and then by zoom. The inverse calls divide by zoom
 * and apply that matrix's inverse, so both directions agree for the same seven constructor values.
 */
package com.sydarix.client.render;

/**
 * 中心跟随的投影：把世界坐标映到小地图 GUI 坐标。以固定中心加相对相机的世界偏移计算，
 * 偏移经 (ps, pc) 旋转缩放后再乘缩放；反向换算时屏幕量除缩放得世界量。
 */
public final class MinimapProjection implements ProvinceRenderer.Projection {

    private final double centerX;
    private final double centerY;
    private final double cameraX;
    private final double cameraZ;
    private final double ps;
    private final double pc;
    private final double zoom;

    public MinimapProjection(double centerX, double centerY, double cameraX, double cameraZ,
            double ps, double pc, double zoom) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.cameraX = cameraX;
        this.cameraZ = cameraZ;
        this.ps = ps;
        this.pc = pc;
        this.zoom = zoom;
    }

    @Override
    public double screenX(double worldX, double worldZ) {
        double dx = worldX - cameraX;
        double dz = worldZ - cameraZ;
        // 相对偏移 (dx, dz) 经 (ps, pc) 旋转缩放后映到屏幕。
        return centerX + (ps * dx - pc * dz) * zoom;
    }

    @Override
    public double screenY(double worldX, double worldZ) {
        double dx = worldX - cameraX;
        double dz = worldZ - cameraZ;
        // Second row of the same matrix as screenX, so for example pc=1, ps=0 turns a +X world
        // offset into a +Y screen offset.
        return centerY + (pc * dx + ps * dz) * zoom;
    }

    @Override
    public double worldX(double screenX, double screenY) {
        double rx = (screenX - centerX) / zoom;
        double ry = (screenY - centerY) / zoom;
        // 逆变换：旋转缩放矩阵的行列式 = ps² + pc²。
        double det = ps * ps + pc * pc;
        // Example: ps=1, pc=0, zoom=2, camera X 100, centre 0. World X 110 gives screenX 20;
        // screenX 20 gives rx=10 and det=1, which maps back to 110. A zoom of 0, or ps=pc=0, makes
        // these divisions give infinity or NaN.
        return cameraX + (ps * rx + pc * ry) / det;
    }

    @Override
    public double worldZ(double screenX, double screenY) {
        double rx = (screenX - centerX) / zoom;
        double ry = (screenY - centerY) / zoom;
        double det = ps * ps + pc * pc;
        return cameraZ + (ps * ry - pc * rx) / det;
    }
}
