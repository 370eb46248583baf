package fr.almevik.rp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Les postes de douane : une ville tient un guichet sur une de ses parcelles,
 * et fixe ce qu'elle demande à ceux qui veulent entrer.
 *
 * Une parcelle appartenant à la ville peut porter un poste. Tant que le poste est tenu :
 *   - la ville fixe son barème : un laissez-passer au prix décidé, au karma demandé,
 *     gratuit pour les gens de bonne réputation, ou par bannière ;
 *   - les membres de la ville, et tout clan en guerre avec elle, entrent toujours ;
 *   - les autres prennent un laissez-passer au guichet.
 *
 * Le garde : chaque jour, la ville règle son gage — une base plus un gage par membre actif.
 * Ce que la caisse ne peut payer devient une dette ; au plafond, le garde part et la
 * frontière s'ouvre à tout le monde jusqu'au règlement.
 *
 * Sur disque, douanes.json :
 *   {
 *     "postes": {
 *       "nouakchott": {
 *         "parcelle": "nouakchott",
 *         "ouvert_le": 1761000000000,
 *         "dernier_gage": 20380,
 *         "dette": 0,
 *         "tarif": {
 *           "prix": 500,
 *           "par_banniere": { "enclave": 0, "anathema": -1 },
 *           "karma_minimum": 0,
 *           "reputation_libre": "Notable"
 *         }
 *       }
 *     },
 *     "passes": { "uuid-du-caravanier": { "nouakchott": 1761003600000 } }
 *   }
 *
 * `prix` et `karma_minimum` : le barème de base. `par_banniere` : un barème par
 * faction — « 0 » veut dire « entrez sans payer », « -1 » veut dire
 * « vous ne franchirez pas nos portes ». `reputation_libre` : le palier de
 * réputation qui passe sans payer.
 *
 * `dernier_gage` : le JOUR civil du dernier prélèvement, en jours epoch.
 * `dette` : les gages que la caisse n'a pas pu payer, dus par la ville.
 *
 * `passes` : timestamps ABSOLUS en ms epoch réel. 0 ou un passé = pas de passe.
 */
public final class Douanes {

	private Douanes() {}

	public static final String FICHIER = "douanes.json";

	/**
	 * Un poste de douane : la parcelle du guichet.
	 * @param ville la ville qui y perçoit (id = clé de la table)
	 * @param parcelle l'id de la Zone dont la ville est propriétaire
	 * @param ouvertLe epoch réel d'ouverture
	 * @param dernierGage le JOUR civil du dernier prélèvement du garde (ms / 86 400 000)
	 * @param dette les gages dus que la caisse n'a pas pu régler, en capsules
	 */
	public record Poste(String ville, String parcelle, long ouvertLe, long dernierGage, long dette) {}

	/**
	 * Le barème d'une ville.
	 * Absent, le barème par défaut s'applique : gratuit, sans condition.
	 * @param prix le tarif de droit commun, en capsules (0 : le laissez-passer est gratuit mais se prend au guichet)
	 * @param parBanniere un barème par faction ; un montant de -1 REFUSE l'entrée à cette bannière
	 * @param karmaMinimum le karma exigé de tous (0 : aucun)
	 * @param reputationLibre le palier à partir duquel on passe sans payer (null : jamais)
	 */
	public record Tarif(int prix, Map<String, Integer> parBanniere, int karmaMinimum, String reputationLibre) {

		/** Refus net : l'ennemi reste à la porte. */
		public static final int REFUSE = -1;

		/** Le barème par défaut : gratuit, sans condition. */
		public static Tarif defaut() {
			return new Tarif(0, Map.of(), 0, null);
		}
	}

	private static final Map<String, Poste> POSTES = new LinkedHashMap<>();
	private static final Map<String, Tarif> TARIFS = new LinkedHashMap<>();
	private static final Map<java.util.UUID, Map<String, Long>> PASSES = new LinkedHashMap<>();
	private static boolean charge = false;

	// ---------------------------------------------------------------- requêtes

	/** Le poste de cette ville, ou null. */
	public static synchronized Poste poste(String ville) {
		assurerCharge();
		return POSTES.get(ville);
	}

	/** Le barème de cette ville — le barème par défaut s'il n'a jamais été fixé. */
	public static synchronized Tarif tarif(String ville) {
		assurerCharge();
		// A city that never set a tariff lets everyone in free, but still only through the
		// counter.
		return TARIFS.getOrDefault(ville, Tarif.defaut());
	}

