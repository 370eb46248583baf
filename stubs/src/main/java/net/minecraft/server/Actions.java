// Stand-in for the host's handling of what players do in the world (and of what the world does by itself): each
// console line below posts the NeoForge event the host would post, then does what the host does with the result.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

final class Actions {

    private Actions() {}

    /** One action line (see README); a line it cannot read is printed back after "? ". */
    static void faire(MinecraftServer serveur, String action, String reste) {
        String[] m = reste.isEmpty() ? new String[0] : reste.split("\\s+");
        try {
            switch (action) {
                case "set" -> serveur.overworld().setBlock(pos(m, 0), etat(m[3]), 3);
                case "explode" -> exploser(serveur.overworld(), pos(m, 0), m.length > 3 ? Integer.parseInt(m[3]) : 3);
                case "spawn" -> apparaitre(serveur.overworld(), m[0], pos(m, 1));
                case "structure" -> batir(serveur.overworld(), m[0], pos(m, 1), pos(m, 4));
                case "break", "place", "use", "hit", "attack", "pickup", "put", "take", "craft", "hold" -> {
                    ServerPlayer j = serveur.getPlayerList().getPlayerByName(m[0]);
                    if (j == null) throw new IllegalArgumentException("no player " + m[0]);
                    switch (action) {
                        case "break" -> casser(j, pos(m, 1));
                        case "place" -> poser(j, pos(m, 1), etat(m[4]));
                        case "use" -> accroupi(j, m, 4, () -> utiliser(j, pos(m, 1)));
                        case "hit" -> accroupi(j, m, 4, () -> cliquer(j, pos(m, 1)));
                        case "attack" -> frapper(j, m);
                        case "pickup" -> ramasser(j, m.length > 1 ? new ItemStack(objet(m[1]), m.length > 2 ? Integer.parseInt(m[2]) : 1) : null);
                        case "put" -> mettre(j, Integer.parseInt(m[1]), objet(m[2]), m.length > 3 ? Integer.parseInt(m[3]) : 1);
                        case "take" -> prendre(j, Integer.parseInt(m[1]));
                        case "hold" -> j.getInventory().selected = Math.floorMod(Integer.parseInt(m[1]), 9);
                        default -> fabriquer(j, objet(m[1]));
                    }
                }
                default -> throw new IllegalArgumentException("no action " + action);
            }
        } catch (RuntimeException e) {
            System.out.println("? " + action + " " + reste + " (" + e.getMessage() + ")");
        }
    }

    private static <E extends Event> E poster(E e) { return NeoForge.EVENT_BUS.post(e); }

    private static BlockPos pos(String[] m, int i) {
        return new BlockPos(Integer.parseInt(m[i]), Integer.parseInt(m[i + 1]), Integer.parseInt(m[i + 2]));
    }

    private static Item objet(String id) {
        Item i = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (i == Items.AIR) throw new IllegalArgumentException("unknown item " + id);
        return i;
    }

    /** "wheat" or "wheat[age=7]": a block and the values of its properties. */
    private static BlockState etat(String texte) {
        int crochet = texte.indexOf('[');
        String id = crochet < 0 ? texte : texte.substring(0, crochet);
        Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        if (b == Blocks.AIR && !ResourceLocation.parse(id).getPath().equals("air")) throw new IllegalArgumentException("unknown block " + id);
        BlockState s = b.defaultBlockState();
        if (crochet < 0) return s;
        for (String paire : texte.substring(crochet + 1, texte.length() - 1).split(",")) {
            String[] kv = paire.split("=");
            for (Property<?> p : s.getProperties()) if (p.getName().equals(kv[0])) s = avec(s, p, kv[1]);
        }
        return s;
    }

    private static <T extends Comparable<T>> BlockState avec(BlockState s, Property<T> p, String valeur) {
        for (T v : p.getPossibleValues()) if (String.valueOf(v).equalsIgnoreCase(valeur)) return s.setValue(p, v);
        throw new IllegalArgumentException("bad value " + p.getName() + "=" + valeur);
    }

    /** The line's last word "sneak": the player holds shift during the click. */
    private static void accroupi(ServerPlayer j, String[] m, int i, Runnable geste) {
        boolean sneak = m.length > i && m[i].equals("sneak");
        j.setShiftKeyDown(sneak);
        try { geste.run(); } finally { j.setShiftKeyDown(false); }
    }

    /** BreakEvent; unless cancelled the block goes (a container spills), and its drops fall after BlockDropsEvent. */
    private static void casser(ServerPlayer j, BlockPos p) {
        ServerLevel niveau = j.serverLevel();
        BlockState etat = niveau.getBlockState(p);
        if (etat.isAir() || poster(new BlockEvent.BreakEvent(niveau, p, etat, j)).isCanceled()) return;
        if (niveau.getBlockEntity(p) instanceof Container c)
            for (int i = 0; i < c.getContainerSize(); i++) Containers.dropItemStack(niveau, p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, c.getItem(i));
        niveau.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        if (j.isCreative()) return;
        List<ItemEntity> butin = new ArrayList<>();
        for (ItemStack pile : etat.getBlock().getDrops(etat)) butin.add(new ItemEntity(niveau, p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, pile));
        BlockDropsEvent e = poster(new BlockDropsEvent(niveau, p, etat, butin, j, j.getItemInHand(InteractionHand.MAIN_HAND)));
        if (!e.isCanceled()) e.getDrops().forEach(niveau::addFreshEntity);
    }

