// Stand-in for NukaCraft's entity types: the wasteland merchant, registered in BuiltInRegistries.ENTITY_TYPE.
package com.gartevan.nukacraft.common.registry;

import com.gartevan.nukacraft.common.entity.custom.WastelandMerchantEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class ModEntityTypes {
    public static final EntityType<WastelandMerchantEntity> WASTELAND_MERCHANT = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("nukacraft", "wasteland_merchant"),
            new EntityType<>(WastelandMerchantEntity::new, 0.6f, 1.95f));

    private ModEntityTypes() {}
}
