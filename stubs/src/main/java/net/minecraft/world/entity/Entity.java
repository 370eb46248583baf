// Stand-in for Minecraft's Entity (with NeoForge's data attachments): position, level, id, persistent data.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;

public class Entity {

    private final EntityType<?> type;
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private boolean removed, shiftKeyDown, invulnerable;
    private Component customName;
    private final CompoundTag persistentData = new CompoundTag();
    private final Set<String> tags = new HashSet<>();
    /** NeoForge's data attachments, by type. */
    final Map<AttachmentType<?>, Object> attachements = new HashMap<>();
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public float getYRot() { return yRot; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return new BlockPos(getBlockX(), getBlockY(), getBlockZ()); }

    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }

    /**
     * A fixed 0.6 by 1.8 box around the feet for every type; Minecraft sizes the box from the
     * entity type's dimensions.
     */
    public AABB getBoundingBox() { return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    public RandomSource getRandom() { return level.getRandom(); }

    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public CompoundTag getPersistentData() { return persistentData; }

    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.add(tag); }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean oui) { shiftKeyDown = oui; }

    /**
     * Only sets the removed flag; Minecraft also has the level drop the entity.
     */
    public void discard() { removed = true; }

    public boolean isRemoved() { return removed; }

    /**
     * Host side: the entity is back in play, as a player logging in again (its saved data whole) or respawning
     * (only the attachments whose type is copyOnDeath are kept).
     */
    public void revenir(boolean apresLaMort) {
        removed = false;
        if (apresLaMort) attachements.keySet().removeIf(t -> !t.copyOnDeath());
    }

    public boolean isAlive() { return !removed; }

    public void setCustomName(Component nom) { customName = nom; }

    public Component getCustomName() { return customName; }

    public boolean hasCustomName() { return customName != null; }

    /**
     * Both this and isPassenger are always false here; Minecraft answers from the entity's riding
     * links.
     */
    public boolean isVehicle() { return false; }

    /** A player's right-click on the entity (after EntityInteract): nothing happens by default. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public boolean isPassenger() { return false; }

    public double distanceToSqr(Entity autre) {
        double dx = x - autre.x, dy = y - autre.y, dz = z - autre.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Both this and setSilent ignore their argument; Minecraft stores each flag on the entity.
     */
    public void setCustomNameVisible(boolean visible) { }

    public void setSilent(boolean silencieux) { }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    /** Whether no blow reaches it (set by setInvulnerable). */
    public boolean isInvulnerable() { return invulnerable; }

    /**
     * Without a custom name this gives the registry id as literal text; Minecraft gives the type's
     * translatable description.
     */
    public Component getName() { return customName != null ? customName : Component.literal(String.valueOf(type)); }

    public Component getDisplayName() { return getName(); }

    public void sendSystemMessage(Component message) { }

    @SuppressWarnings("unchecked")
    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return (T) attachements.computeIfAbsent(type.get(), t -> t.defaultValue());
    }

    public <T> T setData(Supplier<AttachmentType<T>> type, T valeur) {
        @SuppressWarnings("unchecked") T avant = (T) attachements.put(type.get(), valeur);
        return avant;
    }

    public boolean hasData(Supplier<? extends AttachmentType<?>> type) { return attachements.containsKey(type.get()); }
}
