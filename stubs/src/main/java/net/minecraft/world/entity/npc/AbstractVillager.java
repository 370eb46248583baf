// Stand-in for Minecraft's AbstractVillager: a villager or trader, and the player trading with it.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class AbstractVillager extends Mob {

    private Player tradingPlayer;

    public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }

    public void setTradingPlayer(Player p) { tradingPlayer = p; }

    public Player getTradingPlayer() { return tradingPlayer; }
}
