package net.minecraft;

/** Stand-in for Minecraft's text formatting: the colours the mod uses. */
public enum ChatFormatting {
    /**
     * Only two of Minecraft's formatting codes.
     */
    WHITE(0xFFFFFF), GRAY(0xAAAAAA);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public int color() {
        return color;
    }
}
