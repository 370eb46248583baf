// Stand-in for NeoForge's LivingDropsEvent: what a dead entity drops; the listeners may change the list
// (cancellable: nothing drops).
package net.neoforged.neoforge.event.entity.living;

import java.util.Collection;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Extends Event, unlike NeoForge's LivingEvent subclass, and has no recently-hit flag.
 */
public class LivingDropsEvent extends Event implements ICancellableEvent {
    private final LivingEntity mort;
    private final DamageSource source;
    private final Collection<ItemEntity> butin;

    public LivingDropsEvent(LivingEntity mort, DamageSource source, Collection<ItemEntity> butin) {
        this.mort = mort;
        this.source = source;
        this.butin = butin;
    }

    public LivingEntity getEntity() { return mort; }

    public DamageSource getSource() { return source; }

    public Collection<ItemEntity> getDrops() { return butin; }
}
