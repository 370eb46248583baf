// Stand-in for NeoForge's LivingIncomingDamageEvent: a living entity is about to be hurt (cancellable).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Unlike NeoForge's, extends Event directly and carries no damage amount.
 */
public class LivingIncomingDamageEvent extends Event implements ICancellableEvent {
    private final LivingEntity cible;
    private final DamageSource source;

    public LivingIncomingDamageEvent(LivingEntity cible, DamageSource source) {
        this.cible = cible;
        this.source = source;
    }

    public LivingEntity getEntity() { return cible; }

    public DamageSource getSource() { return source; }
}
