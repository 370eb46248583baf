// Stand-in for NeoForge's EntityJoinLevelEvent: an entity is added to a level, spawned or loaded (cancellable).
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityJoinLevelEvent extends Event implements ICancellableEvent {
    private final Entity entite;
    private final Level niveau;

    public EntityJoinLevelEvent(Entity entite, Level niveau) {
        this.entite = entite;
        this.niveau = niveau;
    }

    public Entity getEntity() { return entite; }

    public Level getLevel() { return niveau; }
}
