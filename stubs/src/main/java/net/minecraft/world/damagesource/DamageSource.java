// Stand-in for Minecraft's DamageSource: where a hurt comes from; getEntity() is the one responsible (may be null).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity responsable;

    public DamageSource(Entity responsable) { this.responsable = responsable; }

    public Entity getEntity() { return responsable; }
}