    /** EntityPlaceEvent; unless cancelled the block is set (into air only). */
    private static void poser(ServerPlayer j, BlockPos p, BlockState etat) {
        ServerLevel niveau = j.serverLevel();
        if (!niveau.getBlockState(p).isAir()) throw new IllegalArgumentException("not air");
        if (!poster(new BlockEvent.EntityPlaceEvent(niveau, p, etat, j)).isCanceled()) niveau.setBlock(p, etat, 3);
    }

    /** A left click on a block and its release: LeftClickBlock with START, then with ABORT, as the host posts them. */
    private static void cliquer(ServerPlayer j, BlockPos p) {
        poster(new PlayerInteractEvent.LeftClickBlock(j, p, PlayerInteractEvent.LeftClickBlock.Action.START));
        poster(new PlayerInteractEvent.LeftClickBlock(j, p, PlayerInteractEvent.LeftClickBlock.Action.ABORT));
    }

    /**
     * A right-click on what stands at the position: an entity there gets EntityInteract and, unless cancelled,
     * its own interaction; else the block gets RightClickBlock and, unless cancelled, a chest opens in a chest
     * menu, or bone meal in hand is used on a crop (BonemealEvent; unless cancelled the crop grows).
     */
    private static void utiliser(ServerPlayer j, BlockPos p) {
        ServerLevel niveau = j.serverLevel();
        List<Entity> la = niveau.getEntities(j, new AABB(p), e -> !(e instanceof ItemEntity));
        if (!la.isEmpty()) {
            if (!poster(new PlayerInteractEvent.EntityInteract(j, InteractionHand.MAIN_HAND, la.get(0))).isCanceled())
                la.get(0).interact(j, InteractionHand.MAIN_HAND);
            return;
        }
        if (poster(new PlayerInteractEvent.RightClickBlock(j, InteractionHand.MAIN_HAND, p)).isCanceled()) return;
        BlockState etat = niveau.getBlockState(p);
        ItemStack main = j.getItemInHand(InteractionHand.MAIN_HAND);
        if (etat.getBlock() instanceof ChestBlock && niveau.getBlockEntity(p) instanceof Container c) {
            j.openMenu(new SimpleMenuProvider((id, inv, pl) -> ChestMenu.threeRows(id, inv, c), Component.literal("Chest")));
        } else if (main.is(Items.BONE_MEAL) && etat.getBlock() instanceof CropBlock culture && !culture.isMaxAge(etat)) {
            if (poster(new BonemealEvent(j, p, etat)).isCanceled()) return;
            int age = Math.min(culture.getMaxAge(), etat.getValue(CropBlock.AGE) + 2 + niveau.getRandom().nextInt(4));
            niveau.setBlock(p, etat.setValue(CropBlock.AGE, age), 2);
            if (!j.isCreative()) main.shrink(1);
        }
    }

    /**
     * A blow of n points (default 1) from the player on another player (by name) or a creature (by position), unless
     * it is invulnerable: LivingIncomingDamageEvent; unless cancelled the target loses them, and a creature left with none dies
     * (LivingDeathEvent), then its loot falls after LivingDropsEvent. A player's death is the kill line's.
     */
    private static void frapper(ServerPlayer j, String[] m) {
        boolean parPos = m.length >= 4 && m[1].matches("-?\\d+");
        ServerLevel niveau = j.serverLevel();
        LivingEntity cible = parPos ? niveau.getEntitiesOfClass(LivingEntity.class, new AABB(pos(m, 1)), e -> e != j).stream().findFirst().orElse(null)
                : j.server.getPlayerList().getPlayerByName(m[1]);
        if (cible == null) throw new IllegalArgumentException("nothing to hit");
        if (cible.isInvulnerable()) return;
        int n = m.length > (parPos ? 4 : 2) ? Integer.parseInt(m[parPos ? 4 : 2]) : 1;
        DamageSource source = new DamageSource(j);
        if (poster(new LivingIncomingDamageEvent(cible, source)).isCanceled()) return;
        cible.setHealth(Math.max(0, cible.getHealth() - n));
        if (cible.getHealth() > 0 || cible instanceof Player || poster(new LivingDeathEvent(cible, source)).isCanceled()) return;
        List<ItemEntity> butin = new ArrayList<>();
        for (ItemStack pile : cible.getType().getDrops()) butin.add(new ItemEntity(niveau, cible.getX(), cible.getY(), cible.getZ(), pile));
        cible.discard();
        if (!poster(new LivingDropsEvent(cible, source, butin)).isCanceled()) butin.forEach(niveau::addFreshEntity);
    }

