// Stand-in for Minecraft's Mob: a creature with persistence, AI switch and a home it is restricted to.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {

    private boolean persistenceRequired, noAi;
    private BlockPos restrictCenter;
    private int restrictRadius = -1;

    public Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    /** Readies a new mob for the level; the stand-in keeps its defaults. */
    public SpawnGroupData finalizeSpawn(Level level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData data) { return data; }

    /** A mob answers a right-click through its own mobInteract. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) { return mobInteract(player, hand); }

    public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public void setPersistenceRequired() { persistenceRequired = true; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public boolean isNoAi() { return noAi; }

    /** Keeps the mob within the radius of the centre. */
    public void restrictTo(BlockPos center, int radius) {
        restrictCenter = center;
        restrictRadius = radius;
    }

    public BlockPos getRestrictCenter() { return restrictCenter; }

    public float getRestrictRadius() { return restrictRadius; }
}
