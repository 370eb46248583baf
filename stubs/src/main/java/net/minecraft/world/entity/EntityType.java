// Stand-in for Minecraft's EntityType: a kind of entity, its factory and size, registered in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class EntityType<T extends Entity> {

    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    public static final EntityType<Player> PLAYER = reg("player", null, 0.6f, 1.8f);
    public static final EntityType<ItemEntity> ITEM = reg("item", ItemEntity::new, 0.25f, 0.25f);
    public static final EntityType<Villager> VILLAGER = reg("villager", Villager::new, 0.6f, 1.95f);
    public static final EntityType<Mob> PIG = reg("pig", Mob::new, 0.9f, 0.9f);
    public static final EntityType<Mob> COW = reg("cow", Mob::new, 0.9f, 1.4f).lache(net.minecraft.world.item.Items.LEATHER);
    public static final EntityType<Mob> SHEEP = reg("sheep", Mob::new, 0.9f, 1.3f).lache(net.minecraft.world.item.Items.MUTTON);
    public static final EntityType<Mob> CHICKEN = reg("chicken", Mob::new, 0.4f, 0.7f);

    private final EntityFactory<T> factory;
    private final float width, height;
    private java.util.List<net.minecraft.world.item.Item> butin = java.util.List.of();

    /** A null factory: the type cannot be made by create (players). */
    public EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> reg(String id, EntityFactory<T> f, float w, float h) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), new EntityType<>(f, w, h));
    }

    /** The type registered under the id ("minecraft:pig", or "pig"). */
    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
    }

    /** Sets what a killed entity of this type drops (its loot table). */
    public EntityType<T> lache(net.minecraft.world.item.Item... objets) {
        butin = java.util.List.of(objets);
        return this;
    }

    /** What a killed entity of this type drops: one new stack of each item of its loot. */
    public java.util.List<net.minecraft.world.item.ItemStack> getDrops() {
        return butin.stream().map(net.minecraft.world.item.ItemStack::new).toList();
    }

    /** A new entity of this type in the level (not yet added to it), or null. */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    public AABB getSpawnAABB(double x, double y, double z) {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }
}