    /**
     * The player touches an item on the ground: the given stack thrown at its feet, or (none given) every item
     * within reach. ItemEntityPickupEvent.Pre; unless refused (or the item is gone), it goes into the inventory.
     */
    private static void ramasser(ServerPlayer j, ItemStack pile) {
        ServerLevel niveau = j.serverLevel();
        List<ItemEntity> objets;
        if (pile != null) {
            ItemEntity e = new ItemEntity(niveau, j.getX(), j.getY(), j.getZ(), pile);
            niveau.addFreshEntity(e);
            objets = List.of(e);
        } else {
            objets = niveau.getEntitiesOfClass(ItemEntity.class, j.getBoundingBox().inflate(1, 0.5, 1));
        }
        for (ItemEntity e : objets) {
            if (poster(new ItemEntityPickupEvent.Pre(j, e)).getCanPickup() == TriState.FALSE || e.isRemoved()) continue;
            j.getInventory().add(e.getItem());
            if (e.getItem().isEmpty()) e.discard();
        }
    }

    /** A slot of the open menu that belongs to the container, not to the player's inventory. */
    private static Slot emplacement(ServerPlayer j, int i) {
        if (j.containerMenu == null || i < 0 || i >= j.containerMenu.slots.size() || j.containerMenu.slots.get(i).container == j.getInventory())
            throw new IllegalArgumentException("no container slot " + i);
        return j.containerMenu.slots.get(i);
    }

    /** Moves up to n of the item from the player's inventory into the slot of the open container. */
    private static void mettre(ServerPlayer j, int i, Item objet, int n) {
        Slot s = emplacement(j, i);
        ItemStack dans = s.getItem();
        if (!dans.isEmpty() && !dans.is(objet)) throw new IllegalArgumentException("slot holds " + dans);
        for (ItemStack pile : j.getInventory().items) {
            if (n <= 0) break;
            if (!pile.is(objet)) continue;
            int k = Math.min(n, pile.getCount());
            if (s.getItem().isEmpty()) s.set(pile.split(k));
            else { s.getItem().grow(k); pile.shrink(k); s.set(s.getItem()); }
            n -= k;
        }
    }

    /** Moves the stack of the slot of the open container into the player's inventory (what does not fit stays). */
    private static void prendre(ServerPlayer j, int i) {
        Slot s = emplacement(j, i);
        ItemStack pile = s.getItem().copy();
        j.getInventory().add(pile);
        s.set(pile.isEmpty() ? ItemStack.EMPTY : pile);
    }

    /** The player takes the item out of a crafting grid: ItemCraftedEvent, then the item goes to the inventory. */
    private static void fabriquer(ServerPlayer j, Item objet) {
        ItemStack pile = new ItemStack(objet);
        poster(new PlayerEvent.ItemCraftedEvent(j, pile));
        if (!j.getInventory().add(pile)) j.drop(pile, false);
    }

    /** The world spawns a mob (natural spawn): MobSpawnEvent.PositionCheck; unless FAIL, it joins the level. */
    private static void apparaitre(ServerLevel niveau, String type, BlockPos p) {
        EntityType<?> t = EntityType.byString(type).orElseThrow(() -> new IllegalArgumentException("unknown entity " + type));
        if (!(t.create(niveau) instanceof Mob mob)) throw new IllegalArgumentException(type + " is no mob");
        mob.moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
        if (poster(new MobSpawnEvent.PositionCheck(mob, niveau, MobSpawnType.NATURAL)).getResult() == MobSpawnEvent.PositionCheck.Result.FAIL) return;
        mob.finalizeSpawn(niveau, niveau.getCurrentDifficultyAt(p), MobSpawnType.NATURAL, null);
        niveau.addFreshEntity(mob);
    }

    /**
     * World generation places a structure over the blocks from one corner to the other; an id the structure
     * registry lacks is added to it. The stand-in keeps one box per structure: placing it again moves it.
     */
    private static void batir(ServerLevel niveau, String id, BlockPos a, BlockPos b) {
        Registry<Structure> registre = niveau.registryAccess().registryOrThrow(Registries.STRUCTURE);
        ResourceLocation cle = ResourceLocation.parse(id);
        Structure s = registre.getOptional(cle).orElseGet(() -> Registry.register(registre, cle, new Structure()));
        AABB boite = new AABB(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
        niveau.structureManager().placed.put(s, new AABB(boite.minX, boite.minY, boite.minZ, boite.maxX + 1, boite.maxY + 1, boite.maxZ + 1));
    }

    /** An explosion (TNT…) takes the blocks within the radius: ExplosionEvent.Detonate, then those left in its list go. */
    private static void exploser(ServerLevel niveau, BlockPos centre, int rayon) {
        List<BlockPos> blocs = new ArrayList<>();
        for (int x = -rayon; x <= rayon; x++)
            for (int y = -rayon; y <= rayon; y++)
                for (int z = -rayon; z <= rayon; z++)
                    if (x * x + y * y + z * z <= rayon * rayon && !niveau.getBlockState(centre.offset(x, y, z)).isAir()) blocs.add(centre.offset(x, y, z));
        for (BlockPos p : poster(new ExplosionEvent.Detonate(blocs)).getAffectedBlocks()) niveau.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
    }
}