	/**
	 * Le poste est-il TENU ? Un poste dont la dette de gages atteint le plafond n'a plus de garde.
	 */
	public static synchronized boolean tenue(String ville) {
		Poste p = poste(ville);
		// The post loses its guard once the debt reaches the ceiling, not only beyond it. With a
		// ceiling of 100, a debt of 100 opens the border.
		return p != null && p.dette() < AlmeVikRp.Config.DOUANE_DETTE_MAX.get();
	}

	/** La parcelle du poste de cette ville, ou null. */
	public static synchronized String parcelle(String ville) {
		Poste p = poste(ville);
		return p == null ? null : p.parcelle();
	}

	/**
	 * Ce que ce joueur paie à CETTE ville, d'après son barème.
	 * -1 : porte fermée (la bannière, ou le karma). Sinon, une réputation suffisante passe
	 * sans payer ; à défaut, le prix de sa bannière, ou le tarif de droit commun.
	 */
	public static synchronized int prixPour(Clan ville, ServerPlayer joueur) {
		Identite id = joueur.getData(AlmeVikRp.IDENTITE);
		Tarif t = tarif(ville.id());
		// Un karma minimum de 0 n'exige rien.
		if (t.karmaMinimum() != 0 && id.karma() < t.karmaMinimum()) return Tarif.REFUSE;
		// Le barème propre à la bannière du joueur, s'il y en a un.
		Integer pourSaBanniere = null;
		String sienne = id.faction();
		if (sienne != null && !sienne.isBlank()) {
			for (var e : t.parBanniere().entrySet()) {
				// Banner names match without case, and the first matching key found wins.
				if (e.getKey().equalsIgnoreCase(sienne)) { pourSaBanniere = e.getValue(); break; }
			}
		}
		// The banner refusal is checked before reputation, so no reputation tier lets a refused
		// banner in.
		if (pourSaBanniere != null && pourSaBanniere == Tarif.REFUSE) return Tarif.REFUSE;
		// Une réputation suffisante passe sans payer, même si la bannière a un prix.
		Reputation.Palier libre = Reputation.Palier.parLibelle(t.reputationLibre());
		if (libre != null) {
			Reputation.Palier sien = Reputation.palier(id.reputation(ville.faction()));
			// Free passage relies on Palier's declaration order. A tier whose ordinal is at or
			// below the threshold's goes through, so a lower ordinal counts as a better standing
			// here.
			if (sien.ordinal() <= libre.ordinal()) return 0;
		}
		// Any negative price other than -1 counts as free, so the result is either -1 or at least
		// 0.
		return pourSaBanniere != null ? Math.max(0, pourSaBanniere) : Math.max(0, t.prix());
	}

	/**
	 * Faut-il un laissez-passer pour entrer dans cette ville ?
	 * Passent librement, tant que le poste est tenu : les membres de la ville, les clans
	 * en guerre avec elle, les porteurs d'un laissez-passer valide, et ceux qui se
	 * tiennent sur la parcelle du guichet.
	 *
	 * @param ville la ville — nulle s'il n'y en a pas, et alors pas de porte
	 * @return null, ou la raison du refus
	 */
	public static synchronized String refusDEntrer(ServerPlayer joueur, Clan ville) {
		// With no city, or a post without a guard, there is no gate at all. Each check below lets
		// the player through on its own.
		if (ville == null || !tenue(ville.id())) return null;
		Clan sien = Clans.duJoueur(joueur.getUUID());
		if (sien != null && sien.id().equals(ville.id())) return null;           // chez soi
		if (sien != null && (Guerres.clansEnGuerre(sien.id(), ville.id())
				|| Confederation.enGuerre(sien.id(), ville.id()))) return null;  // en guerre avec la ville
		if (aUnPasse(joueur.getUUID(), ville.id())) return null;                 // a payé sa traversée
		// The counter parcel itself is always open; otherwise nobody without a pass could reach it
		// to pay.
		if (surLeGuichet(joueur, ville)) return null;                            // au guichet
		int prix = prixPour(ville, joueur);
		if (prix == Tarif.REFUSE) return ville.nom() + " ne t'ouvre pas ses portes";
		return "il faut un laissez-passer de " + ville.nom()
				+ (prix > 0 ? " — " + prix + " capsules au poste de douane"
							: " — présente-toi au poste de douane");
	}

