// Stand-in for NeoForge's MobSpawnEvent: a mob is about to spawn.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class MobSpawnEvent extends Event {
    private final Mob mob;
    private final Level niveau;

    protected MobSpawnEvent(Mob mob, Level niveau) {
        this.mob = mob;
        this.niveau = niveau;
    }

    public Level getLevel() { return niveau; }

    public double getX() { return mob.getX(); }

    public double getY() { return mob.getY(); }

    public double getZ() { return mob.getZ(); }

    /** Whether the spot is fit: FAIL refuses the spawn, SUCCEED forces it, DEFAULT keeps the game's checks. */
    public static class PositionCheck extends MobSpawnEvent {
        public enum Result { SUCCEED, DEFAULT, FAIL }

        private final MobSpawnType type;
        private Result resultat = Result.DEFAULT;

        public PositionCheck(Mob mob, Level niveau, MobSpawnType type) {
            super(mob, niveau);
            this.type = type;
        }

        public MobSpawnType getSpawnType() { return type; }

        public Result getResult() { return resultat; }

        public void setResult(Result resultat) { this.resultat = resultat; }
    }
}
