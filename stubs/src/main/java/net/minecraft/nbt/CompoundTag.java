package net.minecraft.nbt;

import java.util.Optional;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ByteArrayBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

/**
 * Stand-in for Minecraft's compound tag over an adventure-nbt compound. A tag put into it is
 * stored as it is at that moment; the getters fall back to the default on a missing key or a
 * value of another type.
 */
public class CompoundTag implements Tag {
    private CompoundBinaryTag tag;

    public CompoundTag() {
        this(CompoundBinaryTag.empty());
    }

    CompoundTag(CompoundBinaryTag tag) {
        this.tag = tag;
    }

    @Override
    public CompoundBinaryTag binary() {
        return tag;
    }

    public void putInt(String key, int value) {
        tag = tag.putInt(key, value);
    }

    public void putString(String key, String value) {
        tag = tag.putString(key, value);
    }

    public void putBoolean(String key, boolean value) {
        tag = tag.putBoolean(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        tag = tag.putByteArray(key, value);
    }

    public void put(String key, Tag value) {
        tag = tag.put(key, value.binary());
    }

    public int getIntOr(String key, int fallback) {
        return tag.get(key) instanceof NumberBinaryTag number ? number.intValue() : fallback;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return tag.get(key) instanceof NumberBinaryTag number ? number.byteValue() != 0 : fallback;
    }

    public String getStringOr(String key, String fallback) {
        return tag.get(key) instanceof StringBinaryTag string ? string.value() : fallback;
    }

    public Optional<byte[]> getByteArray(String key) {
        return tag.get(key) instanceof ByteArrayBinaryTag bytes ? Optional.of(bytes.value()) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) {
        BinaryTag value = tag.get(key);
        return new ListTag(value instanceof ListBinaryTag list ? list : ListBinaryTag.empty());
    }

    public boolean isEmpty() {
        return tag.size() == 0;
    }

    /** The adventure tags are immutable, so a copy may share them. */
    public CompoundTag copy() {
        return new CompoundTag(tag);
    }
}
