// Stand-in for Minecraft's ListTag: a list of tags.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {

    private final List<Tag> liste = new ArrayList<>();

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag copy() {
        ListTag l = new ListTag();
        for (Tag t : liste) l.add(t.copy());
        return l;
    }

    /** The compound at {@code i}, or an empty one if it is something else. */
    public CompoundTag getCompound(int i) {
        return i >= 0 && i < size() && liste.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override public Tag get(int i) { return liste.get(i); }

    @Override public Tag set(int i, Tag t) { return liste.set(i, t); }

    @Override public void add(int i, Tag t) { liste.add(i, t); }

    @Override public Tag remove(int i) { return liste.remove(i); }

    @Override public int size() { return liste.size(); }
}
