package fr.almevik.rp;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Les actes de bande : fonder, dissoudre, faire venir un receleur ; la
 * maîtrise d'une confédération (défi, vote, scrutin) ; la guerre ; le code
 * d'honneur et ses ruptures ; le karma.
 * <p>
 * Le chef engage les siens — et seulement lui.
 */
public final class CommandesBande {

	private CommandesBande() {}

	public static void enregistrer(LiteralArgumentBuilder<CommandSourceStack> racine) {
		racine.then(Commands.literal("bande")
			.executes(c -> etat(c, c.getSource().getPlayerOrException()))
			// Sans nom : le prix et les conditions ; avec un nom : la fondation.
			.then(Commands.literal("fonder")
				.executes(c -> annoncerFondation(c, c.getSource().getPlayerOrException()))
				.then(Commands.argument("nom", StringArgumentType.greedyString())
					.executes(c -> fonder(c, c.getSource().getPlayerOrException()))))
			// Le receleur : sans « oui », ce qu'il coûterait ; avec, il vient.
			.then(Commands.literal("marchand")
				.executes(c -> annoncerMarchand(c, c.getSource().getPlayerOrException()))
				.then(Commands.literal("oui")
					.executes(c -> venirMarchand(c, c.getSource().getPlayerOrException()))))
			// Deux temps : montrer ce qui disparaît, puis confirmer avec « oui ».
			.then(Commands.literal("dissoudre")
				.executes(c -> annoncerDissolution(c, c.getSource().getPlayerOrException()))
				.then(Commands.literal("oui")
					.executes(c -> dissoudre(c, c.getSource().getPlayerOrException())))));

		// La guerre : où l'on en est, l'ouverture et la clôture forcées (staff),
		// et l'accord du chef pour une guerre de conquête.
		racine.then(Commands.literal("guerre")
			.executes(c -> guerre(c, c.getSource().getPlayerOrException()))
			.then(Commands.literal("ouvrir")
				.requires(s -> s.hasPermission(2))
				.then(Commands.argument("heures", IntegerArgumentType.integer(1, 168))
					.executes(c -> {
						// The argument already bounds heures to between 1 and 168.
						Guerres.ouvrir(c.getSource().getServer(),
							IntegerArgumentType.getInteger(c, "heures"));
						return ok(c, "La guerre est ouverte.");
					})))
			.then(Commands.literal("clore")
				.requires(s -> s.hasPermission(2))
				.executes(c -> { Guerres.clore(c.getSource().getServer());
					return ok(c, "Guerre forcée close."); }))
			.then(Commands.literal("conquete")
				.then(Commands.literal("oui")
					.executes(c -> conquete(c, c.getSource().getPlayerOrException(), true)))
				.then(Commands.literal("non")
					.executes(c -> conquete(c, c.getSource().getPlayerOrException(), false)))));

		// La maîtrise d'une confédération : état, défi, vote et scrutin.
		racine.then(Commands.literal("maitrise")
			.executes(c -> etat(c, c.getSource().getPlayerOrException()))
			.then(Commands.literal("defier")
				.executes(c -> defier(c, c.getSource().getPlayerOrException())))
			.then(Commands.literal("voter")
				.then(Commands.argument("bande", StringArgumentType.greedyString())
					.executes(c -> voter(c, c.getSource().getPlayerOrException()))))
			.then(Commands.literal("scrutin")
				.executes(c -> ouvrirScrutin(c)))
			// Dépouiller les scrutins de toutes les confédérations : staff uniquement.
			.then(Commands.literal("clore")
				.requires(s -> s.hasPermission(2))
				.executes(c -> clore(c))));

		// Le code d'honneur : le lire, le signer, retirer sa signature, déclarer
		// une rupture. Tout y est volontaire.
		racine.then(Commands.literal("code")
			.executes(c -> code(c, c.getSource().getPlayerOrException()))
			.then(Commands.literal("signer")
				.executes(c -> signer(c, c.getSource().getPlayerOrException(), true)))
			.then(Commands.literal("retirer")
				.executes(c -> signer(c, c.getSource().getPlayerOrException(), false)))
			// La bande en un mot (ou entre guillemets), l'article, puis le motif libre.
			.then(Commands.literal("rupture")
				.then(Commands.argument("bande", StringArgumentType.string())
					.then(Commands.argument("article", IntegerArgumentType.integer(1))
						.then(Commands.argument("motif", StringArgumentType.greedyString())
							.executes(c -> rupture(c, c.getSource().getPlayerOrException())))))))
			;
		}

