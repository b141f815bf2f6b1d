package net.minecraft.client.player;

/** Stand-in for Minecraft's local player: a position. */
public class LocalPlayer {
    private double x;
    private double y = 64;
    private double z;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Y stays at 64 here; Minecraft's setPos takes x, y and z.
     */
    public void setPos(double x, double z) {
        this.x = x;
        this.z = z;
    }
}