	/** Le joueur se tient-il sur la parcelle même du poste ? */
	private static boolean surLeGuichet(ServerPlayer joueur, Clan ville) {
		String id = parcelle(ville.id());
		if (id == null) return false;
		Zone z = Zones.parId(id);
		return z != null && z.contient(joueur.blockPosition().getX(), joueur.blockPosition().getZ());
	}

	/** Le laissez-passer de CE joueur pour CETTE ville est-il encore bon ? */
	public static synchronized boolean aUnPasse(java.util.UUID joueur, String ville) {
		assurerCharge();
		Long jusqua = PASSES.getOrDefault(joueur, Map.of()).get(ville);
		// An expiry equal to the current instant already counts as expired.
		return jusqua != null && jusqua > System.currentTimeMillis();
	}

	/** Les minutes qu'il reste à un laissez-passer, ou 0. */
	public static synchronized long minutesRestantes(java.util.UUID joueur, String ville) {
		Long jusqua = PASSES.getOrDefault(joueur, Map.of()).get(ville);
		if (jusqua == null || jusqua <= System.currentTimeMillis()) return 0;
		// The result truncates toward zero: 90 s left reads as 1 minute, and 59 s reads as 0 while
		// aUnPasse still returns true.
		return (jusqua - System.currentTimeMillis()) / 60_000L;
	}

	/**
	 * Prélève le péage et délivre le laissez-passer, au guichet seulement.
	 *
	 * @return null, ou la raison du refus
	 */
	public static synchronized String payer(MinecraftServer serveur, ServerPlayer joueur, Clan ville) {
		if (!tenue(ville.id())) return ville.nom() + " n'a pas de poste de douane tenu";
		if (!surLeGuichet(joueur, ville)) return "il faut se présenter au poste de douane de " + ville.nom();
		int prix = prixPour(ville, joueur);
		if (prix == Tarif.REFUSE) return ville.nom() + " ne t'ouvre pas ses portes — ce n'est pas une question d'argent";
		// Capsules are withdrawn before the pass is written. A price of 0 still issues a pass
		// without touching the purse.
		if (prix > 0 && !Capsules.retirer(joueur, prix, Capsules.Raison.TRANSFERT)) {
			return "il te faut " + prix + " capsules — tu en as " + Capsules.compter(joueur);
		}
		int heures = AlmeVikRp.Config.DOUANE_PASSE_HEURES.get();
		PASSES.computeIfAbsent(joueur.getUUID(), k -> new LinkedHashMap<>())
				.put(ville.id(), System.currentTimeMillis() + heures * 3_600_000L);
		sauver();
		if (prix > 0) {
			// Le péage va à la caisse de la ville.
			Clan frais = Clans.de(ville.id());
			if (frais != null) {
				Clans.encaisser(frais, prix, "péage d'entrée");
				JournalClan.noter(ville.id(), nomDe(joueur), "douane",
						JournalClan.Categorie.TRESOR, "péage d'entrée", prix);
			}
			JournalBanque.noter(joueur.getUUID(), JournalBanque.Motif.AMENDE, -prix,
					"péage de " + ville.nom());
		}
		return null;
	}

	// ---------------------------------------------------------------- la caisse

	/**
	 * Le poste OUVRE — la caisse de la ville paie l'engagement du garde.
	 * Deux conditions : la parcelle appartient à la ville, la caisse peut payer.
	 *
	 * @return null, ou la raison de l'échec
	 */
	public static synchronized String fonder(Clan ville, String zoneId) {
		assurerCharge();
		if (POSTES.containsKey(ville.id())) return "cette ville a déjà son poste de douane";
		Zone z = Zones.parId(zoneId);
		if (z == null) return "cette parcelle n'existe pas";
		// The zone's faction and the city id are compared without case.
		if (z.faction() == null || !z.faction().equalsIgnoreCase(ville.id())) {
			return "cette parcelle n'appartient pas à " + ville.nom();
		}
		// Le prix du garde se paie à l'ouverture, sur la caisse.
		int prix = AlmeVikRp.Config.DOUANE_PRIX_GARDE.get();
		if (ville.tresor() < prix) {
			return "il faut " + prix + " capsules pour engager un garde — la caisse en a " + ville.tresor();
		}
		// The guard's price leaves the treasury before the post exists. A treasury holding exactly
		// the price ends at 0.
		Clans.enregistrer(ville.avecTresor(ville.tresor() - prix));
		// dernierGage starts at today, so the first wage falls on the next civil day.
		POSTES.put(ville.id(), new Poste(ville.id(), zoneId, System.currentTimeMillis(),
				Economie.aujourdHui(), 0));
		sauver();
		JournalClan.noter(ville.id(), "—", "douane", JournalClan.Categorie.TERRITOIRE,
				"poste de douane ouvert sur la parcelle " + zoneId, -prix);
		return null;
	}