	/**
	 * Ce que coûterait la fondation d'une bande, et le rang exigé, sans rien
	 * fonder.
	 */
	private static int annoncerFondation(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
		Identite id = joueur.getData(AlmeVikRp.IDENTITE);
		String faction = banniereDeBande(AlmeVikRp.Config.canonique(id.faction()));
		if (faction == null) {
			// Without a faction to found under, founding goes through a written request, not this
			// command.
			return echec(c, "Une communauté se fonde sur dossier, pas sur un coup de tête : "
				+ "dépose ta demande sur le site, en expliquant ce que tu veux bâtir. Un membre du staff la lira.");
		}
		int prix = AlmeVikRp.Config.COUT_FONDATION.get();
		// A blank rank means none is required, and the rank clause is left out of the message.
		String exige = rangPourFonder(faction);
		Reputation.Palier atteint = Reputation.palier(id.reputation(faction));
		return ok(c, "Fonder une bande chez " + faction + " coûte " + prix + " capsules, "
			+ "prises sur TA bourse (tu en as " + Capsules.compter(joueur) + ")"
			+ (exige.isBlank() ? "" : ", et demande d'être « " + exige + " » — "
				+ "tu es « " + atteint.libelle + " »")
			+ ". Puis : /clan bande fonder <nom de la bande>.");
	}

	/**
	 * Le rang exigé pour fonder : celui de la première bande tant que la
	 * faction n'en a aucune (s'il est réglé), sinon le rang ordinaire.
	 *
	 * @param faction la faction qui porte la bande
	 * @return le rang requis pour le chef, ou la chaîne vide si libre
	 */
	static String rangPourFonder(String faction) {
		// estBande separates bandes from the faction's other clans. Only bandes decide whether
		// this would be the first.
		boolean aucune = Clans.tousDe(faction).stream().noneMatch(Clan::estBande);
		String premiere = AlmeVikRp.Config.RANG_MIN_FONDER_PREMIERE.get();
		// The first-band rank applies only while the faction has no clan that is a bande and the
		// setting is not blank. Once one bande exists, or the setting is blank, the ordinary rank
		// applies.
		return aucune && !premiere.isBlank() ? premiere : AlmeVikRp.Config.RANG_MIN_FONDER.get();
	}

	/**
	 * La faction sous laquelle une bande peut être fondée : la sienne si elle
	 * a une maîtrise, sinon la seule faction à maîtrise configurée. S'il y en
	 * a plusieurs, ou aucune, {@code null}.
	 */
	private static String banniereDeBande(String sienne) {
		if (sienne != null && Confederation.aMaitrise(sienne)) return sienne;
		String seule = null;
		for (String f : AlmeVikRp.Config.FACTIONS_A_MAITRISE.get()) {
			String canon = AlmeVikRp.Config.canonique(f);
			if (canon == null) continue;
			// A second valid configured faction makes the choice ambiguous, so nothing is
			// returned. Entries that canonique cannot resolve are skipped and never count towards
			// that second faction.
			if (seule != null) return null; // deux maîtrises : on ne tranche pas
			seule = canon;
		}
		return seule;
	}

