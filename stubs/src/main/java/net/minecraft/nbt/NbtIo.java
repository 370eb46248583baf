// Stand-in for Minecraft's NbtIo: writes a tag tree to a file as gzipped JSON (each tag as [type, value]) and reads it back.
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {

    private NbtIo() {}

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(file)), StandardCharsets.UTF_8)) {
            w.write(ecrire(tag).toString());
        }
    }

    /**
     * The accounter is ignored, so nothing limits the size read; Minecraft's readCompressed counts
     * the bytes against it and fails once the quota is passed.
     */
    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (Reader r = new InputStreamReader(new GZIPInputStream(Files.newInputStream(file)), StandardCharsets.UTF_8)) {
            if (lire(JsonParser.parseReader(r)) instanceof CompoundTag c) return c;
            throw new IOException("not a compound tag: " + file);
        } catch (RuntimeException e) {
            throw new IOException("unreadable NBT file " + file, e);
        }
    }

    private static JsonArray ecrire(Tag t) {
        JsonArray a = new JsonArray();
        a.add(t.getId());
        if (t instanceof CompoundTag c) {
            JsonObject o = new JsonObject();
            c.map.forEach((k, v) -> o.add(k, ecrire(v)));
            a.add(o);
        } else if (t instanceof ListTag l) {
            JsonArray e = new JsonArray();
            for (Tag v : l) e.add(ecrire(v));
            a.add(e);
        } else if (((CompoundTag.Val) t).v() instanceof Number n) a.add(n);
        else a.add((String) ((CompoundTag.Val) t).v());
        return a;
    }

    private static Tag lire(JsonElement e) {
        JsonArray a = e.getAsJsonArray();
        byte type = a.get(0).getAsByte();
        JsonElement v = a.get(1);
        switch (type) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                for (Map.Entry<String, JsonElement> x : v.getAsJsonObject().entrySet()) c.put(x.getKey(), lire(x.getValue()));
                return c;
            }
            case Tag.TAG_LIST -> {
                ListTag l = new ListTag();
                for (JsonElement x : v.getAsJsonArray()) l.add(lire(x));
                return l;
            }
            case Tag.TAG_BYTE -> { return new CompoundTag.Val(type, v.getAsByte()); }
            case Tag.TAG_INT -> { return new CompoundTag.Val(type, v.getAsInt()); }
            case Tag.TAG_LONG -> { return new CompoundTag.Val(type, v.getAsLong()); }
            case Tag.TAG_STRING -> { return new CompoundTag.Val(type, v.getAsString()); }
            default -> throw new IllegalArgumentException("unknown tag type " + type);
        }
    }
}
