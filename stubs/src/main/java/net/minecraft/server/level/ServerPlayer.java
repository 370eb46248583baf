// Stand-in for Minecraft's ServerPlayer: a connected player; the messages it receives are printed as "[Name] text".
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.Stats;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {

    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection;
    /** Every message received, as plain text, in order. */
    public final List<String> messages = new ArrayList<>();
    private final String adresse;
    private final StatsCounter stats = new StatsCounter();
    private float xRot;
    private int compteurMenus;
    private Component nomDansLaListe;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profil, String adresse) {
        super(level, profil);
        this.server = server;
        this.adresse = adresse;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    /** The remote address, as "/host:port". */
    public String getIpAddress() { return adresse; }

    public StatsCounter getStats() { return stats; }

    /** The name shown in the player list; null: the profile name. */
    public Component getTabListDisplayName() { return nomDansLaListe; }

    /** Asks the mods for the name in the player list (NeoForge's TabListNameFormat) and keeps it. */
    public void refreshTabListName() {
        nomDansLaListe = NeoForge.EVENT_BUS.post(new PlayerEvent.TabListNameFormat(this)).getDisplayName();
    }

    /**
     * Dies as the host has a player die: LivingDeathEvent (cancelled, the player lives on), one more death
     * counted, then the inventory dropped where it fell, unless LivingDropsEvent is cancelled.
     */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        setHealth(0);
        stats.increment(this, Stats.CUSTOM.get(Stats.DEATHS), 1);
        List<ItemEntity> butin = new ArrayList<>();
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            if (getInventory().getItem(i).isEmpty()) continue;
            butin.add(new ItemEntity(level(), getX(), getY(), getZ(), getInventory().getItem(i)));
            getInventory().setItem(i, ItemStack.EMPTY);
        }
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, butin)).isCanceled())
            butin.forEach(level()::addFreshEntity);
    }

    public boolean hasPermissions(int niveau) { return server.getPlayerList().getPermissionLevel(getGameProfile()) >= niveau; }

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(message.getString());
        System.out.println("[" + getGameProfile().getName() + "] " + message.getString());
    }

    public void teleportTo(ServerLevel niveau, double x, double y, double z, float yRot, float xRot) {
        setLevel(niveau);
        moveTo(x, y, z, yRot, xRot);
        this.xRot = xRot;
    }

    public float getXRot() { return xRot; }

    /** The first solid block along the look direction, within the distance. */
    public HitResult pick(double distance, float partialTicks, boolean fluides) {
        double lacet = Math.toRadians(getYRot()), tangage = Math.toRadians(xRot);
        double dx = -Math.sin(lacet) * Math.cos(tangage), dy = -Math.sin(tangage), dz = Math.cos(lacet) * Math.cos(tangage);
        Vec3 oeil = new Vec3(getX(), getY() + 1.62, getZ());
        for (double d = 0; d <= distance; d += 0.05) {
            Vec3 p = new Vec3(oeil.x + dx * d, oeil.y + dy * d, oeil.z + dz * d);
            net.minecraft.core.BlockPos ou = net.minecraft.core.BlockPos.containing(p.x, p.y, p.z);
            BlockState etat = level().getBlockState(ou);
            if (!etat.isAir()) return new BlockHitResult(p, null, ou, false);
        }
        return BlockHitResult.miss(oeil, null, blockPosition());
    }

    /** Opens the provider's menu; the host posts PlayerContainerEvent.Open. */
    public void openMenu(MenuProvider fournisseur) {
        closeContainer();
        containerMenu = fournisseur.createMenu(++compteurMenus, getInventory(), this);
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, containerMenu));
    }

    /** Closes the open menu, if any; the host posts PlayerContainerEvent.Close. */
    public void closeContainer() {
        AbstractContainerMenu menu = containerMenu;
        if (menu == null) return;
        containerMenu = null;
        menu.removed(this);
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, menu));
    }
}
