// Stand-in for NeoForge's PlayerInteractEvent: a player clicks a block or an entity, with a hand (cancellable).
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Unlike NeoForge's, gives no clicked face or logical side, and LeftClickBlock.Action lacks STOP
 * and CLIENT_HOLD.
 */
public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand main;
    private final BlockPos pos;

    protected PlayerInteractEvent(Player joueur, InteractionHand main, BlockPos pos) {
        super(joueur);
        this.main = main;
        this.pos = pos;
    }

    public InteractionHand getHand() { return main; }

    public BlockPos getPos() { return pos; }

    public Level getLevel() { return getEntity().level(); }

    /** What the player holds in the hand used. */
    public ItemStack getItemStack() { return getEntity().getItemInHand(main); }

    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickBlock(Player joueur, InteractionHand main, BlockPos pos) { super(joueur, main, pos); }
    }

    public static class LeftClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public enum Action { START, ABORT }

        private final Action action;

        public LeftClickBlock(Player joueur, BlockPos pos, Action action) {
            super(joueur, InteractionHand.MAIN_HAND, pos);
            this.action = action;
        }

        public Action getAction() { return action; }
    }

    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity cible;

        public EntityInteract(Player joueur, InteractionHand main, Entity cible) {
            super(joueur, main, cible.blockPosition());
            this.cible = cible;
        }

        public Entity getTarget() { return cible; }
    }
}