	private static int fonder(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
		Identite id = joueur.getData(AlmeVikRp.IDENTITE);
		String sienne = AlmeVikRp.Config.canonique(id.faction());
		// La sienne si elle a une maîtrise, sinon la seule faction à maîtrise.
		String faction = banniereDeBande(sienne);
		if (faction == null) {
			return echec(c, "Une communauté se fonde sur dossier, pas sur un coup de tête : "
				+ "dépose ta demande sur le site, en expliquant ce que tu veux bâtir. Un membre du staff la lira.");
		}
		// Le rang n'est exigé que sous une faction à maîtrise.
		String exige = Confederation.aMaitrise(faction) ? rangPourFonder(faction) : "";
		if (!exige.isBlank()) {
			Reputation.Palier atteint = Reputation.palier(id.reputation(faction));
			Reputation.Palier requis = Reputation.Palier.parLibelle(exige);
			// Paliers are ordered from highest to lowest, so a greater ordinal is a lower rank and
			// fails. A label that parLibelle does not know returns null and skips the rank check
			// entirely.
			if (requis != null && atteint.ordinal() > requis.ordinal()) {
				return echec(c, "Il faut être « " + requis.libelle + " » chez " + faction
					+ " pour fonder une bande. Tu es « " + atteint.libelle + " ».");
			}
		}
		int prix = AlmeVikRp.Config.COUT_FONDATION.get();
		if (Capsules.compter(joueur) < prix) {
			return echec(c, "Fonder une bande coûte " + prix + " capsules.");
		}
		String nom = StringArgumentType.getString(c, "nom");
		String refus = Clans.fonder(faction, nom, joueur.getUUID());
		if (refus != null) return echec(c, "Refusé : " + refus + ".");
		// The capsules are taken only after Clans.fonder has accepted the name. A refused founding
		// therefore costs nothing. The earlier balance check is what keeps a founder who is short
		// of capsules from getting a free band.
		Capsules.retirer(joueur, prix, Capsules.Raison.TERRITOIRE);
		// Fonder sous une autre bannière que la sienne fait passer dans cette faction.
		if (!faction.equalsIgnoreCase(sienne == null ? "" : sienne)) {
			joueur.setData(AlmeVikRp.IDENTITE,
				joueur.getData(AlmeVikRp.IDENTITE).avecFaction(faction));
		}

		// La chronique : qui a fondé, et pour combien.
		Clan bande = Clans.duJoueur(joueur.getUUID());
		if (bande != null) {
			JournalClan.noter(bande.id(), nomRp(joueur), "chef", JournalClan.Categorie.MEMBRES,
				"bande fondée (" + prix + " capsules)", 0L);
		}
		return ok(c, "« " + nom.trim() + " » est fondée. Tu en es le chef. "
			+ (Confederation.aMaitrise(faction)
				? "/clan maitrise pour voir où en est la bannière."
				: "Le maire et les représentants sont élus : /clan election."));
	}

	/** Étape 1 : montrer ce qui disparaît avant de le faire disparaître. */
	private static int annoncerDissolution(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
		Clan clan = Clans.duJoueur(joueur.getUUID());
		if (clan == null) return echec(c, "Tu n'appartiens à aucune bande.");
		if (clan.rang(joueur.getUUID()) != Clan.Rang.CHEF) return echec(c, "Seul le chef dissout la bande.");

		// Le territoire s'allume trente secondes : voir ce qu'on perd avant de le perdre.
		Bornes.montrer(joueur, 30);
		int chunks = clan.territoire().size();
		long caisse = clan.tresor();
		c.getSource().sendSuccess(() -> Component.literal("Dissoudre " + clan.nom() + " efface : "
			+ chunks + " chunk(s) de territoire, " + caisse + " capsules en caisse "
			+ "(perdues, pas partagées), et tout ce que la bande a payé — guichet, "
			+ "église, poste de douane, prêts, accords, lois. Rien n'est remboursé, rien ne se rattrape.")
			.withStyle(ChatFormatting.RED), false);
		return ok(c, "Le territoire est allumé autour de toi, 30 secondes. "
			+ "/clan bande dissoudre oui pour confirmer.");
	}

