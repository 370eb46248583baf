// Stand-in for Minecraft's Villager: a villager with its data (profession, level).
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {

    private VillagerData data = new VillagerData(VillagerProfession.NONE, 1);

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    public VillagerData getVillagerData() { return data; }

    public void setVillagerData(VillagerData data) { this.data = data; }
}
