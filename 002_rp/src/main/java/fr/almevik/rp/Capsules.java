package fr.almevik.rp;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Les <b>capsules</b> — la monnaie du serveur — tenues dans la <b>bourse</b> du joueur,
 * c'est-à-dire son {@code Economie}.
 */
public final class Capsules {

    private Capsules() {
    }

    /** L'origine d'un versement, avec son libellé lisible. */
    public enum Raison {
        PRIME("prime"),
        RAMASSAGE("ramassage"),
        TROC("mise en objets chez un marchand"),
        TRANSFERT("transfert entre joueurs"),
        /** Première visite d'une structure : la clé est marquée comme structure vue. */
        DECOUVERTE("decouverte"),
        PALIER("palier de reputation"),
        ADHESION("prime d'adherent a la vente"),
        ACCUEIL("kit d'accueil"),
        BUTIN_DE_GUERRE("butin de guerre"),
        TERRITOIRE("territoire"),
        LOYER("loyer"),
        TAXE("taxe");

        public final String libelle;

        Raison(String libelle) {
            this.libelle = libelle;
        }
    }

    /** L'item capsule, résolu à chaque appel. {@code null} s'il n'est pas enregistré. */
    private static Item capsule() {
        ResourceLocation cle = ResourceLocation.tryParse("nukacraft:cap");
        if (cle == null) {
            return null;
        }
        Item item = BuiltInRegistries.ITEM.get(cle);
        return item == null || item == Items.AIR ? null : item;
    }

    /** Le solde de la bourse, en capsules entières. */
    public static int compter(ServerPlayer joueur) {
        long s = joueur.getData(AlmeVikRp.ECONOMIE).solde();
        // Clamped so a large long balance does not wrap: 3,000,000,000 reads as 2,147,483,647.
        return (int) Math.min(Integer.MAX_VALUE, s);
    }

    /**
     * Verse dans la bourse, dans la limite de
     * {@link fr.almevik.rp.AlmeVikRp.Config#BOURSE_PLAFOND} s'il est positif.
     * Retourne ce qui a tenu ; le surplus n'est pas versé et le joueur en est averti.
     */
    public static int verser(ServerPlayer joueur, int montant, Raison raison) {
        if (montant <= 0) {
            return 0;
        }
        Economie e = joueur.getData(AlmeVikRp.ECONOMIE);
        int plafond = AlmeVikRp.Config.BOURSE_PLAFOND.get();
        int accorde = montant;
        // A ceiling of 0 or less means no limit.
        if (plafond > 0) {
            // Room left is plafond minus balance, floored at 0 because the balance may already
            // exceed the ceiling. With ceiling 1000, balance 950 and 100 offered, 50 goes in and
            // 50 are reported refused.
            accorde = (int) Math.max(0, Math.min(montant, plafond - e.solde()));
            if (accorde <= 0) {
                joueur.sendSystemMessage(Component
                        .literal("Ta bourse est pleine (" + plafond + " capsules). " + montant
                                + " capsules n'ont pas pu y entrer — dépose au guichet ou par ton Pip-Boy : /rp compte.")
                        .withStyle(ChatFormatting.RED));
                return 0;
            }
            if (accorde < montant) {
                joueur.sendSystemMessage(Component
                        .literal("Ta bourse est pleine : " + (montant - accorde) + " capsules sur " + montant
                                + " n'ont pas pu y entrer. /rp compte")
                        .withStyle(ChatFormatting.YELLOW));
            }
        }
        // The new balance takes effect only once stored back with setData.
        joueur.setData(AlmeVikRp.ECONOMIE, e.avecSolde(e.solde() + accorde));
        EtatsJoueurs.marquerASauver();
        return accorde;
    }

    /** Retire de la bourse. {@code false} si le solde ne suffit pas. */
    public static boolean retirer(ServerPlayer joueur, int montant, Raison raison) {
        // A nonpositive amount counts as success and changes nothing.
        if (montant <= 0) {
            return true;
        }
        Economie e = joueur.getData(AlmeVikRp.ECONOMIE);
        // All or nothing: a short balance leaves the purse untouched.
        if (e.solde() < montant) {
            return false;
        }
        joueur.setData(AlmeVikRp.ECONOMIE, e.avecSolde(e.solde() - montant));
        EtatsJoueurs.marquerASauver();
        return true;
    }

    /**
     * Verse une prime <b>à usage unique</b> et marque {@code cle} comme touchée (ou comme
     * structure vue pour une découverte), puis annonce le montant au joueur.
     *
     * @return le montant annoncé (0 si la cle etait deja touchee ou si la bourse n'avait pas la place)
     */
    public static int unique(ServerPlayer joueur, int montant, String cle, String quoi, Raison raison) {
        if (montant <= 0) {
            return 0;
        }
        Economie eco = joueur.getData(AlmeVikRp.ECONOMIE);
        boolean structure = raison == Raison.DECOUVERTE;
        // Discoveries are checked against seen structures, other reasons against touched keys. The
        // two sets are separate.
        if (structure ? eco.aVu(cle) : eco.aTouche(cle)) {
            return 0;
        }
        // A purse without room for the whole amount takes none of it, and the key stays unmarked,
        // so the reward can be paid once the purse has room.
        int plafond = AlmeVikRp.Config.BOURSE_PLAFOND.get();
        if (plafond > 0 && eco.solde() + montant > plafond) return 0;
        verser(joueur, montant, raison);
        // Read again because verser replaced the data. Reusing eco here would overwrite the new
        // balance.
        Economie apres = joueur.getData(AlmeVikRp.ECONOMIE);
        joueur.setData(AlmeVikRp.ECONOMIE, structure ? apres.avecStructure(cle) : apres.avecPalier(cle));
        joueur.sendSystemMessage(Component.literal("+" + montant + " capsules — " + quoi).withStyle(ChatFormatting.GOLD));
        return montant;
    }

}