	/**
	 * Le poste FERME — la ville renvoie son garde. La frontière s'ouvre à tout le monde,
	 * les gages cessent, et la trace reste au journal. Le prix du garde n'est pas rendu.
	 */
	public static synchronized String fermer(Clan ville) {
		assurerCharge();
		if (POSTES.remove(ville.id()) == null) return "cette ville n'a pas de poste de douane";
		sauver();
		JournalClan.noter(ville.id(), "—", "douane", JournalClan.Categorie.TERRITOIRE,
				"poste de douane fermé — la frontière s'ouvre", 0);
		return null;
	}

	/**
	 * Les gages impayés sont RÉGLÉS sur la caisse de la ville, autant qu'elle le peut.
	 * @return null, ou la raison de l'échec
	 */
	public static synchronized String regler(Clan ville) {
		Poste p = poste(ville.id());
		if (p == null) return "cette ville n'a pas de poste de douane";
		if (p.dette() <= 0) return "le garde est à jour";
		// Régler ce que la caisse permet.
		long paye = Math.min(p.dette(), ville.tresor());
		if (paye <= 0) return "la caisse est vide";
		Clans.enregistrer(ville.avecTresor(ville.tresor() - paye));
		POSTES.put(ville.id(), new Poste(p.ville(), p.parcelle(), p.ouvertLe(),
				p.dernierGage(), p.dette() - paye));
		sauver();
		JournalClan.noter(ville.id(), "—", "douane", JournalClan.Categorie.TRESOR,
				"arriéré du garde réglé", -paye);
		return null;
	}

	/**
	 * Le tarif est fixé, borné par le prix maximal et le karma exigible maximal.
	 * @return null, ou la raison du refus
	 */
	public static synchronized String fixer(Clan ville, Tarif t) {
		assurerCharge();
		int max = AlmeVikRp.Config.DOUANE_PRIX_MAX.get();
		// Only upper bounds are checked. A negative price passes here, and prixPour reads it as
		// free.
		if (t.prix() > max) {
			return "le péage ne peut pas dépasser " + max + " capsules — au-delà, une ville sur un pont rançonnerait la carte";
		}
		// A banner set to -1 passes this check whenever max is 0 or more.
		for (var e : t.parBanniere().entrySet()) {
			if (e.getValue() > max) {
				return "le péage pour " + e.getKey() + " dépasse " + max;
			}
		}
		// Le karma exigé a son plafond, lui aussi.
		int plancher = AlmeVikRp.Config.DOUANE_KARMA_MIN.get();
		if (t.karmaMinimum() > plancher) {
			return "on ne peut pas exiger plus de " + plancher + " de karma : une porte que personne ne franchit n'est pas une douane";
		}
		TARIFS.put(ville.id(), t);
		sauver();
		return null;
	}

	// --------------------------------------------------------------- les gages

