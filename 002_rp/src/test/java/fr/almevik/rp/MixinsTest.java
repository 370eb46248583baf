package fr.almevik.rp;

import static fr.almevik.rp.ServeurDeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gartevan.nukacraft.common.capabilities.special.SpecialData;
import com.gartevan.nukacraft.common.capabilities.special.SpecialStat;
import com.gartevan.nukacraft.common.economics.PriceRegistry;
import com.gartevan.nukacraft.common.entity.custom.WastelandMerchantEntity;
import com.gartevan.nukacraft.common.network.packets.C2SAllocateSpecialPointPacket;
import com.gartevan.nukacraft.common.network.packets.C2STradeTransactionPacket;
import com.gartevan.nukacraft.common.network.packets.S2CSyncPlayerCapsPacket;
import com.gartevan.nukacraft.common.network.packets.S2CSyncSpecialPacket;
import com.gartevan.nukacraft.common.registry.ModAttachments;
import com.gartevan.nukacraft.common.registry.ModEntityTypes;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.almevik.rp.mixin.MixinAllocationSpecial;
import fr.almevik.rp.mixin.MixinMarchand;
import fr.almevik.rp.mixin.MixinMarchandCaisse;
import fr.almevik.rp.mixin.MixinPriceRegistry;
import fr.almevik.rp.mixin.MixinTransaction;
import fr.almevik.rp.mixin.MixinTransactionVente;

import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Les six mixins, appelés comme Mixin les appelle (méthode d'injection, CallbackInfo du jar
 * sponge-mixin), et le pont vers NukaCraft. Les injecteurs des marchands lisent {@code (Object) this}
 * comme le marchand : comme Mixin, on recopie alors le mixin dans une sous-classe du marchand (ASM).
 * Le RNC tient le chunk (100, 100), où se tient le marchand de faction.
 */
class MixinsTest {

    /** Une arme, d'après le nom de sa classe (PrixAchat.categorie). */
    static final class LaserGunItem extends Item {
        LaserGunItem() { super(new Item.Properties()); }
    }

