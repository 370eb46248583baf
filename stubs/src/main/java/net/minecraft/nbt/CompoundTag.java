// Stand-in for Minecraft's CompoundTag: named tags in a map; a missing or mistyped key reads as 0, "", false or an empty tag.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {

    /** A number or a text (the stand-in's ByteTag, IntTag, LongTag and StringTag). */
    record Val(byte getId, Object v) implements Tag {
        @Override public Tag copy() { return this; }
        @Override public String toString() { return String.valueOf(v); }
    }

    final Map<String, Tag> map = new LinkedHashMap<>();

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        map.forEach((k, t) -> c.map.put(k, t.copy()));
        return c;
    }

    public Tag put(String key, Tag tag) { return map.put(key, tag); }

    public void putBoolean(String key, boolean v) { map.put(key, new Val(TAG_BYTE, (byte) (v ? 1 : 0))); }

    public void putInt(String key, int v) { map.put(key, new Val(TAG_INT, v)); }

    public void putLong(String key, long v) { map.put(key, new Val(TAG_LONG, v)); }

    public void putString(String key, String v) { map.put(key, new Val(TAG_STRING, v)); }

    public Tag get(String key) { return map.get(key); }

    public boolean contains(String key) { return map.containsKey(key); }

    public Set<String> getAllKeys() { return map.keySet(); }

    public boolean isEmpty() { return map.isEmpty(); }

    public void remove(String key) { map.remove(key); }

    private long nombre(String key) { return map.get(key) instanceof Val v && v.v() instanceof Number n ? n.longValue() : 0; }

    public boolean getBoolean(String key) { return nombre(key) != 0; }

    public int getInt(String key) { return (int) nombre(key); }

    public long getLong(String key) { return nombre(key); }

    public String getString(String key) { return map.get(key) instanceof Val v && v.v() instanceof String s ? s : ""; }

    public CompoundTag getCompound(String key) { return map.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** The list under {@code key} if its elements are of {@code type}, else an empty list. */
    public ListTag getList(String key, int type) {
        return map.get(key) instanceof ListTag l && (l.isEmpty() || l.get(0).getId() == type) ? l : new ListTag();
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && map.equals(c.map); }

    @Override public int hashCode() { return map.hashCode(); }

    @Override public String toString() { return map.toString(); }
}