	/**
	 * Perçoit le gage du garde, une seule fois par JOUR civil (dernierGage).
	 * Ce que la caisse ne peut payer s'ajoute à la dette ; au plafond, le garde part
	 * et la frontière s'ouvre à tout le monde jusqu'au règlement.
	 */
	static synchronized void percevoirLesGages(MinecraftServer serveur) {
		assurerCharge();
		int base = AlmeVikRp.Config.DOUANE_GAGE.get();
		int parActif = AlmeVikRp.Config.DOUANE_GAGE_PAR_ACTIF.get();
		int max = AlmeVikRp.Config.DOUANE_DETTE_MAX.get();
		long aujourdHui = Economie.aujourdHui();
		boolean change = false;

		// The loop iterates a copy because it puts replacement Poste records into POSTES.
		for (Poste p : new ArrayList<>(POSTES.values())) {
			// At most one wage is taken per civil day. Days missed while the server was down are
			// never charged back, because dernierGage jumps straight to today.
			if (p.dernierGage() >= aujourdHui) continue;      // déjà perçu aujourd'hui
			if (p.dette() >= max) continue;                   // garde parti : pas de gage
			// With both rates at 0 the day is not stamped, so dernierGage stays where it was.
			if (base <= 0 && parActif <= 0) continue;         // garde gratuit
			Clan ville = Clans.de(p.ville());
			if (ville == null) continue;                      // ville disparue

			// The cast keeps the product in long. With a base of 50, 10 per active member and 4
			// active members, the wage is 90.
			long gage = base + (long) parActif * Clans.membresActifs(ville);
			// A short treasury pays what it has. A wage of 90 against 30 in the treasury pays 30
			// and adds 60 to the debt.
			long paye = Math.min(gage, ville.tresor());
			long impaye = gage - paye;

			if (paye > 0) Clans.enregistrer(ville.avecTresor(ville.tresor() - paye));
			long dette = p.dette() + impaye;
			// The day is stamped even when nothing was paid, so an unpaid wage becomes debt once
			// and is not charged again the same day.
			POSTES.put(p.ville(), new Poste(p.ville(), p.parcelle(), p.ouvertLe(), aujourdHui, dette));
			change = true;

			JournalClan.noter(p.ville(), "—", "douane", JournalClan.Categorie.TRESOR,
					impaye > 0 ? "gage du garde : " + paye + " payé, " + impaye + " dû" : "gage du garde", -paye);

			// Le garde part quand la dette franchit le plafond : on prévient une seule fois.
			if (impaye > 0 && dette >= max && p.dette() < max) {
				prevenir(serveur, ville, "Le garde de " + ville.nom()
						+ " quitte son poste : " + dette + " capsules de gage impayées. "
						+ "La frontière est ouverte à tout le monde. /clan douane regler");
			}
		}
		if (change) sauver();

		// On balaie aussi les laissez-passer périmés.
		balayerLesPasses();
	}

	/** Les laissez-passer périmés n'ont rien à faire dans la table : on les oublie. */
	private static void balayerLesPasses() {
		long maintenant = System.currentTimeMillis();
		// Expired entries go first, then players left with no pass at all.
		PASSES.values().forEach(m -> m.values().removeIf(t -> t <= maintenant));
		PASSES.entrySet().removeIf(e -> e.getValue().isEmpty());
	}

	private static void prevenir(MinecraftServer serveur, Clan ville, String texte) {
		// With no server, nobody is notified, though the debt has already been recorded.
		if (serveur == null) return;
		for (java.util.UUID u : ville.tousLesMembres()) {
			Notifications.a(serveur, u, Notifications.Genre.CLAN, texte);
		}
	}

	private static String nomDe(ServerPlayer joueur) {
		Identite id = joueur.getData(AlmeVikRp.IDENTITE);
		// Falls back to the game profile name when the player has no identity yet.
		return id.existe() ? id.nom() : joueur.getGameProfile().getName();
	}

	// ---------------------------------------- renommage, dissolution, disque

	private static void assurerCharge() {
		if (!charge) charger();
	}

	public static synchronized void charger() {
		POSTES.clear();
		TARIFS.clear();
		PASSES.clear();
		// charge is set before reading, so assurerCharge does not call charger again even if the
		// read fails partway.
		charge = true;
		JsonObject racine = Fichiers.lire(FICHIER);
		JsonObject postes = racine.has("postes") && racine.get("postes").isJsonObject()
				? racine.getAsJsonObject("postes") : new JsonObject();
		for (Map.Entry<String, JsonElement> e : postes.entrySet()) {
			try {
				JsonObject o = e.getValue().getAsJsonObject();
				// A missing "parcelle" throws, and the whole post is skipped, tariff included. The
				// other fields default to 0, and a dernier_gage of 0 makes the wage due at the
				// next collection.
				POSTES.put(e.getKey(), new Poste(
						e.getKey(),
						o.get("parcelle").getAsString(),
						o.has("ouvert_le") ? o.get("ouvert_le").getAsLong() : 0,
						o.has("dernier_gage") ? o.get("dernier_gage").getAsLong() : 0,
						o.has("dette") ? o.get("dette").getAsLong() : 0));
				if (o.has("tarif") && o.get("tarif").isJsonObject()) {
					TARIFS.put(e.getKey(), lireTarif(o.getAsJsonObject("tarif")));
				}
			} catch (RuntimeException ignore) {         // un poste illisible est ignoré
			}
		}
		JsonObject passes = racine.has("passes") && racine.get("passes").isJsonObject()
				? racine.getAsJsonObject("passes") : new JsonObject();
		for (var e : passes.entrySet()) {
			try {
				Map<String, Long> m = new LinkedHashMap<>();
				for (var x : e.getValue().getAsJsonObject().entrySet()) m.put(x.getKey(), x.getValue().getAsLong());
				// A key that is not a UUID, or any non-numeric expiry, drops that player's whole
				// entry.
				PASSES.put(java.util.UUID.fromString(e.getKey()), m);
			} catch (RuntimeException ignore) {
			}
		}
		// Expired passes are dropped as soon as they are loaded.
		balayerLesPasses();
	}