	/**
	 * Étape 2 : efface pour de bon. On ne peut pas dissoudre une bande où il
	 * reste du monde : le chef doit y être seul.
	 */
	private static int dissoudre(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
		Clan bande = Clans.duJoueur(joueur.getUUID());
		if (bande == null || !bande.estBande()) {
			return echec(c, "Tu n'es pas dans une bande.");
		}
		// The chief is checked against bande.chef() here, and estBande is required. The
		// announcement step checks the CHEF rank instead.
		if (!joueur.getUUID().equals(bande.chef())) {
			return echec(c, "Seul le chef dissout sa bande.");
		}
		// The chief must be the last member. tousLesMembres includes the chief, so a size of 1
		// means alone.
		if (bande.tousLesMembres().size() > 1) {
			return echec(c, "Renvoie d'abord tes gens : une bande ne se dissout "
				+ "pas sous les pieds de ceux qui en vivent.");
		}
		Clans.dissoudre(bande.id());
		return ok(c, "« " + bande.nom() + " » n'existe plus. "
			+ "Le territoire est rendu aux terres libres, le trésor est perdu.");
	}

	private static int etat(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
		Clan sien = Clans.duJoueur(joueur.getUUID());
		// A player in a clan is shown that clan's faction. A player with no clan falls back to the
		// faction on their identity.
		String faction = sien != null ? sien.faction()
			: AlmeVikRp.Config.canonique(joueur.getData(AlmeVikRp.IDENTITE).faction());
		if (faction == null || !Clans.confederee(faction)) {
			return echec(c, "Ta faction n'est pas une confédération.");
		}
		Confederation.Etat e = Confederation.de(faction);
		String maitre = Confederation.maitre(faction);
		// A vacant mastery and a master id that no longer resolves to a clan both display as
		// vacant.
		Clan m = maitre == null ? null : Clans.de(maitre);

		joueur.sendSystemMessage(Component.literal("— " + faction + " —").withStyle(ChatFormatting.GOLD));
		joueur.sendSystemMessage(Component.literal("Maîtrise : " + (m != null ? m.nom() : "vacante"))
			.withStyle(ChatFormatting.WHITE));
		for (Clan b : Clans.tousDe(faction)) {
			joueur.sendSystemMessage(Component.literal("  " + b.nom() + " — "
				+ b.tousLesMembres().size() + " membre(s), " + b.territoire().size() + " chunk(s)"
				+ (Confederation.aSigne(faction, b.id()) ? " · a signé" : ""))
				.withStyle(b.id().equals(maitre) ? ChatFormatting.GOLD : ChatFormatting.GRAY));
		}
		if (e.scrutin() != null) {
			joueur.sendSystemMessage(Component.literal("Un scrutin est ouvert — /clan maitrise voter <bande>")
				.withStyle(ChatFormatting.YELLOW));
		}
		if (e.defi() != null) {
			// A challenger id that no longer resolves is shown as "?".
			Clan ch = Clans.de(e.defi().challenger());
			joueur.sendSystemMessage(Component.literal("DÉFI en cours : "
				+ (ch != null ? ch.nom() : "?") + " a pris " + e.defi().net()
				+ " chunk(s) net sur " + AlmeVikRp.Config.DEFI_CHUNKS.get() + " requis.")
				.withStyle(ChatFormatting.RED));
		}
		return 1;
	}

	private static int defier(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
		Clan bande = exigerChef(c, joueur);
		if (bande == null) return 0;
		String refus = Confederation.defier(c.getSource().getServer(), bande);
		if (refus != null) return echec(c, "Refusé : " + refus + ".");
		return ok(c, "Le défi est lancé. Prends son terrain — /clan revendiquer "
			+ "fonctionne désormais sur les chunks du maître.");
	}

	private static int voter(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
		Clan bande = exigerChef(c, joueur);
		if (bande == null) return 0;
		// Accepte le nom nu ou l'identifiant complet (avec « : »).
		String nom = StringArgumentType.getString(c, "bande").trim();
		// A name containing ':' is taken as a full identifier from any faction. A bare name is
		// resolved inside the voter's own faction. The reply echoes the text as typed, not the
		// resolved identifier.
		String cible = nom.contains(":") ? nom : Clan.identifiant(bande.faction(), nom);
		String refus = Confederation.voter(bande, joueur.getUUID(), cible);
		if (refus != null) return echec(c, "Refusé : " + refus + ".");
		return ok(c, "La voix de « " + bande.nom() + " » va à « " + nom + " ».");
	}

