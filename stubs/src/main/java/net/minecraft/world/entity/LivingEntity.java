// Stand-in for Minecraft's LivingEntity: health, equipment, age.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {

    private float health = 20f;
    private boolean baby;
    private final Map<EquipmentSlot, ItemStack> equipement = new EnumMap<>(EquipmentSlot.class);

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    public float getHealth() { return health; }

    /**
     * Stored unclamped; Minecraft clamps to 0..max and counts 0 health as dead.
     */
    public void setHealth(float health) { this.health = health; }

    /**
     * Fixed; Minecraft reads the max-health attribute.
     */
    public float getMaxHealth() { return 20f; }

    public boolean isBaby() { return baby; }

    public void setBaby(boolean baby) { this.baby = baby; }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipement.getOrDefault(slot, ItemStack.EMPTY); }

    public ItemStack getItemInHand(InteractionHand main) {
        return getItemBySlot(main == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack pile) { equipement.put(slot, pile); }
}
