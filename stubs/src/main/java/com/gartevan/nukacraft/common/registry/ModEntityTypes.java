// Stand-in for NukaCraft's entity types: the wasteland merchant and the wasteland's creatures (plain mobs here),
// registered in BuiltInRegistries.ENTITY_TYPE.
package com.gartevan.nukacraft.common.registry;

import com.gartevan.nukacraft.common.entity.custom.WastelandMerchantEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public final class ModEntityTypes {
    public static final EntityType<WastelandMerchantEntity> WASTELAND_MERCHANT = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("nukacraft", "wasteland_merchant"),
            new EntityType<>(WastelandMerchantEntity::new, 0.6f, 1.95f));

    /** The creatures the mod's wildlife table (its biome modifier JSON) names. */
    public static final EntityType<Mob> RADSCORPION = bete("radscorpion"), BRAHMIN = bete("brahmin"), RADSTAG = bete("radstag"),
            BIGHORNER = bete("bighorner"), MOTHMAN = bete("mothman"), MIRELURK = bete("mirelurk"), RADROACH = bete("radroach"),
            BLOATFLY = bete("bloatfly"), ROBOBRAIN = bete("robobrain"), ASSAULTRON = bete("assaultron"), GHOUL = bete("ghoul"),
            CAZADOR = bete("cazador");

    private static EntityType<Mob> bete(String nom) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("nukacraft", nom),
                new EntityType<>(Mob::new, 0.9f, 1.4f));
    }

    private ModEntityTypes() {}
}