	/**
	 * Ouvrir un scrutin. La console l'ouvre dans toutes les confédérations ;
	 * un chef de bande l'ouvre dans la sienne, à condition que la maîtrise y
	 * soit contestable — le staff passe outre.
	 */
	private static int ouvrirScrutin(CommandContext<CommandSourceStack> c) {
		ServerPlayer joueur = c.getSource().getPlayer();
		// Sans joueur, avec les droits : toutes les factions à maîtrise.
		if (c.getSource().hasPermission(2) && joueur == null) {
			int ouverts = 0, refuses = 0;
			for (String f : AlmeVikRp.Config.FACTIONS.get()) {
				if (!Confederation.aMaitrise(f)) continue;
				String refus = Confederation.ouvrirScrutin(c.getSource().getServer(), f);
				// A refusal is reported for its faction, and the remaining factions are still
				// tried.
				if (refus != null) { echec(c, f + " : " + refus + "."); refuses++; }
				else ouverts++;
			}
			return ouverts > 0 || refuses == 0 ? ok(c, "Scrutin ouvert.") : 0;
		}
		if (joueur == null) return echec(c, "Un joueur, ou la console.");
		Clan bande = exigerChef(c, joueur);
		if (bande == null) return 0;
		// Hors staff, la maîtrise de sa faction doit être contestable.
		if (!c.getSource().hasPermission(2)) {
			String refus = Confederation.contestable(bande.faction());
			if (refus != null) return echec(c, "Refusé : " + refus + ".");
		}
		String refus = Confederation.ouvrirScrutin(c.getSource().getServer(), bande.faction());
		return refus != null ? echec(c, "Refusé : " + refus + ".")
			: ok(c, "Scrutin ouvert chez " + bande.faction()
				+ " : chaque chef de bande vote avec /clan maitrise voter.");
	}

	private static int clore(CommandContext<CommandSourceStack> c) {
		for (String f : AlmeVikRp.Config.FACTIONS.get()) {
			if (Clans.confederee(f)) Confederation.clore(c.getSource().getServer(), f);
		}
		return ok(c, "Dépouillé.");
	}

	private static int guerre(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
		boolean ouverte = Guerres.enCours();
		joueur.sendSystemMessage(Component.literal(ouverte
			? "LA GUERRE EST OUVERTE." : "Pas de guerre en ce moment.")
			.withStyle(ouverte ? ChatFormatting.DARK_RED : ChatFormatting.GRAY));
		if (!ouverte) {
			long quand = Guerres.prochaine();
			joueur.sendSystemMessage(Component.literal(quand > 0
				? "Prochaine fenêtre dans " + ((quand - System.currentTimeMillis()) / 3_600_000L)
					+ " heure(s), pour " + AlmeVikRp.Config.GUERRE_DUREE.get() + " heure(s)."
				: "Aucune guerre n'est programmée.").withStyle(ChatFormatting.GRAY));
		}

		// Dire si l'on est à l'abri, ici.
		String gardien = Sanctuaires.gardien(joueur);
		joueur.sendSystemMessage(Component.literal(gardien == null
			? "Ici, on peut se battre."
			: "Ici, tu es à l'abri — " + gardien + ".")
			.withStyle(gardien == null ? ChatFormatting.YELLOW : ChatFormatting.GREEN));
		return 1;
	}

	private static int conquete(CommandContext<CommandSourceStack> c, ServerPlayer joueur,
			boolean oui) {
		Clan clan = Clans.duJoueur(joueur.getUUID());
		if (clan == null) return echec(c, "Tu n'appartiens à aucun clan.");
		if (clan.rang(joueur.getUUID()) != Clan.Rang.CHEF) {
			return echec(c, "Seul le chef engage sa faction.");
		}
		// The refusal comes from Guerres. The summary of every belligerent's answer is built only
		// after this bande's answer is accepted.
		String refus = Guerres.accepterConquete(clan, oui);
		if (refus != null) return echec(c, "Refusé : " + refus + ".");
		StringBuilder etat = new StringBuilder();
		for (String f : AlmeVikRp.Config.BELLIGERANTS.get()) {
			// The separator goes only between entries, never before the first.
			etat.append(etat.isEmpty() ? "" : " · ").append(f).append(" : ")
				.append(Guerres.aAccepte(f) ? "oui" : "pas encore");
		}
		return ok(c, (oui ? clan.faction() + " accepte la conquête." : clan.faction() + " refuse la conquête.")
			+ " " + etat + (Guerres.conquetePermise()
				? " — La prochaine guerre sera une guerre de conquête."
				: " — Sans les deux, on pillera sans prendre."));
	}