    @BeforeAll
    static void demarrage() {
        // ce que l'hôte charge avant le démarrage : le tarif de NukaCraft (ce qu'il classe, ses prix d'achat ;
        // la revente en donne la moitié) et une recette, pioche = 3 lingots (revente 10) + 2 bâtons (1)
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, e -> {
            PriceRegistry.COMMON_ITEMS.addAll(List.of(Items.IRON_INGOT, Items.STICK, Items.IRON_PICKAXE, Items.BREAD));
            PriceRegistry.PRICES.putAll(Map.of("minecraft:iron_ingot", 20, "minecraft:stick", 2,
                    "minecraft:iron_pickaxe", 200, "minecraft:bread", 10));
            Recipe<?> pioche = new Recipe<Object>() {
                public ItemStack getResultItem(HolderLookup.Provider r) { return new ItemStack(Items.IRON_PICKAXE); }
                public NonNullList<Ingredient> getIngredients() {
                    NonNullList<Ingredient> l = NonNullList.create();
                    for (Item i : List.of(Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_INGOT, Items.STICK, Items.STICK))
                        l.add(Ingredient.of(new ItemStack(i)));
                    return l;
                }
            };
            e.getServer().getRecipeManager().replaceRecipes(
                    List.of(new RecipeHolder<>(ResourceLocation.parse("minecraft:iron_pickaxe"), pioche)));
        });
        demarrer("clans.json", "{\"RNC\":{\"territoire\":[" + (100L + (100L << 32)) + "]}}");
    }

    // ---- comme Mixin ----------------------------------------------------------------------

    /** Appelle la méthode d'injection {@code nom} de {@code classe} (privée) sur {@code cible}. */
    static void injecter(Class<?> classe, String nom, Object cible, Object... args) {
        for (Method m : classe.getDeclaredMethods()) {
            if (!m.getName().equals(nom)) continue;
            try {
                m.setAccessible(true);
                m.invoke(cible, args);
                return;
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        fail(nom + " absent de " + classe.getSimpleName());
    }

    /** Ce que fait Mixin : les méthodes du mixin fondues dans la cible, ici une sous-classe du marchand. */
    static WastelandMerchantEntity marchand(Class<?> mixin, double x, double z) throws Exception {
        String nom = Type.getInternalName(mixin), cible = Type.getInternalName(WastelandMerchantEntity.class);
        String ctor = "(Lnet/minecraft/world/entity/EntityType;Lnet/minecraft/world/level/Level;)V";
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        ClassVisitor fondu = new ClassVisitor(Opcodes.ASM9, w) {
            @Override public void visit(int v, int acces, String n, String sig, String sup, String[] itf) {
                super.visit(v, acces & ~Opcodes.ACC_ABSTRACT, n, sig, cible, itf);
            }
            @Override public MethodVisitor visitMethod(int acces, String n, String d, String sig, String[] ex) {
                return n.equals("<init>") ? null : super.visitMethod(acces, n, d, sig, ex);
            }
            @Override public void visitEnd() {
                MethodVisitor m = super.visitMethod(Opcodes.ACC_PUBLIC, "<init>", ctor, null, null);
                m.visitCode();
                for (int i = 0; i < 3; i++) m.visitVarInsn(Opcodes.ALOAD, i);
                m.visitMethodInsn(Opcodes.INVOKESPECIAL, cible, "<init>", ctor, false);
                m.visitInsn(Opcodes.RETURN);
                m.visitMaxs(0, 0);
                m.visitEnd();
                super.visitEnd();
            }
        };
        new ClassReader(mixin.getClassLoader().getResourceAsStream(nom + ".class"))
                .accept(new ClassRemapper(fondu, new SimpleRemapper(nom, nom + "Fondu")), 0);
        Class<?> c = MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(w.toByteArray());
        WastelandMerchantEntity m = (WastelandMerchantEntity) c.getConstructors()[0]
                .newInstance(ModEntityTypes.WASTELAND_MERCHANT, demarrer().overworld());
        m.setPos(x, 64, z);
        return m;
    }

    /** Le contexte d'un paquet reçu de {@code joueur} ; le travail passe tout de suite. */
    static IPayloadContext contexte(Player joueur) {
        return new IPayloadContext() {
            public Player player() { return joueur; }
            public CompletableFuture<Void> enqueueWork(Runnable tache) { tache.run(); return CompletableFuture.completedFuture(null); }
        };
    }

    static List<Object> paquets(ServerPlayer j) {
        return PacketDistributor.ENVOYES.stream().filter(e -> e.joueur() == j).map(e -> (Object) e.charge()).toList();
    }

    /** Le prix de revente, tel que NukaCraft le rend puis tel que MixinPriceRegistry le corrige. */
    static int revente(ItemStack pile, Player j) {
        var cir = new CallbackInfoReturnable<Integer>("getSellPrice", true, PriceRegistry.getSellPrice(pile, j));
        injecter(MixinPriceRegistry.class, "almevik$plafonnerRevente", null, pile, j, cir);
        return cir.getReturnValueI();
    }

    // ---- les tests ------------------------------------------------------------------------

    /** almevik.mixins.json nomme les six classes du paquet qui portent @Mixin. */
    @Test
    void laConfigDesMixinsNommeLesSix() throws Exception {
        JsonObject cfg = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/almevik.mixins.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(MixinMarchand.class.getPackageName(), cfg.get("package").getAsString());
        Set<String> nommes = new TreeSet<>(), annotes = new TreeSet<>();
        cfg.getAsJsonArray("mixins").forEach(e -> nommes.add(e.getAsString()));
        for (Class<?> c : List.of(MixinAllocationSpecial.class, MixinMarchand.class, MixinMarchandCaisse.class,
                MixinPriceRegistry.class, MixinTransaction.class, MixinTransactionVente.class)) {
            // @Mixin n'est gardé que dans le .class (rétention CLASS) : on le lit comme Mixin, avec ASM
            new ClassReader(c.getClassLoader().getResourceAsStream(Type.getInternalName(c) + ".class")).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override public AnnotationVisitor visitAnnotation(String d, boolean visible) {
                    if (d.equals("Lorg/spongepowered/asm/mixin/Mixin;")) annotes.add(c.getSimpleName());
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        }
        assertEquals(annotes, nommes);
        assertEquals(6, nommes.size());
    }

    /** S.P.E.C.I.A.L. figé, le point n'est pas attribué, le joueur est resynchronisé et prévenu. */
    @Test
    void m01LeSpecialFigeRefuseLePoint() {
        ligne("join Fige");
        ServerPlayer j = joueur("Fige");
        SpecialData sp = j.getData(ModAttachments.SPECIAL);
        sp.setAvailablePoints(1);
        recus("Fige");
        var paquet = new C2SAllocateSpecialPointPacket(SpecialStat.LUCK);
        CallbackInfo ci = new CallbackInfo("handle", true);
        injecter(MixinAllocationSpecial.class, "almevik$figerLeSpecial", null, paquet, contexte(j), ci);
        assertTrue(ci.isCancelled());
        assertTrue(paquets(j).get(paquets(j).size() - 1) instanceof S2CSyncSpecialPacket s && s.stats().get(SpecialStat.LUCK) == 1);
        assertEquals("Ton S.P.E.C.I.A.L. s'est décidé à la création : il ne bouge plus. Ce point va dans une aptitude.", texte("Fige"));

        // option coupée : NukaCraft attribue le point
        AlmeVikRp.Config.SPECIAL_FIGE.set(false);
        ci = new CallbackInfo("handle", true);
        injecter(MixinAllocationSpecial.class, "almevik$figerLeSpecial", null, paquet, contexte(j), ci);
        AlmeVikRp.Config.SPECIAL_FIGE.set(true);
        assertFalse(ci.isCancelled());
        C2SAllocateSpecialPointPacket.handle(paquet, contexte(j));
        assertEquals(2, sp.getStatValue(SpecialStat.LUCK));
        assertEquals(0, sp.getAvailablePoints());
    }

    /** Marchand permanent ; caisse = quota du joueur ; une vente le consomme ; le RNC refuse son ennemi. */
    @Test
    void m02LeMarchandSuitLeQuota() throws Exception {
        // permanent : la disparition est coupée (le mixin ne lit pas this)
        CallbackInfo ci = new CallbackInfo("handleDespawnLogic", true);
        injecter(MixinMarchand.class, "almevik$empecherDisparition", new MixinMarchand() {}, ci);
        assertTrue(ci.isCancelled());

        ligne("join Client", "join Honni", "/rp reputation Honni RNC -1000");
        ServerPlayer client = joueur("Client"), honni = joueur("Honni");
        ecrire("adherents.json", "{\"" + client.getUUID() + "\":{}}");
        WastelandMerchantEntity rnc = marchand(MixinMarchandCaisse.class, 1608, 1608);
        rnc.setCaps(5000);
        recus("Honni");
        recus("Client");

        // l'ennemi juré du RNC : refusé avant l'écran de troc
        var refus = new CallbackInfoReturnable<InteractionResult>("mobInteract", true);
        injecter(rnc.getClass(), "almevik$refuserLesHostiles", rnc, honni, InteractionHand.MAIN_HAND, refus);
        assertEquals(InteractionResult.FAIL, refus.getReturnValue());
        assertTrue(texte("Honni").startsWith("RNC ne commerce pas avec toi — « Ennemi juré »."));

        // le client : pas refusé ; la caisse qu'il voit est son quota du jour
        var passe = new CallbackInfoReturnable<InteractionResult>("mobInteract", true);
        injecter(rnc.getClass(), "almevik$refuserLesHostiles", rnc, client, InteractionHand.MAIN_HAND, passe);
        assertFalse(passe.isCancelled());
        rnc.mobInteract(client, InteractionHand.MAIN_HAND);
        var caisse = new CallbackInfoReturnable<Integer>("getCaps", true, rnc.getCaps());
        injecter(rnc.getClass(), "almevik$quotaDuJoueur", rnc, caisse);
        int quota = caisse.getReturnValueI();
        assertTrue(quota > 0 && quota < 5000, "quota " + quota);

        // il vend pour 30 : la baisse de caisse est comptée, la caisse du marchand n'est pas réécrite
        ci = new CallbackInfo("setCaps", true);
        injecter(rnc.getClass(), "almevik$consommer", rnc, quota - 30, ci);
        assertTrue(ci.isCancelled());
        assertEquals(5000, rnc.getCaps());
        assertEquals(30, client.getData(AlmeVikRp.ECONOMIE).venduAujourdHui("RNC"));
        assertEquals(6, client.getData(AlmeVikRp.ECONOMIE).solde());
        assertTrue(texte("Client").contains("+6 capsules : prime d'adhérent (20 %)."));
        caisse = new CallbackInfoReturnable<Integer>("getCaps", true, rnc.getCaps());
        injecter(rnc.getClass(), "almevik$quotaDuJoueur", rnc, caisse);
        assertEquals(quota - 30, caisse.getReturnValueI());

    }

    /** Prix d'achat et de revente corrigés, plafond des recettes, pas de vente à 0. */
    @Test
    void m03LesPrixEtLePlafond() {
        ligne("join Vendeur");
        ServerPlayer j = joueur("Vendeur");
        // le plafond que Fabrication a tiré des recettes au démarrage
        assertEquals(100, PriceRegistry.getSellPrice(new ItemStack(Items.IRON_PICKAXE), j));
        assertEquals(32, revente(new ItemStack(Items.IRON_PICKAXE), j));

        // achat : une arme coûte commerce.achat_armes_pourcent (400 %)
        var achat = new CallbackInfoReturnable<Integer>("getBuyPrice", true, 50);
        injecter(MixinPriceRegistry.class, "almevik$prixDesArmes", null, new ItemStack(new LaserGunItem()), achat);
        assertEquals(200, achat.getReturnValueI());

        // nos tarifs pour ce que NukaCraft ne classe pas ; le reste ne se vend pas
        AlmeVikRp.Config.TARIFS.set(List.of("minecraft:coal=7"));
        Tarifs.oublier();
        assertEquals(7, revente(new ItemStack(Items.COAL), j));
        assertEquals(0, revente(new ItemStack(Items.BONE), j));

        // comptoir RNC : les vivres +20 % ; la revente sous l'achat moins la marge
        Quotas.noterComptoir(j.getUUID(), "RNC");
        assertEquals(6, revente(new ItemStack(Items.BREAD), j));
        AlmeVikRp.Config.BONUS_COMMERCE.set(200);
        AlmeVikRp.Config.INVARIANT_PRIX.set(true);
        assertEquals(9, revente(new ItemStack(Items.BREAD), j));
        AlmeVikRp.Config.BONUS_COMMERCE.set(20);
        AlmeVikRp.Config.INVARIANT_PRIX.set(false);

        // acheté à un marchand : marqué, et ne se revend plus qu'à 1
        List<ItemStack> achete = C2STradeTransactionPacket.attemptTransaction(
                new WastelandMerchantEntity(ModEntityTypes.WASTELAND_MERCHANT, demarrer().overworld()), new ItemStack(Items.IRON_INGOT, 2));
        injecter(MixinTransaction.class, "almevik$marquerLesAchats", null, null, null,
                new CallbackInfoReturnable<>("attemptTransaction", false, achete));
        assertEquals(1, revente(achete.get(0), j));

        // volé : rien, frais ou hors d'un receleur ; chez les Pillards, une fois refroidi
        ItemStack vole = new ItemStack(Items.BREAD);
        Vol.marquer(vole);
        assertEquals(0, revente(vole, j));
        Quotas.noterComptoir(j.getUUID(), "Pillards");
        assertEquals(0, revente(vole, j));
        AlmeVikRp.Config.VOL_RECEL_MINUTES.set(0);
        assertEquals(5, revente(vole, j));
        AlmeVikRp.Config.VOL_RECEL_MINUTES.set(60);

        // vente à 0 : l'objet reste au joueur ; un objet qui a un prix suit la vente normale
        j.getInventory().add(new ItemStack(Items.BONE, 3));
        recus("Vendeur");
        var vente = new CallbackInfoReturnable<ItemStack>("extractFromPlayer", true);
        injecter(MixinTransactionVente.class, "almevik$refuserSansPrix", null, j, new ItemStack(Items.BONE, 3), vente);
        assertTrue(vente.isCancelled() && vente.getReturnValue().isEmpty());
        assertEquals("Ce comptoir n'achète pas ça — rien ne t'a été pris.", texte("Vendeur"));
        assertTrue(j.getInventory().items.stream().anyMatch(p -> p.is(Items.BONE) && p.getCount() == 3));
        vente = new CallbackInfoReturnable<ItemStack>("extractFromPlayer", true);
        injecter(MixinTransactionVente.class, "almevik$refuserSansPrix", null, j, new ItemStack(Items.BREAD), vente);
        assertFalse(vente.isCancelled());
    }

    /** /rp special écrit les sept stats par le pont ; la fiche, les aptitudes et le compteur de caps le lisent. */
    @Test
    void m04LePontVersNukaCraft() {
        ligne("join Pont", "/rp identite Pont nom Vane", "/rp special Pont 7 6 6 6 5 5 5");
        ServerPlayer j = joueur("Pont");
        assertTrue(texte("Pont").contains("Tes SPECIAL ont ete attribues. F7 P6 E6 C6 I5 A5 C5"));
        SpecialData sp = j.getData(ModAttachments.SPECIAL);
        assertTrue(sp.isInitialized());
        assertEquals(0, sp.getAvailablePoints());
        assertEquals(5, sp.getStatValue(SpecialStat.LUCK));
        List<Object> envoyes = paquets(j);
        assertTrue(envoyes.get(envoyes.size() - 1) instanceof S2CSyncSpecialPacket s && s.stats().get(SpecialStat.STRENGTH) == 7);
        // un total faux est refusé, rien n'est écrit
        ligne("join Admin", "op Admin");
        recus("Admin");
        ligne("Admin /rp special Pont 7 6 6 6 5 5 4");
        assertEquals("total de 39 points, il en faut exactement 40", texte("Admin"));
        assertEquals(5, sp.getStatValue(SpecialStat.LUCK));
        assertThrows(IllegalArgumentException.class, () -> PontNukaCraft.appliquerSpecial(j, new int[] {5, 5}));

        ligne("Pont /rp voir", "Pont /rp aptitudes");
        String t = texte("Pont");
        assertTrue(t.contains("SPECIAL : F7 P6 E6 C6 I5 A5 C5"), t);
        assertTrue(t.contains("Aucun point en attente."), t);
        assertTrue(t.contains("  • Iron Fist — rang 1 (demande Force 1)"), t);

        // les caps portées passent au compte ; le compteur de NukaCraft suit, et le client le reçoit
        ligne("/give Pont nukacraft:cap 40", "tick 20");
        long solde = j.getData(AlmeVikRp.ECONOMIE).solde();
        assertTrue(solde >= 40);
        assertEquals(solde, PontNukaCraft.lireCompteurCapsules(j));
        envoyes = paquets(j);
        assertEquals(new S2CSyncPlayerCapsPacket((int) solde), envoyes.get(envoyes.size() - 1));
    }
}
