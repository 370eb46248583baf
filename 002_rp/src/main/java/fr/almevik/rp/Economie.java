package fr.almevik.rp;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Le portefeuille d'un joueur et le calendrier de ses gains.
 *
 *   - solde ..................... les capsules sur son compte ;
 *   - structures_vues ........... les structures déjà vues ;
 *   - paliers_payes ............. les paliers déjà récompensés ;
 *   - reputation_du_jour ........ la réputation gagnée AUJOURD'HUI, par faction ;
 *   - vendu_du_jour ............. son chiffre AUJOURD'HUI, par source ;
 *   - indemnite_le, cotisation_le, dette_cotisation, jour_reputation, jour_ventes ... les verrous de cadence ;
 *   - confessions_semaine, semaine_confession .... les confessions de la semaine (semaine_confession :
 *                                 l'index de semaine de la dernière ; quand il diffère de la semaine
 *                                 courante, le compte repart à zéro)
 */
public record Economie(long solde, Set<String> structuresVues, Set<String> paliersPayes,
					   Map<String, Integer> reputationDuJour, long jourReputation,
					   long indemniteLe, long cotisationLe, long detteCotisation,
					   Map<String, Integer> venduDuJour, long jourVentes,
					   int confessionsSemaine, long semaineConfession) {

	/**
	 * Every day and week stamp is 0, which never equals the current day, so every daily and weekly
	 * count reads as 0.
	 */
	public static final Economie VIDE = new Economie(
			0, Set.of(), Set.of(), Map.of(), 0L, 0L, 0L, 0L, Map.of(), 0L, 0, 0L);

	/** Un nouveau solde, jamais négatif. */
	public Economie avecSolde(long nouveau) {
		// A negative balance is stored as 0, so an overdraft is lost rather than carried.
		return new Economie(Math.max(0, nouveau), structuresVues, paliersPayes,
				reputationDuJour, jourReputation, indemniteLe, cotisationLe, detteCotisation,
				venduDuJour, jourVentes, confessionsSemaine, semaineConfession);
	}

	/**
	 * Missing fields decode to the zero defaults. Sets are stored as lists, and decoding through
	 * Set.copyOf keeps one copy of a duplicate and no order.
	 */
	public static final Codec<Economie> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.LONG.optionalFieldOf("solde", 0L).forGetter(Economie::solde),
			Codec.STRING.listOf().optionalFieldOf("structures_vues", List.of())
					.xmap(Set::copyOf, List::copyOf).forGetter(Economie::structuresVues),
			Codec.STRING.listOf().optionalFieldOf("paliers_payes", List.of())
					.xmap(Set::copyOf, List::copyOf).forGetter(Economie::paliersPayes),
			Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("reputation_du_jour", Map.of())
					.forGetter(Economie::reputationDuJour),
			Codec.LONG.optionalFieldOf("jour_reputation", 0L).forGetter(Economie::jourReputation),
			Codec.LONG.optionalFieldOf("indemnite_le", 0L).forGetter(Economie::indemniteLe),
			Codec.LONG.optionalFieldOf("cotisation_le", 0L).forGetter(Economie::cotisationLe),
			Codec.LONG.optionalFieldOf("dette_cotisation", 0L).forGetter(Economie::detteCotisation),
			Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("vendu_du_jour", Map.of())
					.forGetter(Economie::venduDuJour),
			Codec.LONG.optionalFieldOf("jour_ventes", 0L).forGetter(Economie::jourVentes),
			Codec.INT.optionalFieldOf("confessions_semaine", 0).forGetter(Economie::confessionsSemaine),
			Codec.LONG.optionalFieldOf("semaine_confession", 0L).forGetter(Economie::semaineConfession)
	).apply(i, Economie::new));

	/** Le jour civil courant, en jours depuis l'epoch. */
	public static long aujourdHui() {
		// This is integer division by milliseconds per day, so days change at midnight UTC, not
		// local time. 1,761,000,000,000 ms gives day 20381.
		return System.currentTimeMillis() / 86_400_000L;
	}

	/** La faveur gagnée AUJOURD'HUI auprès d'une faction (un nouveau jour repart à zéro). */
	public int reputationAujourdHui(String faction) {
		// A stale map is not cleared here; it is only ignored until the next write.
		return jourReputation == aujourdHui() ? reputationDuJour.getOrDefault(faction, 0) : 0;
	}

	/**
	 * Combien de faveur ce compte peut encore gagner AUJOURD'HUI auprès d'une faction
	 * avant le plafond quotidien. Toujours ≥ 0 : zéro = la confiance de la journée
	 * est donnée, repassez demain.
	 */
	public int resteReputationAujourdHui(String faction, int plafond) {
		// With a cap of 20, 15 gained leaves 5 and 25 gained leaves 0, never a negative amount.
		return Math.max(0, plafond - reputationAujourdHui(faction));
	}

	/**
	 * Ajoute de la faveur au quota du JOUR. Un changement de jour balaie les comptes d'hier.
	 */
	public Economie avecReputationDuJour(String faction, int gagne) {
		LinkedHashMap<String, Integer> table = new LinkedHashMap<>(
				jourReputation == aujourdHui() ? reputationDuJour : Map.of());
		table.merge(faction, gagne, Integer::sum);
		return new Economie(solde, structuresVues, paliersPayes, Map.copyOf(table),
				aujourdHui(), indemniteLe, cotisationLe, detteCotisation,
				venduDuJour, jourVentes, confessionsSemaine, semaineConfession);
	}

	public Economie avecIndemnite(long quand) {
		return new Economie(solde, structuresVues, paliersPayes, reputationDuJour,
				jourReputation, quand, cotisationLe, detteCotisation,
				venduDuJour, jourVentes, confessionsSemaine, semaineConfession);
	}

	public Economie avecCotisation(long quand, long dette) {
		return new Economie(solde, structuresVues, paliersPayes, reputationDuJour,
				jourReputation, indemniteLe, quand, Math.max(0, dette),
				venduDuJour, jourVentes, confessionsSemaine, semaineConfession);
	}

	/**
	 * Ce que cette source a encaissé AUJOURD'HUI (0 un autre jour).
	 */
	public int venduAujourdHui(String source) {
		return jourVentes == aujourdHui() ? venduDuJour.getOrDefault(source, 0) : 0;
	}

	/** Ajoute au chiffre du JOUR d'une source. */
	public Economie avecVente(String source, int montant) {
		LinkedHashMap<String, Integer> table = new LinkedHashMap<>(
				jourVentes == aujourdHui() ? venduDuJour : Map.of());
		table.merge(source, montant, Integer::sum);
		return new Economie(solde, structuresVues, paliersPayes, reputationDuJour,
				jourReputation, indemniteLe, cotisationLe, detteCotisation,
				Map.copyOf(table), aujourdHui(), confessionsSemaine, semaineConfession);
	}

	/**
	 * L'index de la semaine courante (jours epoch / 7).
	 */
	public static long semaine() {
		// Epoch day 0 was a Thursday, so each week runs Thursday to Wednesday UTC. Day 20381 falls
		// in week 2911.
		return aujourdHui() / 7L;
	}

	/** Les confessions portées CETTE semaine — une semaine plus vieille, c'est un compte neuf. */
	public int confessionsCetteSemaine() {
		return semaineConfession == semaine() ? confessionsSemaine : 0;
	}

	/** Une confession de plus. Une semaine changée efface le compte hérité de la précédente. */
	public Economie avecConfession() {
		return new Economie(solde, structuresVues, paliersPayes, reputationDuJour,
				jourReputation, indemniteLe, cotisationLe, detteCotisation,
				venduDuJour, jourVentes, confessionsCetteSemaine() + 1, semaine());
	}

	public Economie avecStructure(String nom) {
		LinkedHashSet<String> s = new LinkedHashSet<>(structuresVues);
		s.add(nom);
		// Set.copyOf keeps the contents but not the insertion order of the LinkedHashSet.
		return new Economie(solde, Set.copyOf(s), paliersPayes, reputationDuJour,
				jourReputation, indemniteLe, cotisationLe, detteCotisation,
				venduDuJour, jourVentes, confessionsSemaine, semaineConfession);
	}

	public Economie avecPalier(String cle) {
		LinkedHashSet<String> s = new LinkedHashSet<>(paliersPayes);
		s.add(cle);
		return new Economie(solde, structuresVues, Set.copyOf(s), reputationDuJour,
				jourReputation, indemniteLe, cotisationLe, detteCotisation,
				venduDuJour, jourVentes, confessionsSemaine, semaineConfession);
	}

	public boolean aVu(String structure) {
		return structuresVues.contains(structure);
	}

	public boolean aTouche(String palier) {
		return paliersPayes.contains(palier);
	}
}