	private static Tarif lireTarif(JsonObject o) {
		Map<String, Integer> parBanniere = new LinkedHashMap<>();
		if (o.has("par_banniere") && o.get("par_banniere").isJsonObject()) {
			for (var x : o.getAsJsonObject("par_banniere").entrySet()) {
				parBanniere.put(x.getKey(), x.getValue().getAsInt());
			}
		}
		return new Tarif(
				o.has("prix") ? o.get("prix").getAsInt() : 0,
				Map.copyOf(parBanniere),
				o.has("karma_minimum") ? o.get("karma_minimum").getAsInt() : 0,
				o.has("reputation_libre") && !o.get("reputation_libre").isJsonNull()
						? o.get("reputation_libre").getAsString() : null);
	}

	private static synchronized void sauver() {
		JsonObject racine = new JsonObject();
		JsonObject postes = new JsonObject();
		POSTES.forEach((ville, p) -> {
			JsonObject o = new JsonObject();
			o.addProperty("parcelle", p.parcelle());
			o.addProperty("ouvert_le", p.ouvertLe());
			o.addProperty("dernier_gage", p.dernierGage());
			o.addProperty("dette", p.dette());
			// A tariff is written only nested under its post, so a city with a tariff but no post
			// has none on disk.
			Tarif t = TARIFS.get(ville);
			if (t != null) {
				JsonObject x = new JsonObject();
				x.addProperty("prix", t.prix());
				JsonObject par = new JsonObject();
				t.parBanniere().forEach(par::addProperty);
				x.add("par_banniere", par);
				x.addProperty("karma_minimum", t.karmaMinimum());
				if (t.reputationLibre() != null) x.addProperty("reputation_libre", t.reputationLibre());
				o.add("tarif", x);
			}
			postes.add(ville, o);
		});
		racine.add("postes", postes);
		JsonObject passes = new JsonObject();
		PASSES.forEach((joueur, m) -> {
			if (m.isEmpty()) return;
			JsonObject o = new JsonObject();
			m.forEach(o::addProperty);
			passes.add(joueur.toString(), o);
		});
		racine.add("passes", passes);
		Fichiers.ecrire(FICHIER, racine);
	}

	/**
	 * Renommage : le poste, le barème et les laissez-passer suivent la ville.
	 */
	public static synchronized void renommer(String ancien, String nouveau) {
		assurerCharge();
		Poste p = POSTES.remove(ancien);
		// The Poste's own ville is rewritten too, because wage collection keys POSTES by
		// p.ville().
		if (p != null) POSTES.put(nouveau, new Poste(nouveau, p.parcelle(), p.ouvertLe(), p.dernierGage(), p.dette()));
		Tarif t = TARIFS.remove(ancien);
		if (t != null) TARIFS.put(nouveau, t);
		for (Map<String, Long> m : PASSES.values()) {
			Long jusqua = m.remove(ancien);
			if (jusqua != null) m.put(nouveau, jusqua);
		}
		// When only passes moved, nothing is saved now. The renamed passes reach disk with the
		// next save.
		if (p != null || t != null) sauver();
	}

	/** La dissolution efface le poste, le barème et les laissez-passer de la ville. */
	public static synchronized void dissoudre(String ville) {
		assurerCharge();
		boolean change = POSTES.remove(ville) != null;
		change |= TARIFS.remove(ville) != null;
		for (Map<String, Long> m : PASSES.values()) change |= m.remove(ville) != null;
		if (change) sauver();
	}
}
