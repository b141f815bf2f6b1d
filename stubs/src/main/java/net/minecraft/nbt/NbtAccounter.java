package net.minecraft.nbt;

/** Stand-in for Minecraft's NBT size budget: the most bytes a read may take. */
public record NbtAccounter(long quota) {
    /**
     * Minecraft's accounter also limits nesting depth; this one holds only the byte quota.
     */
    public static NbtAccounter defaultQuota() {
        return new NbtAccounter(104_857_600L);
    }
}
