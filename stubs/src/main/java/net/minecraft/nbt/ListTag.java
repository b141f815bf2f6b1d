package net.minecraft.nbt;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

/** Stand-in for Minecraft's list tag over an adventure-nbt list. */
public class ListTag implements Tag {
    private ListBinaryTag list;

    public ListTag() {
        this(ListBinaryTag.empty());
    }

    ListTag(ListBinaryTag list) {
        this.list = list;
    }

    @Override
    public ListBinaryTag binary() {
        return list;
    }

    public boolean add(Tag value) {
        list = list.add(value.binary());
        return true;
    }

    public int size() {
        return list.size();
    }

    /**
     * Changes to the returned tag never reach this list, unlike Minecraft, which returns the
     * stored compound itself.
     */
    public CompoundTag getCompoundOrEmpty(int index) {
        return new CompoundTag(list.get(index) instanceof CompoundBinaryTag compound ? compound : CompoundBinaryTag.empty());
    }
}
