// Stand-in for Minecraft's Player: profile, inventory, experience, open menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {

    private final GameProfile profil;
    private final Inventory inventaire;
    public int experienceLevel;
    public float experienceProgress;
    public AbstractContainerMenu containerMenu;
    private boolean creatif;

    public Player(Level level, GameProfile profil) {
        super(EntityType.PLAYER, level);
        this.profil = profil;
        this.uuid = profil.getId();
        this.inventaire = new Inventory(this);
    }

    /** The equipment is the inventory's: armour, off hand, and the selected slot for the main hand. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventaire.getSelected();
            case OFFHAND -> inventaire.offhand.get(0);
            case FEET -> inventaire.armor.get(0);
            case LEGS -> inventaire.armor.get(1);
            case CHEST -> inventaire.armor.get(2);
            case HEAD -> inventaire.armor.get(3);
            default -> ItemStack.EMPTY;
        };
    }

    public GameProfile getGameProfile() { return profil; }

    public Inventory getInventory() { return inventaire; }

    public boolean isCreative() { return creatif; }

    public void setCreative(boolean oui) { creatif = oui; }

    @Override
    public Component getName() { return Component.literal(profil.getName()); }

    /** Throws the stack into the level at the player's feet. */
    public ItemEntity drop(ItemStack pile, boolean auHasard) {
        if (pile.isEmpty()) return null;
        // The flag is ignored and the item appears at the feet, unmoving; Minecraft throws it from
        // near eye height, scattered when the flag is true.
        ItemEntity e = new ItemEntity(level(), getX(), getY(), getZ(), pile);
        level().addFreshEntity(e);
        return e;
    }

    /**
     * Ignores the action-bar flag, which in Minecraft shows the message above the hotbar.
     */
    public void displayClientMessage(Component message, boolean barreAction) { sendSystemMessage(message); }
}
