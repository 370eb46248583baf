// Stand-in for NeoForge's LivingDeathEvent: a living entity is about to die (cancellable).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Extends Event directly, unlike NeoForge's, which is a LivingEvent.
 */
public class LivingDeathEvent extends Event implements ICancellableEvent {
    private final LivingEntity mort;
    private final DamageSource source;

    public LivingDeathEvent(LivingEntity mort, DamageSource source) {
        this.mort = mort;
        this.source = source;
    }

    public LivingEntity getEntity() { return mort; }

    public DamageSource getSource() { return source; }
}