	// --- Le code d'honneur ------------------------------------------------

	/**
	 * Lire le code de sa confédération, que sa bande l'ait signé ou non.
	 */
	private static int code(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
		Clan sien = Clans.duJoueur(joueur.getUUID());
		if (sien == null || !Clans.confederee(sien.faction())) {
			return echec(c, "Tu n'es pas dans une bande.");
		}
		Confederation.Code code = Confederation.de(sien.faction()).code();
		// An empty code is refused rather than printed as an empty list.
		if (code.articles().isEmpty()) {
			return echec(c, "Aucun code n'a été écrit. La maîtrise le rédige depuis le site.");
		}
		joueur.sendSystemMessage(Component.literal("— Le code d'honneur —")
			.withStyle(ChatFormatting.GOLD));
		List<String> arts = code.articles();
		// Articles are numbered from 1, the same numbering the rupture command's article argument
		// expects, with a minimum of 1.
		for (int i = 0; i < arts.size(); i++) {
			joueur.sendSystemMessage(Component.literal("  " + (i + 1) + ". " + arts.get(i))
				.withStyle(ChatFormatting.WHITE));
		}
		// La bande autrice du code compte comme signataire.
		joueur.sendSystemMessage(Component.literal(
			(!sien.id().equals(code.auteur()) && !Confederation.aSigne(sien.faction(), sien.id()))
				? "Ta bande ne l'a pas signé — /clan code signer"
				: "Ta bande l'a signé.").withStyle(ChatFormatting.GRAY));
		joueur.sendSystemMessage(Component.literal("Personne n'y est obligé, et le serveur n'y "
			+ "force personne. Ce qui se passe ensuite se règle entre bandes.")
			.withStyle(ChatFormatting.DARK_GRAY));
		return 1;
	}

	private static int signer(CommandContext<CommandSourceStack> c, ServerPlayer joueur, boolean signe) {
		Clan bande = exigerChef(c, joueur);
		if (bande == null) return 0;
		String refus = Confederation.signer(bande, signe);
		if (refus != null) return echec(c, "Refusé : " + refus + ".");
		return ok(c, signe ? "« " + bande.nom() + " » a signé le code."
			: "« " + bande.nom() + " » retire sa signature.");
	}

	private static int rupture(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
		Clan bande = exigerChef(c, joueur);
		if (bande == null) return 0;
		String nom = StringArgumentType.getString(c, "bande").trim();
		// The target is resolved the same way as for a vote: a full identifier with ':', or a bare
		// name within the declaring bande's faction.
		String cible = nom.contains(":") ? nom : Clan.identifiant(bande.faction(), nom);
		String refus = Confederation.declarerRupture(bande, cible,
			IntegerArgumentType.getInteger(c, "article"),
			StringArgumentType.getString(c, "motif"), nomRp(joueur));
		if (refus != null) return echec(c, "Refusé : " + refus + ".");
		return ok(c, "C'est dit, daté et public. Le serveur n'en fera rien de plus — "
			+ "à toi de voir ce que ça vaut.");
	}

	// --- Le receleur de bande ---------------------------------------------

