package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;

/** Stand-in for Minecraft's NBT tag, backed by adventure-nbt's binary tags. */
public interface Tag {
    BinaryTag binary();
}
