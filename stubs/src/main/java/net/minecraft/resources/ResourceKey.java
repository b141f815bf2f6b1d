package net.minecraft.resources;

/** Stand-in for Minecraft's typed registry key. */
public record ResourceKey<T>(Identifier identifier) {
    public static <T> ResourceKey<T> create(Identifier identifier) {
        return new ResourceKey<>(identifier);
    }
}