	/**
	 * Ce que coûterait le receleur, installé là où se tient le chef.
	 */
	private static int annoncerMarchand(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
		Clan bande = exigerChef(c, joueur);
		if (bande == null) return 0;
		String refus = MarchandsDeBande.refusDeVenir(bande, joueur);
		if (refus != null) return echec(c, "Refusé : " + refus + ".");
		// The territory is lit up so the chief can see where the merchant would stand before
		// paying.
		Bornes.montrer(joueur, 30);
		return ok(c, "Un receleur s'installerait ici, où tu te tiens. "
			+ AlmeVikRp.Config.MARCHAND_BANDE_PRIX.get() + " capsules sur la caisse "
			+ "(elle en a " + bande.tresor() + "), puis " + MarchandsDeBande.fraisDe(bande) + " "
			+ "par jour. Impayé, il s'en va et ne revient qu'au plein tarif. "
			+ "Il achète le butin volé — et " + AlmeVikRp.Config.QUOTA_RECEL_SUPPLEMENT.get()
			+ " capsules de plus par jour que les autres. "
			+ "/clan bande marchand oui pour confirmer.");
	}

	private static int venirMarchand(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
		Clan bande = exigerChef(c, joueur);
		if (bande == null) return 0;
		String refus = MarchandsDeBande.venir(bande, joueur);
		if (refus != null) return echec(c, "Refusé : " + refus + ".");
		// Members are told only after the merchant has actually come.
		Notifications.auClan(bande, Notifications.Genre.ARGENT,
			bande.nom() + " a fait venir un receleur : il achète le butin, sur votre territoire.");
		return ok(c, "Le receleur est là. Il coûte "
			+ MarchandsDeBande.fraisDe(bande) + " capsules par jour à la caisse.");
	}

	/** Le chef d'une bande confédérée, ou {@code null} après avoir dit pourquoi. */
	private static Clan exigerChef(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
		Clan bande = Clans.duJoueur(joueur.getUUID());
		// Every failure has already been reported to the source before null is returned. Callers
		// just return 0 without sending a second message.
		if (bande == null || !Clans.confederee(bande.faction())) {
			echec(c, "Tu n'es dans aucune bande.");
			return null;
		}
		// Leadership is the chef() identifier, not the CHEF rank.
		if (!joueur.getUUID().equals(bande.chef())) {
			echec(c, "Seul le chef de bande engage sa bande.");
			return null;
		}
		return bande;
	}

	private static String nomRp(ServerPlayer joueur) {
		Identite id = joueur.getData(AlmeVikRp.IDENTITE);
		// Without a roleplay identity, the account name is used in the chronicle and in rupture
		// declarations.
		return id.existe() ? id.nom() : joueur.getGameProfile().getName();
	}

	private static int ok(CommandContext<CommandSourceStack> c, String message) {
		// Success is not broadcast to operators. The return of 1 is the Brigadier command result.
		c.getSource().sendSuccess(() -> Component.literal(message).withStyle(ChatFormatting.GREEN), false);
		return 1;
	}

	private static int echec(CommandContext<CommandSourceStack> c, String message) {
		c.getSource().sendFailure(Component.literal(message));
		// Returning 0 marks the command as failed for Brigadier.
		return 0;
	}

	// =====================================================================
	// Le karma — ce qu'on est, pas ce qu'on doit.
	// =====================================================================

	/**
	 * Affiche son karma, son palier, et s'il est hors la loi.
	 */
	public static int karma(CommandContext<CommandSourceStack> c, ServerPlayer joueur) {
		int v = Karma.de(joueur);
		Karma.Palier p = Karma.palier(v);
		joueur.sendSystemMessage(Component.literal("Karma " + v + " — « " + p.libelle + " »")
			.withStyle(p.couleur));
		// The outlaw line is added only when Karma.horsLaLoi holds, after the value and palier.
		if (Karma.horsLaLoi(joueur)) {
			joueur.sendSystemMessage(Component.literal(
				"Tu es hors la loi : on peut te tuer sans en payer le prix.")
				.withStyle(ChatFormatting.DARK_RED));
		}
		// Distinguer le karma de la réputation.
		joueur.sendSystemMessage(Component.literal("Le karma n'est pas la réputation : "
			+ "il ne dit pas ce qu'une faction pense de toi, il dit ce que tu es.")
			.withStyle(ChatFormatting.DARK_GRAY));
		return 1;
	}
}
