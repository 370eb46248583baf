/*
 * Defines the mod entry point, three per-player data attachments, one biome-modifier codec and a
 * large server-side settings table. The constructor attaches both deferred registers to the mod
 * event bus, then registers Config.SPEC as a SERVER config. Every setting is declared on one
 * shared builder, B, through static initializers that run top to bottom. SPEC is built from that
 * builder at the end, so its order and its TOML sections follow the order of the declarations.
 * Other code reads values through each field's get() once the world's server config has loaded.
 * Two helpers at the end check faction names against factions.liste, ignoring case.
 */
package fr.almevik.rp;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.slf4j.Logger;

/**
 * Point d'entrée du mod.
 */
@Mod(AlmeVikRp.MODID)
public class AlmeVikRp {

    public static final String   MODID = "almevik";
    /**
     * LogUtils.getLogger() names the logger after the calling class, so every message logged
     * through LOG appears under AlmeVikRp.
     */
    public static final Logger LOG   = LogUtils.getLogger();

    // -- Attachements --------------------------------------------------------
    // Donnees attachees au joueur, serialisees et conservees a la mort.
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, MODID);

    /**
     * Registered under almevik:identite, which is the key the attachment is saved under.
     * Changing the string orphans every stored identity. The supplier hands the single VIDE
     * instance to every player without data, so an update has to set a new value rather than
     * change VIDE itself. copyOnDeath carries the value over to the respawned player; without it,
     * a death would reset the identity to VIDE.
     */
    public static final Supplier<AttachmentType<Identite>> IDENTITE = ATTACHMENTS.register(
            "identite",
            () -> AttachmentType.builder(() -> Identite.VIDE)
                    .serialize(Identite.CODEC)
                    .copyOnDeath()
                    .build()
    );

    /**
     * Same rules as IDENTITE. It is saved under almevik:competences, shares one VIDE instance
     * as its default, and survives death through copyOnDeath.
     */
    public static final Supplier<AttachmentType<Competences>> COMPETENCES = ATTACHMENTS.register(
            "competences",
            () -> AttachmentType.builder(() -> Competences.VIDE)
                    .serialize(Competences.CODEC)
                    .copyOnDeath()
                    .build()
    );

    /**
     * Same rules as IDENTITE. It is saved under almevik:economie, and the balance survives
     * respawn. Any loss on death is applied separately, by capsules.perte_mort_pourcent.
     */
    public static final Supplier<AttachmentType<Economie>> ECONOMIE = ATTACHMENTS.register(
            "economie",
            () -> AttachmentType.builder(() -> Economie.VIDE)
                    .serialize(Economie.CODEC)
                    .copyOnDeath()
                    .build()
    );

    // -- Modificateurs de biome ----------------------------------------------
    public static final DeferredRegister<MapCodec<? extends BiomeModifier>> MODIFICATEURS =
            DeferredRegister.create(NeoForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS, MODID);

    /**
     * A biome modifier JSON selects this codec by almevik:table_de_faune in its "type" field,
     * so renaming the string breaks every such file. Each call returns the same CODEC object.
     */
    public static final Supplier<MapCodec<TableDeFaune>> TABLE_DE_FAUNE =
            MODIFICATEURS.register("table_de_faune", () -> TableDeFaune.CODEC);

    /**
     * NeoForge injects the mod's event bus and container. The three statements below have to run
     * here, before the registry and config events fire, because nothing after construction can
     * join those events.
     */
    public AlmeVikRp(IEventBus busMod, ModContainer conteneur) {
        // Without this line the three attachment suppliers would never be filled, and any get() on
        // IDENTITE, COMPETENCES or ECONOMIE would fail because nothing was registered.
        ATTACHMENTS.register(busMod);
        // Attaches the biome-modifier codec register. If it is missing, a biome modifier JSON
        // whose type is almevik:table_de_faune names a codec that does not exist.
        MODIFICATEURS.register(busMod);

        // SERVER configs load with each world rather than at game start, so values read before a
        // world loads are not available. The spec passed here is the one built at the end of
        // Config, and it contains every field declared above it.
        conteneur.registerConfig(ModConfig.Type.SERVER, Config.SPEC);

        // Runs once per mod construction and records that the constructor reached its end after
        // all registration and config calls.
        LOG.info("AlmeVik RP charge — couche identite / SPECIAL / factions");
    }

    // -- Configuration -------------------------------------------------------

    /** Paramètres du mod, lisibles et modifiables sur le serveur sans relancer de build. */
    public static final class Config {

        /**
         * All define calls share this builder. Each comment(...) call applies only to the next
         * define, and a dotted path such as "special.budget" files the key under a [special]
         * table. Keys spread across the class with the same prefix, such as marchands, end up in
         * the same table.
         */
        private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

        // -- Personnage --------------------------------------------------
        public static final ModConfigSpec.IntValue BUDGET_SPECIAL = B
                .comment("Total de points a repartir entre les 7 SPECIAL.",
                        "40 correspond a la regle Fallout classique (7 stats, 1 a 10).")
                .defineInRange("special.budget", 40, 7, 70);

        /**
         * Stored under special.minimum. Seven stats at the minimum of 1 total 7, which is exactly
         * the lowest value special.budget accepts. The range check covers this value alone, not
         * its relation to special.maximum.
         */
        public static final ModConfigSpec.IntValue MIN_SPECIAL = B
                .comment("Valeur minimale d'un SPECIAL.")
                .defineInRange("special.minimum", 1, 1, 10);

        /**
         * Stored under special.maximum with range 1..10. If all 40 default points must be spent
         * with a minimum of 1, three stats at 10 use 30 points and the other four need 4, which
         * leaves 6 extra points for one of them (for example 10, 10, 10, 7, 1, 1, 1).
         */
        public static final ModConfigSpec.IntValue MAX_SPECIAL = B
                .comment("Valeur maximale d'un SPECIAL a la creation.")
                .defineInRange("special.maximum", 10, 1, 10);

        /**
         * A TOML boolean under special.fige. The spec accepts only true or false, so a value such
         * as "oui" fails validation and the default true applies.
         */
        public static final ModConfigSpec.BooleanValue SPECIAL_FIGE = B
                .comment("Le SPECIAL se decide a la creation et ne bouge plus.",
                        "NukaCraft donne un point par niveau record ; s'il est",
                        "vrai, ce point ne peut aller que dans une aptitude, jamais",
                        "dans une caracteristique (MixinAllocationSpecial).",
                        "Faux = la regle NukaCraft : les stats montent sans plafond.")
                .define("special.fige", true);

        // -- Accueil ------------------------------------------------------
        public static final ModConfigSpec.BooleanValue MOTD_AUTO = B
                .comment("Reecrire la description du serveur au demarrage pour y",
                        "afficher les versions exigees et l'adresse du site.",
                        "",
                        "C'est le SEUL message que voit un joueur dont les mods ne",
                        "correspondent pas : il est refuse avant toute connexion,",
                        "donc avant qu'on puisse lui parler.",
                        "",
                        "Remplace la valeur de server.properties. Mettre a false",
                        "pour garder celle-ci.")
                .define("accueil.motd_auto", true);

        /**
         * Stored under accueil.motd_titre. A plain define with a String default has no validator,
         * so any string passes, including an empty one. The default contains non-ASCII characters,
         * and TOML stores them as UTF-8.
         */
        public static final ModConfigSpec.ConfigValue<String> MOTD_TITRE = B
                .comment("Premiere ligne de la description. La seconde est",
                        "fabriquee : versions des mods et adresse du site.")
                .define("accueil.motd_titre", "AlmeVik — survie et jeu de rôle");

        /**
         * Stored under marchands.permanents. The 48 000 ticks cited in the text, at 20 ticks per
         * second, come to 2 400 seconds, which is the 40 minutes quoted.
         */
        public static final ModConfigSpec.BooleanValue MARCHANDS_PERMANENTS = B
                .comment("Empeche les marchands places de disparaitre.",
                        "",
                        "NukaCraft leur pose un despawnDelay de 48 000 ticks",
                        "(40 minutes reelles). Comme AUCUN marchand n'apparait de",
                        "lui-meme, il faudrait sinon en semer a la main sans arret.",
                        "",
                        "A remettre sur false si une version future de NukaCraft les",
                        "fait enfin apparaitre naturellement.")
                .define("marchands.permanents", true);

        /**
         * Boolean under marchands.quotas. When it is false, the text points to
         * marchands.bourse_plancher as the rule that applies, so the two settings are meant to be
         * read as a pair.
         */
        public static final ModConfigSpec.BooleanValue QUOTAS_ACTIFS = B
                .comment("Remplacer la bourse commune des marchands par un QUOTA",
                        "PAR JOUEUR, renouvele toutes les 24 heures.",
                        "",
                        "POURQUOI. Avec une bourse commune, le premier arrive la",
                        "vidait et les suivants trouvaient un marchand sans le sou :",
                        "se connecter tot valait mieux que jouer bien. Et le plafond",
                        "de revenu du serveur ne dependait pas du nombre de joueurs —",
                        "l'audit a mesure qu'a quatre marchands il ne bornait rien en",
                        "dessous de quarante joueurs, puis etranglait tout le monde.",
                        "",
                        "Un quota par joueur supprime les deux : personne ne peut",
                        "vider la caisse de personne, et le revenu total suit",
                        "mecaniquement le nombre de joueurs.",
                        "",
                        "A false, on revient a la bourse commune et a",
                        "marchands.bourse_plancher.")
                .define("marchands.quotas", true);

        /**
         * Stored under marchands.quota_faction, range 0..1 000 000. Applying the reputation
         * percentages from the text to 180 gives 90 at Méfiance, 234 at Accepté, 288 at Aimé and
         * 360 at Idolâtré. At 0, a neutral player would be paid nothing.
         */
        public static final ModConfigSpec.IntValue QUOTA_FACTION = B
                .comment("Capsules qu'une FACTION achete par jour a un joueur",
                        "NEUTRE aupres d'elle. Les marchands d'une faction sont ceux",
                        "qui se tiennent sur son territoire.",
                        "",
                        "Le montant suit la reputation : 50 % a « Mefiance », 130 % a",
                        "« Accepte », 160 % a « Aime », 200 % a « Idolatre ». A",
                        "« Vilipende » et « Ennemi jure », ZERO — la faction refuse",
                        "meme d'ouvrir le commerce.",
                        "",
                        "C'est le premier effet economique concret de la reputation.",
                        "",
                        "180 : l'audit de 2026-09 mesure 130 a 230 capsules par jour a",
                        "un joueur qui joue douze heures par semaine. Un neutre est",
                        "donc un peu a l'etroit, un allie a l'aise. C'est voulu.")
                .defineInRange("marchands.quota_faction", 180, 0, 1_000_000);

        /**
         * Stored under marchands.quota_itinerant. The quota is counted per merchant, so a player
         * who finds three itinerant merchants at the default of 60 can sell them 180 a day in
         * total, as much as one faction's neutral base.
         */
        public static final ModConfigSpec.IntValue QUOTA_ITINERANT = B
                .comment("Capsules qu'un marchand ITINERANT achete par jour a un",
                        "joueur. Par MARCHAND : en trouver un nouveau vaut donc",
                        "quelque chose, et c'est ce qui rend l'exploration payante.",
                        "",
                        "Un itinerant sert tout le monde, quelle que soit la",
                        "reputation — il n'appartient a personne, et c'est ce qui en",
                        "fait le recours d'un banni de partout.",
                        "",
                        "Sont itinerants les marchands qui ne sont sur le territoire",
                        "d'aucun clan.",
                        "",
                        "60, et non 120 (0.87.0) : a 120, un joueur de deux heures",
                        "par jour (~250 de revente) ecoulait tout avec 180 + 120,",
                        "et le palier chez soi — 130 a 200 % — ne changeait rien",
                        "a personne. A 60, un Neutre chez lui vend 240 : le palier",
                        "compte, l'itinerant reste un appoint.")
                .defineInRange("marchands.quota_itinerant", 60, 0, 1_000_000);

        /**
         * Stored under marchands.quota_faction_max. The default of 500 is about 2.8 times
         * quota_faction's 180. Nothing in the spec forces this ceiling to stay at or above
         * quota_faction.
         */
        public static final ModConfigSpec.IntValue QUOTA_FACTION_MAX = B
                .comment("Plafond du quota qu'un chef ou un tresorier peut fixer pour",
                        "SES marchands depuis le site.",
                        "",
                        "Le quota par faction est une decision de faction : elle",
                        "choisit d'acheter genereusement a ses amis, ou de fermer le",
                        "robinet pour garder sa caisse. Mais elle ne cree pas de",
                        "monnaie a volonte — d'ou cette borne, qui appartient au",
                        "serveur et pas aux joueurs.",
                        "",
                        "500 : environ le double de ce qu'un joueur regulier revend",
                        "en une journee. Au-dela, la revente cesse d'etre bornee.")
                .defineInRange("marchands.quota_faction_max", 500, 0, 1_000_000);

        /**
         * Stored under marchands.bourse_plancher. With the default period of 720 minutes a
         * merchant is refilled twice a day, so one merchant drained at every refill pays out at
         * most 2 × 2 000 = 4 000 a day.
         */
        public static final ModConfigSpec.IntValue MARCHANDS_BOURSE = B
                .comment("Capsules d'un marchand apres reapprovisionnement. Zero =",
                        "aucun reapprovisionnement.",
                        "",
                        "populateStock() n'est appele QU'UNE FOIS a l'apparition : un",
                        "marchand vide le reste pour toujours. A chaque periode, une",
                        "bourse EN DESSOUS de cette valeur y est remontee. Une bourse",
                        "au-dessus (le marchand a vendu) n'est pas touchee.",
                        "",
                        "C'EST LE ROBINET DE TOUT LE SERVEUR : ce qu'un marchand peut",
                        "payer borne ce que la revente rapporte. L'audit economique a",
                        "montre qu'a 8 000 toutes les 15 minutes, un seul marchand",
                        "rendait 5 millions de capsules par semaine. 2 000 toutes les",
                        "12 heures en rend 28 000 : le marchand qu'on vide reste vide",
                        "jusqu'au lendemain, et trouver un marchand frais compte.")
                .defineInRange("marchands.bourse_plancher", 2000, 0, 1_000_000);

        /**
         * Stored under marchands.periode_minutes. The upper bound of 1 440 means the slowest
         * rhythm the spec accepts is one refill every 24 hours, and the default of 720 gives two.
         */
        public static final ModConfigSpec.IntValue MARCHANDS_PERIODE = B
                .comment("Minutes entre deux reapprovisionnements. 720 = 12 heures.",
                        "",
                        "Ce n'est pas un reglage de performance mais d'ECONOMIE : c'est",
                        "avec bourse_plancher le rythme auquel la monnaie entre. Un",
                        "marchand vide a midi est de nouveau solvable a minuit.")
                .defineInRange("marchands.periode_minutes", 720, 0, 1440);

        /**
         * Boolean under commerce.invariant_fabrication. Under the stated rule, a product made from
         * two ingredients that resell for 3 and 6 cannot resell for more than 9, whatever its own
         * listed price.
         */
        public static final ModConfigSpec.BooleanValue INVARIANT_FABRICATION = B
                .comment("Le prix de revente d'un objet fabrique ne depasse pas",
                        "la somme des prix de revente de ses ingredients.",
                        "",
                        "C'est le pendant monetaire de la regle qui interdit",
                        "a un recyclage de rendre plus que la fabrication n'a",
                        "coute : ON NE SORT PAS D'UN ATELIER AVEC PLUS QU'ON",
                        "Y EST ENTRE.",
                        "",
                        "NukaCraft fixe ses prix sans regarder les couts : le",
                        "Fat Man s'achete 500, se fabrique pour 56 et se",
                        "revend 300. Cent cinquante et une recettes sont",
                        "rentables en achetant les ingredients pour revendre",
                        "le produit — et le marquage des achats ne les arrete",
                        "pas, l'objet fabrique etant une pile neuve.",
                        "",
                        "Un invariant plutot qu'un reglage : il se recalcule",
                        "au demarrage sur les recettes reellement chargees,",
                        "donc il tient pour celles qu'ils ajouteront.",
                        "",
                        "Il ne dit pas que fabriquer ne sert a rien — un",
                        "couteau coupe, une armure protege. Il dit que",
                        "fabriquer n'est pas un moyen de gagner de l'argent",
                        "sans rien faire d'autre.")
                .define("commerce.invariant_fabrication", true);

        /**
         * Each entry must contain an '=' after its first character. "minecraft:leather=3" passes,
         * while "=3" (the '=' is at index 0) and "leather" (no '=') fail. The part after the '='
         * is not checked here, so "x=abc" passes validation, and whatever parses the list has to
         * handle it.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> TARIFS = B
                .comment("Notre complement au tarif de NukaCraft, sous la forme",
                        "« objet=capsules ». C'est la VALEUR DE REVENTE.",
                        "",
                        "POURQUOI IL EXISTE : un marchand n'achete que ce",
                        "qu'il sait revendre — un objet absent du tarif de",
                        "NukaCraft ne vaut RIEN chez nous, zero, pas une",
                        "capsule. Sans cette regle, `getValue` rendait 1 par",
                        "defaut : une recette qui decoupe un lingot en NEUF",
                        "pepites multipliait la valeur par neuf, et vingt",
                        "minerais d'aluminium saturaient le quota du jour en",
                        "trois minutes.",
                        "",
                        "Mais ce que NOS tables de butin produisent n'est pas",
                        "toujours a leur tarif : la viande et le cuir du gibier,",
                        "l'electronique des robots. Les laisser a zero aurait",
                        "vide de sens le principe « la matiere vient des betes »",
                        "(audit du 6 septembre 2026 : un cinquieme des",
                        "apparitions ne valait rien).",
                        "",
                        "Les montants suivent la difficulte de la bete, comme",
                        "le reste du tarif : l'ecorcheur se paie plus cher que",
                        "le radcafard. Ne pas tarifer ce que NukaCraft tarife",
                        "deja (leatherhard, glowing_blood) : la ligne serait",
                        "ignoree.")
                .defineListAllowEmpty("commerce.tarifs",
                        List.of(
                                "nukacraft:raw_molerat=3",
                                "nukacraft:raw_brahmin_meat=6",
                                "minecraft:leather=3",
                                "minecraft:mutton=2",
                                "nukacraft:raw_deadclaw_meat=8",
                                "nukacraft:raw_mirelurk_meat=3",
                                "nukacraft:raw_radroach_meat=1",
                                "nukacraft:raw_bloatfly=1"
                        ),
                        () -> "",
                        o -> o instanceof String s && s.lastIndexOf('=') > 0);

        // -- Territoire ----------------------------------------------------
        public static final ModConfigSpec.IntValue CONCESSION_HAUTEUR = B
                .comment("Blocs qu'on peut batir AU-DESSUS du sol de sa",
                        "concession. Zero = aucune limite.",
                        "",
                        "POURQUOI CETTE BORNE EXISTE : une parcelle de ville",
                        "est bornee par le reglement que son conseil vote",
                        "(lois.hauteur_max). Une concession est sur terre",
                        "libre : aucun conseil ne vote quoi que ce soit, et",
                        "rien n'empechait une tour que personne ne peut",
                        "contester.",
                        "",
                        "RELATIF AU SOL, ET NON UNE ALTITUDE. Un lot en",
                        "montagne et un lot en plaine n'ont pas le meme",
                        "plancher : la meme altitude aurait rendu l'un",
                        "inconstructible et l'autre sans limite. La reference",
                        "est l'altitude ou se tenait celui qui a pris le lot,",
                        "figee a ce moment — relire le terrain a chaque pose",
                        "ferait reculer le plafond d'un cran a chaque etage.",
                        "",
                        "10 : deux etages et un toit.")
                .defineInRange("zones.concession_hauteur", 10, 0, 320);

        /**
         * Stored under zones.concession_profondeur, with the same 0..320 range as the height key.
         * Because 0 means no limit, the smallest real limit the spec allows is 1 block.
         */
        public static final ModConfigSpec.IntValue CONCESSION_PROFONDEUR = B
                .comment("Blocs qu'on peut creuser SOUS le sol de sa",
                        "concession. Zero = aucune limite.",
                        "",
                        "Le pendant de la hauteur, meme reference et meme",
                        "raison. 10 : une cave, pas une mine — les filons",
                        "profonds se cherchent en terre libre, pas sous chez",
                        "soi.")
                .defineInRange("zones.concession_profondeur", 10, 0, 320);

        // -- Peuplement du desert --------------------------------------------
        public static final ModConfigSpec.BooleanValue FAUNE_ACTIVE = B
                .comment("Le peupleur des terres desolees.",
                        "",
                        "POURQUOI IL EXISTE : toutes les creatures de NukaCraft sont",
                        "enregistrees en categorie CREATURE — le regime des vaches.",
                        "Plafond de dix par joueur au lieu de soixante-dix, et surtout",
                        "elles ne se dechargent JAMAIS. Le desert se peuple une seule",
                        "fois, a la generation du terrain ; passe la premiere semaine,",
                        "plus rien n'apparait. Aucun biome n'appelle non plus les",
                        "monstres de Minecraft : il n'y a pas de releve.",
                        "",
                        "false rend le monde a NukaCraft, c'est-a-dire a un desert",
                        "qui se vide.")
                .define("faune.active", true);

        /**
         * Stored under faune.delai_min_secondes, range 5..3 600. The default of 45 seconds is 900
         * server ticks. Nothing in the spec forces it to stay at or below
         * faune.delai_max_secondes.
         */
        public static final ModConfigSpec.IntValue FAUNE_DELAI_MIN = B
                .comment("Secondes, au minimum, entre deux apparitions autour d'un",
                        "MEME joueur. Chaque joueur a son propre decompte.")
                .defineInRange("faune.delai_min_secondes", 45, 5, 3_600);

        /**
         * Stored under faune.delai_max_secondes. With the defaults the delay falls between 45 and
         * 180 seconds, which averages 112.5 seconds if the draw is uniform. At the night rate of
         * 60 percent the band becomes 27 to 108 seconds.
         */
        public static final ModConfigSpec.IntValue FAUNE_DELAI_MAX = B
                .comment("Secondes, au maximum. Le delai reel est tire au hasard",
                        "entre les deux bornes, a chaque fois.",
                        "",
                        "L'ECART COMPTE PLUS QUE LA MOYENNE. Un rythme fixe se lit en",
                        "deux soirees, et le danger redevient un horaire : on sait",
                        "quand traverser. Un intervalle large garde le desert",
                        "imprevisible sans le rendre plus peuple.")
                .defineInRange("faune.delai_max_secondes", 180, 5, 3_600);

        /**
         * Stored under faune.nuit_delai_pourcent, range 10..400. A 180-second delay becomes 108
         * seconds at 60, 18 seconds at the floor of 10, and 720 seconds at 400, where nights would
         * be four times slower than days.
         */
        public static final ModConfigSpec.IntValue FAUNE_NUIT_POURCENT = B
                .comment("Le delai, en pourcentage, quand le joueur est dans le noir",
                        "(ServerLevel.isNight : l'heure du monde, pas la lumiere).",
                        "",
                        "60 = les apparitions viennent presque deux fois plus vite.",
                        "Le desert n'est pas plus PEUPLE la nuit, il est plus",
                        "PRESSANT. 100 supprime la difference.")
                .defineInRange("faune.nuit_delai_pourcent", 60, 10, 400);

        /**
         * Stored under faune.rayon_min, range 8..128. The default of 28 stays above the 24-block
         * distance that the text treats as inside the player's field of view.
         */
        public static final ModConfigSpec.IntValue FAUNE_RAYON_MIN = B
                .comment("Distance minimale d'apparition, en blocs. En dessous de 24,",
                        "une bete nait dans le champ de vision du joueur — ce qui se",
                        "lit comme une triche du serveur et non comme une rencontre.")
                .defineInRange("faune.rayon_min", 28, 8, 128);

        /**
         * Stored under faune.rayon_max, range 16..256. The ranges of the two radius keys overlap,
         * so the spec accepts a minimum of 100 with a maximum of 50. The defaults keep a 28 to 72
         * block ring.
         */
        public static final ModConfigSpec.IntValue FAUNE_RAYON_MAX = B
                .comment("Distance maximale d'apparition, en blocs. Au-dela de la",
                        "distance de rendu du joueur, il ne rencontrera jamais ce",
                        "qu'on pose.")
                .defineInRange("faune.rayon_max", 72, 16, 256);

        /**
         * Stored under faune.plafond_par_joueur, range 1..200. The count is kept per player, so
         * two players who stand far apart can each have 14 marked animals around them.
         */
        public static final ModConfigSpec.IntValue FAUNE_PLAFOND = B
                .comment("Betes des terres desolees deja presentes autour d'un joueur",
                        "au-dela desquelles on cesse d'en poser.",
                        "",
                        "Compte ce que le peupleur a pose (sa marque), pas ce que",
                        "l'on a pose soi-meme : sans quoi le peupleur ajouterait sa",
                        "couche par-dessus celle de la generation du terrain.")
                .defineInRange("faune.plafond_par_joueur", 14, 1, 200);

        /**
         * Stored under faune.oubli_blocs, range 0..512. The default of 128 blocks equals eight
         * 16-block chunk widths, and 0 turns the rule off.
         */
        public static final ModConfigSpec.IntValue FAUNE_OUBLI = B
                .comment("Distance, en blocs, au-dela de laquelle une bete QUE L'ON A",
                        "POSEE est reprise faute de spectateur.",
                        "",
                        "CE N'EST PAS DU MENAGE, C'EST LA CONTREPARTIE. Les creatures",
                        "de NukaCraft ne se dechargent jamais d'elles-memes : peupler",
                        "en continu sans reprendre remplirait le monde jusqu'a",
                        "l'etouffer, et le premier symptome ne serait pas une bete de",
                        "trop mais un serveur qui rame sans raison visible.",
                        "",
                        "On ne reprend que ce que l'on a pose. Une bete nommee, montee",
                        "ou apprivoisee reste, quoi qu'il arrive. Zero desactive.")
                .defineInRange("faune.oubli_blocs", 128, 0, 512);

        /**
         * Stored under faune.oubli_minutes, range 0..240. Eight minutes is 9 600 ticks at 20 per
         * second. The text names a 32-block radius for the nearby-player test, a figure that this
         * key does not set.
         */
        public static final ModConfigSpec.IntValue FAUNE_OUBLI_MINUTES = B
                .comment("Passe ce delai, une bete posee par le peupleur et",
                        "sans joueur a 32 blocs rend sa place.",
                        "",
                        "C'est le regime que Minecraft applique a ses",
                        "monstres, etendu aux cinq especes qui heritent",
                        "d'Animal et ne se dechargent jamais d'elles-memes :",
                        "bighorner, brahmine, iguane, radstag, robodog. Sans",
                        "ce delai, posees pres d'une ville, elles occupaient",
                        "le plafond pour toujours et le desert se taisait.",
                        "",
                        "8 minutes : le temps de croiser une bete, pas celui",
                        "de la voir s'installer. 0 desactive.")
                .defineInRange("faune.oubli_minutes", 8, 0, 240);

        // -- Verrous ------------------------------------------------------------
        public static final ModConfigSpec.IntValue VERROU_PAR_JOUR = B
                .comment("Ce que coute chaque verrou d'une concession, par jour,",
                        "ajoute a sa taxe.",
                        "",
                        "EN VILLE, LA SECURITE EST COMPRISE ; SUR UNE CONCESSION,",
                        "ELLE SE PAIE. Un coffre ou une porte sans verrou s'ouvre",
                        "a n'importe qui des que le proprietaire est absent —",
                        "c'est ce qui rend le pillage jouable sans toucher aux",
                        "villes. 2 : cinq coffres et deux portes font 14/jour,",
                        "presque la cotisation d'une ville. C'est le point.")
                .defineInRange("zones.verrou_par_jour", 2, 0, 1000);

        // -- Vol de coffres (crochetage) ------------------------------------
        public static final ModConfigSpec.IntValue VOL_MAX_VILLE = B
                .comment("Plafond, en pourcent, des deux tirages du crochetage",
                        "en VILLE : ouvrir le coffre, garder chaque pile.",
                        "",
                        "Les formules (Crochetage.java) : ouvrir = 5 + 4 x",
                        "(PER + AGI) + LCK ; garder = 40 + 3 x (PER + AGI) +",
                        "2 x LCK. Le plafond les borne : une serrure reste",
                        "une serrure, meme pour un virtuose.")
                .defineInRange("vol.plafond_ville", 60, 0, 100);

        /**
         * Stored under vol.plafond_concession. Using the open formula in the city key's text, PER
         * + AGI = 10 and LCK = 5 give 5 + 40 + 5 = 50, under both caps. PER + AGI = 16 and LCK = 8
         * give 77, which becomes 60 in a city and 75 on a concession.
         */
        public static final ModConfigSpec.IntValue VOL_MAX_CONCESSION = B
                .comment("Meme plafond, sur une CONCESSION. Plus haut qu'en",
                        "ville : une serrure de fortune contre une ville.")
                .defineInRange("vol.plafond_concession", 75, 0, 100);

        /**
         * Stored under vol.echec_heures, range 0..720, so a failed lock can block that one chest
         * for at most 30 days.
         */
        public static final ModConfigSpec.IntValue VOL_ECHEC_HEURES = B
                .comment("Un voleur qui rate une serrure ne peut plus toucher",
                        "CE coffre pendant tant d'heures. Les autres, si.")
                .defineInRange("vol.echec_heures", 24, 0, 720);

        /**
         * Stored under vol.recherche_heures, range 0..720. This duration is separate from
         * vol.echec_heures: one applies to the thief after a success, the other to a chest after a
         * failure.
         */
        public static final ModConfigSpec.IntValue VOL_RECHERCHE_HEURES = B
                .comment("Un voleur qui REUSSIT un vol chez un clan est recherche",
                        "par ce clan pendant tant d'heures : sur son territoire,",
                        "le sanctuaire ne le protege plus, et l'abattre la ne",
                        "coute ni karma ni reputation.",
                        "",
                        "Sans cela, voler ne coutant plus de karma, le raider",
                        "etait protege par le sanctuaire de sa VICTIME — et le",
                        "defenseur qui le rattrapait perdait 30 de karma.",
                        "Zero desactive la recherche.")
                .defineInRange("vol.recherche_heures", 24, 0, 720);

        /**
         * Stored under vol.protection_minutes_par_objet. Twenty items taken give 40 minutes. With
         * the 24-hour cap (1 440 minutes), the cap is reached from 720 items onward at the default
         * of 2.
         */
        public static final ModConfigSpec.IntValue VOL_PROTECTION_MINUTES_PAR_OBJET = B
                .comment("Un coffre pille est ferme A TOUS pendant tant de",
                        "minutes PAR OBJET emporte, jusqu'au plafond.")
                .defineInRange("vol.protection_minutes_par_objet", 2, 0, 1_440);

        /**
         * Stored under vol.protection_max_heures. It is counted in hours while the per-item rate
         * is in minutes, so compare them in one unit: 24 hours is 1 440 minutes.
         */
        public static final ModConfigSpec.IntValue VOL_PROTECTION_MAX_HEURES = B
                .comment("Le plafond de cette protection, en heures.")
                .defineInRange("vol.protection_max_heures", 24, 0, 720);

        /**
         * Stored under vol.recel_minutes, range 0..1 440, so the wait before stolen goods can be
         * resold is between none and one full day.
         */
        public static final ModConfigSpec.IntValue VOL_RECEL_MINUTES = B
                .comment("Le butin ne se revend pas avant tant de minutes :",
                        "le temps, pour la victime, de rattraper le voleur.")
                .defineInRange("vol.recel_minutes", 60, 0, 1_440);

        /**
         * Stored under vol.max_par_victime_24h, range 0..100. The count is kept per victim, so
         * several thieves together still cannot exceed 3 thefts against the same owner in 24
         * hours.
         */
        public static final ModConfigSpec.IntValue VOL_MAX_PAR_VICTIME = B
                .comment("Une VICTIME ne subit pas plus de tant de vols de",
                        "coffres par 24 h — un proprietaire de concession",
                        "comme une ville. C'est la victime qui est plafonnee,",
                        "pas le voleur.")
                .defineInRange("vol.max_par_victime_24h", 3, 0, 100);

        /**
         * Stored under marchands.quota_recel_supplement. Its upper bound of 100 000 is lower than
         * the 1 000 000 allowed for the other quota keys. The default adds 150 to the faction base
         * of 180.
         */
        public static final ModConfigSpec.IntValue QUOTA_RECEL_SUPPLEMENT = B
                .comment("Ce qu'un marchand pose sur un territoire de BANDE",
                        "achete EN PLUS par jour, par joueur.",
                        "",
                        "Le butin vole ne se vend qu'a lui, et il partageait le",
                        "meme quota que la chasse honnete : le vol remplacait la",
                        "chasse, il ne s'y ajoutait pas. La caisse du marchand ne",
                        "voit que des capsules, pas des objets — on ne peut pas",
                        "separer un pot « recel » a la piece. On eleve donc la",
                        "base chez les receleurs : 180 + 150.")
                .defineInRange("marchands.quota_recel_supplement", 150, 0, 100_000);

        /**
         * Stored under marchands.bande_prix, a one-time charge on the band's treasury. The 3 000
         * default equals the priest's and the city banker's purchase prices.
         */
        public static final ModConfigSpec.IntValue MARCHAND_BANDE_PRIX = B
                .comment("Ce qu'il coute a une bande de faire venir son receleur,",
                        "une fois, sur sa caisse. Le modele du pretre.")
                .defineInRange("marchands.bande_prix", 3000, 0, 1_000_000);

        /**
         * Stored under marchands.bande_frais_par_jour. This fixed base is charged however many
         * members are active, so an inactive band still owes 8 a day.
         */
        public static final ModConfigSpec.IntValue MARCHAND_BANDE_FRAIS = B
                .comment("Frais quotidiens du receleur, base fixe.")
                .defineInRange("marchands.bande_frais_par_jour", 8, 0, 100_000);

        /**
         * Stored under marchands.bande_frais_par_actif. A band with five active members pays 8 + 5
         * × 3 = 23 a day, so the default debt limit of 400 is crossed after about 17 unpaid days.
         */
        public static final ModConfigSpec.IntValue MARCHAND_BANDE_FRAIS_PAR_ACTIF = B
                .comment("Frais quotidiens du receleur, part par membre actif.")
                .defineInRange("marchands.bande_frais_par_actif", 3, 0, 10_000);

        /**
         * Stored under marchands.bande_dette_max. With no active members, only the base of 8 a day
         * accrues, and 400 is reached after 50 days.
         */
        public static final ModConfigSpec.IntValue MARCHAND_BANDE_DETTE_MAX = B
                .comment("Impaye au-dela duquel le receleur s'en va.")
                .defineInRange("marchands.bande_dette_max", 400, 0, 1_000_000);

        /**
         * Stored under confederation.contestation_jours, range 0..365. At 0 the holding-time
         * condition is met immediately.
         */
        public static final ModConfigSpec.IntValue CONTESTATION_JOURS = B
                .comment("Un chef de bande peut ouvrir un scrutin de maitrise si",
                        "le maitre tient depuis au moins tant de jours.",
                        "",
                        "Sans cela, le scrutin etait reserve aux operateurs :",
                        "aucun chef ne pouvait le demander, et la premiere bande",
                        "fondee restait maitresse par defaut.")
                .defineInRange("confederation.contestation_jours", 30, 0, 365);

        /**
         * Stored under villes.cout_fondation. The default of 1 000 is half of the 2 000 that
         * confederation.cout_fondation charges to found a band.
         */
        public static final ModConfigSpec.IntValue VILLE_COUT_FONDATION = B
                .comment("Capsules detruites a la fondation d'une VILLE (dossier approuve",
                        "par le staff). Une bande, elle, se fonde sans dossier et paie",
                        "confederation.cout_fondation. Audit du 6 septembre 2026 :",
                        "2 000 + 2 800 de premiers chunks = 24 jours de revenu avant",
                        "un mur ; 1 000 en fait 18.")
                .defineInRange("villes.cout_fondation", 1000, 0, 1_000_000);

        /**
         * Boolean under faune.epargner_les_villes. It belongs to the faune table even though it is
         * declared among the city settings.
         */
        public static final ModConfigSpec.BooleanValue FAUNE_EPARGNER_VILLES = B
                .comment("Ne rien faire apparaitre sur le territoire d'un clan.",
                        "",
                        "Une ville est ce qu'on a bati CONTRE le desert. Y faire",
                        "naitre des radscorpions retirerait tout sens a l'avoir",
                        "batie : le desert reste dangereux precisement parce que la",
                        "ville ne l'est pas.")
                .define("faune.epargner_les_villes", true);

        /**
         * Each entry must have a ':' after its first character, and the text puts the weight after
         * the last one. "nukacraft:brahmin:35" is read as 35 percent of the base weight. The check
         * does not require a weight, so "nukacraft:brahmin" also passes.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> FAUNE_POIDS = B
                .comment("Poids relatif de chaque espece, en pourcent de ce que NukaCraft",
                        "lui donne dans le biome (`id:pourcent`). Les betes paisibles",
                        "(brahmine, radcerf, bighorner) ont dans NukaCraft le meme poids",
                        "que les radscorpions : trop de troupeaux pour un desert. 100 ne",
                        "change rien, 0 retire l'espece, plus de 100 renforce ; une",
                        "espece absente vaut 100. S'applique a NOTRE table (voir",
                        "outils/ecrire-faune.py), pas a celle du jar.")
                .defineListAllowEmpty("faune.poids",
                        java.util.List.of(
                                "nukacraft:radscorpion:150",
                                "nukacraft:brahmin:35",
                                "nukacraft:radstag:30",
                                "nukacraft:bighorner:70",
                                "nukacraft:mothman:35",
                                "nukacraft:mirelurk:60",
                                "nukacraft:radroach:60",
                                "nukacraft:bloatfly:80",
                                "nukacraft:robobrain:60",
                                "nukacraft:assaultron:40"),
                        () -> "", o -> o instanceof String s && s.lastIndexOf(':') > 0);

        /**
         * Uses the same format and the same validator as faune.poids. An empty list is valid here,
         * and the text gives it a meaning: the day table is also used at night.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> FAUNE_POIDS_NUIT = B
                .comment("La meme ponderation, LA NUIT (ServerLevel.isNight). Vide : la",
                        "table de jour sert aussi la nuit. Avec cette table, la nuit",
                        "n'est plus seulement plus dense : les goules et les",
                        "radscorpions sortent, les cazadors dorment, les troupeaux",
                        "rentrent — comme dans New Vegas (audit 2026-09).")
                .defineListAllowEmpty("faune.poids_nuit",
                        java.util.List.of(
                                "nukacraft:ghoul:150",
                                "nukacraft:radscorpion:150",
                                "nukacraft:cazador:40",
                                "nukacraft:brahmin:20",
                                "nukacraft:radstag:20",
                                "nukacraft:bighorner:40",
                                "nukacraft:mothman:60",
                                "nukacraft:mirelurk:80",
                                "nukacraft:radroach:60",
                                "nukacraft:bloatfly:60",
                                "nukacraft:robobrain:60",
                                "nukacraft:assaultron:40"),
                        () -> "", o -> o instanceof String s && s.lastIndexOf(':') > 0);

        /**
         * Stored under factions.honneur as a free string. For canonique below to map it to a
         * listed faction, it must match an entry of factions.liste ignoring case, so "légion"
         * finds "Légion".
         */
        public static final ModConfigSpec.ConfigValue<String> FACTION_HONNEUR = B
                .comment("La banniere qui paie en HONNEUR : ses primes donnent aussi de",
                        "la reputation, ses dons comptent plus, son marchand achete le",
                        "butin de guerre et refuse les chems. La Legion.")
                .define("factions.honneur", "Légion");

        /**
         * Stored under factions.commerce. This string is not validated against factions.liste, so
         * a typo is accepted by the spec without complaint.
         */
        public static final ModConfigSpec.ConfigValue<String> FACTION_COMMERCE = B
                .comment("La banniere du COMMERCE : son marchand achete plus cher vivres,",
                        "boissons et medecine — les caravanes. La RNC.")
                .define("factions.commerce", "RNC");

        /**
         * Stored under factions.pillards. Its default spelling matches the entry in factions.liste
         * and the entries in the faction lists below.
         */
        public static final ModConfigSpec.ConfigValue<String> FACTION_PILLARDS = B
                .comment("La banniere des Pillards, pour les primes (une tete de Pillard",
                        "vaut double en honneur) et le recel.")
                .define("factions.pillards", "Pillards");

        /**
         * Stored under factions.bonus_honneur_pourcent, range 0..300. An item that resells for 50
         * would bring 50 × 1.6 = 80 at the honour merchant.
         */
        public static final ModConfigSpec.IntValue BONUS_HONNEUR = B
                .comment("Le supplement, en pourcent, que le marchand de la banniere",
                        "d'honneur paie sur le BUTIN (armes, armures, pieces de robot).",
                        "60 : ce panier ne fait que dix pour cent du butin de chasse",
                        "(aucune bete ne lache d'arme), la ou les vivres en font",
                        "trente-huit ; a 60 contre 20 les deux bannieres gagnent pareil",
                        "a deux pour cent pres (simulation du 7 septembre 2026).")
                .defineInRange("factions.bonus_honneur_pourcent", 60, 0, 300);

        /**
         * Stored under factions.bonus_commerce_pourcent, range 0..200. Food that resells for 50
         * would bring 60 at the trade merchant.
         */
        public static final ModConfigSpec.IntValue BONUS_COMMERCE = B
                .comment("Le supplement, en pourcent, que le marchand de la banniere du",
                        "commerce paie sur les VIVRES (nourriture, boissons, medecine).")
                .defineInRange("factions.bonus_commerce_pourcent", 20, 0, 200);

        /**
         * Boolean under factions.honneur_refuse_chems. It only has an effect together with
         * whichever faction factions.honneur names.
         */
        public static final ModConfigSpec.BooleanValue LEGION_REFUSE_CHEMS = B
                .comment("Le marchand de la banniere d'honneur refuse les sodas",
                        "d'avant-guerre et la technologie de l'Abri (Nuka-Cola, Stealth",
                        "Boy, drogues a effet) : la Legion de Cesar les interdit. Rad-X",
                        "et RadAway sont de la medecine, elle les achete.")
                .define("factions.honneur_refuse_chems", true);

        /**
         * Stored under intendant.don_facteur_honneur_pourcent, range 100..500, so donations never
         * count for less than normal. A gift of 500 at 50 capsules per point gives 10 points,
         * which becomes 15 at 150 percent.
         */
        public static final ModConfigSpec.IntValue DON_FACTEUR_HONNEUR = B
                .comment("Les dons a l'intendant de la banniere d'honneur comptent pour",
                        "ce pourcentage en reputation. 150 : la Legion paie ses fideles",
                        "en honneur, pas en capsules — et les capsules donnees sont",
                        "detruites pour le joueur, un puits.")
                .defineInRange("intendant.don_facteur_honneur_pourcent", 150, 100, 500);

        /**
         * Stored under capitale.taxe_defaut_honneur. Its default of 5 is half of the general
         * capitale.taxe_defaut of 10.
         */
        public static final ModConfigSpec.IntValue TAXE_CAPITALE_HONNEUR = B
                .comment("La dime par defaut de la capitale de la banniere d'honneur, en",
                        "pourcent. 5 : un empire militaire, pas une administration ; ses",
                        "villes gardent plus, sa capitale recoit moins. Le chef peut",
                        "toujours la fixer lui-meme.")
                .defineInRange("capitale.taxe_defaut_honneur", 5, 0, 100);

        /**
         * Stored under primes.montant_min. Its range starts at 1, so the spec never allows a
         * zero-capsule bounty.
         */
        public static final ModConfigSpec.IntValue PRIME_MIN = B
                .comment("Une tete mise a prix : le montant minimal.")
                .defineInRange("primes.montant_min", 100, 1, 1_000_000);

        /**
         * Stored under primes.montant_max. The spec does not require this to stay at or above
         * primes.montant_min. With the defaults, bounties run from 100 to 2 000.
         */
        public static final ModConfigSpec.IntValue PRIME_MAX = B
                .comment("Et le maximal. 2 000 : dix jours de jeu d'un chasseur ; au-dela,",
                        "une prime deviendrait un salaire.")
                .defineInRange("primes.montant_max", 2000, 1, 1_000_000);

        /**
         * Stored under primes.commission_pourcent. A 1 000-capsule bounty at 10 percent costs 1
         * 100 up front, and the extra 100 is destroyed.
         */
        public static final ModConfigSpec.IntValue PRIME_COMMISSION = B
                .comment("Commission en pourcent, payee d'avance avec la prime et DETRUITE",
                        "(un puits) : mettre une tete a prix coute, meme si personne ne",
                        "la ramasse.")
                .defineInRange("primes.commission_pourcent", 10, 0, 100);

        /**
         * Stored under primes.duree_jours, range 1..365, so a bounty always lasts at least one
         * day.
         */
        public static final ModConfigSpec.IntValue PRIME_DUREE_JOURS = B
                .comment("Duree d'une prime, en jours. Echue, la prime revient a la caisse,",
                        "la commission non.")
                .defineInRange("primes.duree_jours", 7, 1, 365);

        /**
         * Stored under primes.repit_heures, range 0..720. At 0 a target can be priced again right
         * after dying.
         */
        public static final ModConfigSpec.IntValue PRIME_REPIT_HEURES = B
                .comment("Heures de repit apres la mort d'une cible avant qu'on puisse la",
                        "remettre a prix : on ne chasse pas le meme homme deux fois par soir.")
                .defineInRange("primes.repit_heures", 48, 0, 720);

        /**
         * Stored under primes.reputation_honneur. At the default, a Pillard target is worth 20,
         * which is 40 percent of the daily reputation cap of 50.
         */
        public static final ModConfigSpec.IntValue PRIME_REPUTATION_HONNEUR = B
                .comment("Reputation versee par la banniere d'honneur a qui abat une tete",
                        "a prix, en plus des capsules ; double si la cible est un Pillard.")
                .defineInRange("primes.reputation_honneur", 10, 0, 1000);

        /**
         * Stored under commerce.achat_armes_pourcent, range 100..2 000, so a purchase price never
         * drops below the base price. A base of 41 becomes 164 at 400 percent.
         */
        public static final ModConfigSpec.IntValue ACHAT_ARMES_POURCENT = B
                .comment("Prix d'achat des ARMES (armes a feu, armes de melee de NukaCraft)",
                        "chez un marchand, en pourcent du prix de NukaCraft. Audit du",
                        "6 septembre 2026 : un pistolet 10 mm valait un stimpak (41),",
                        "un Fat Man deux jours de jeu ; dans le Mojave un fusil vaut",
                        "quatre a dix quetes. 400 : le 10 mm passe a ~165, le Fat Man",
                        "a ~1 600. La revente, elle, ne bouge pas (l'invariant",
                        "revente <= achat tient toujours).")
                .defineInRange("commerce.achat_armes_pourcent", 400, 100, 2000);

        /**
         * Stored under commerce.achat_armures_pourcent. Like the weapon multiplier, it never goes
         * below 100 percent. A base of 20 would become 120 at 600 percent.
         */
        public static final ModConfigSpec.IntValue ACHAT_ARMURES_POURCENT = B
                .comment("Prix d'achat des ARMURES de NukaCraft, meme principe. 600 : une",
                        "armure de combat a 122 valait moins qu'un 10 mm (contre-audit",
                        "2026-09) ; a 600 elle vaut ~290, une armure de cuir ~100.")
                .defineInRange("commerce.achat_armures_pourcent", 600, 100, 2000);

        /**
         * Stored under adherent.bonus_vente_pourcent. A sale worth 50 pays a member 10 extra, and
         * at the ceiling of 200 it would pay 100.
         */
        public static final ModConfigSpec.IntValue ADHERENT_BONUS_VENTE = B
                .comment("Supplement verse a un ADHERENT du forum a chaque vente chez un",
                        "marchand, en pourcent de la valeur vendue. Seul avantage de",
                        "l'adhesion (regle de l'exploitant). Le site ecrit",
                        "`adherents.json` d'apres ses `groupes_adherents`.")
                .defineInRange("adherent.bonus_vente_pourcent", 20, 0, 200);

        /**
         * Stored under territoire.cout_base. It is the 700 that territoire.cout_croissance
         * multiplies. The text on that key shows the formula.
         */
        public static final ModConfigSpec.IntValue COUT_CHUNK = B
                .comment("Capsules pour revendiquer un chunk, au prix de base.",
                        "Le chunk revendique appartient a la FACTION, jamais au",
                        "joueur qui l'a paye.")
                .defineInRange("territoire.cout_base", 700, 0, 100_000);

        /**
         * A DoubleValue in 0.0..100.0. From the formula in the text, an overflow of 1 prices a
         * chunk at 700 × 1.2 = 840, and an overflow of 10 prices it at 700 × 3 = 2 100. At 0.0
         * every chunk costs the base price.
         */
        public static final ModConfigSpec.DoubleValue COUT_CROISSANCE = B
                .comment("De combien le prix monte par chunk AU-DELA du quota.",
                        "",
                        "    depassement = chunks_tenus - membres_actifs x quota",
                        "    cout        = cout_base x (1 + depassement x ce facteur)",
                        "",
                        "Recruter donne donc droit a plus de terre au prix de base,",
                        "et accaparer la carte devient ruineux de soi-meme : 25",
                        "chunks coutent 23 800 capsules a cinq membres, et 49 800 a",
                        "un joueur seul (3 par membre depuis 0.96.0).")
                .defineInRange("territoire.cout_croissance", 0.2, 0.0, 100.0);

        /**
         * Stored under territoire.chunks_par_membre. At 0 every chunk counts as overflow. Five
         * active members at the default of 3 get 15 chunks at the base price.
         */
        public static final ModConfigSpec.IntValue CHUNKS_PAR_MEMBRE = B
                .comment("Chunks au prix de base accordes par membre ACTIF.",
                        "",
                        "Seuls les membres actifs comptent : sans cela, on recrute",
                        "des fantomes pour gonfler le quota.")
                .defineInRange("territoire.chunks_par_membre", 3, 0, 1000);

        /**
         * Stored under territoire.chunks_max, range 0..100 000, where 0 means no cap.
         */
        public static final ModConfigSpec.IntValue CHUNKS_MAX = B
                .comment("Plafond dur de chunks par clan. Zero = aucun plafond.",
                        "Le cout croissant suffit normalement ; ce plafond est une",
                        "securite pour un serveur a petite carte.")
                .defineInRange("territoire.chunks_max", 0, 0, 100_000);

        /**
         * Boolean under territoire.protection. It applies together with the online-member rule in
         * the text, so it only has an effect while the clan has someone connected.
         */
        public static final ModConfigSpec.BooleanValue PROTECTION_ACTIVE = B
                .comment("Proteger les blocs sur le territoire des clans.",
                        "",
                        "Sans cela, revendiquer un chunk ne fait rien : on paie des",
                        "capsules pour une ligne dans un fichier.",
                        "",
                        "Le regime est « si defendu » : la protection ne tient QUE",
                        "tant qu'au moins un membre du clan est connecte. Clan absent,",
                        "territoire ouvert. C'est le seul regime qui rende la guerre",
                        "possible sans rendre la construction vaine.",
                        "",
                        "Sont refuses : casser, poser, ouvrir un contenant, et le",
                        "souffle des explosions. Restent permis : marcher, se battre,",
                        "ouvrir une porte — le territoire est un droit de batir, pas",
                        "une frontiere fermee.",
                        "",
                        "Les operateurs passent partout.")
                .define("territoire.protection", true);

        /**
         * Stored under zones.cote_min. At the default of 4, the smallest lot is 4 × 4 = 16 blocks
         * of surface.
         */
        public static final ModConfigSpec.IntValue ZONE_MIN = B
                .comment("Cote minimal d'une parcelle ou d'une concession, en blocs.",
                        "Empeche les lots d'un bloc poses pour geler du terrain.")
                .defineInRange("zones.cote_min", 4, 1, 1000);

        /**
         * Stored under zones.cote_max. At the default of 64, the largest lot is 64 × 64 = 4 096
         * blocks of surface. The spec does not require this to stay at or above zones.cote_min.
         */
        public static final ModConfigSpec.IntValue ZONE_MAX = B
                .comment("Cote maximal, en blocs. Une parcelle plus grande qu'un",
                        "chunk et demi n'est plus un lot, c'est du territoire.")
                .defineInRange("zones.cote_max", 64, 1, 10_000);

        /**
         * Stored under zones.concession_gratuite. At 32, the free first concession covers 1 024
         * blocks of surface, and 0 removes the free grant.
         */
        public static final ModConfigSpec.IntValue CONCESSION_GRATUITE = B
                .comment("Cote maximal de la PREMIERE concession, offerte.",
                        "",
                        "C'est la reponse au joueur qui ne veut ni faction ni loyer :",
                        "un droit a la terre, borne, et gratuit une fois. 32x32 est",
                        "de quoi batir un camp de farm.")
                .defineInRange("zones.concession_gratuite", 32, 0, 10_000);

        /**
         * Stored under zones.concession_prix_bloc. An extra 20 × 20 concession at 1 capsule per
         * block costs 400.
         */
        public static final ModConfigSpec.IntValue CONCESSION_PRIX_BLOC = B
                .comment("Capsules par bloc de surface au-dela de la concession",
                        "gratuite, et pour toute concession supplementaire.")
                .defineInRange("zones.concession_prix_bloc", 1, 0, 10_000);

        /**
         * Stored under zones.concession_taxe_jour. At 10 a day, a concession destroys 70 capsules
         * a week.
         */
        public static final ModConfigSpec.IntValue CONCESSION_TAXE_JOUR = B
                .comment("Taxe quotidienne d'une concession, en capsules.",
                        "",
                        "Personne ne l'encaisse : la terre libre n'appartient a",
                        "personne, donc les capsules sont DETRUITES. C'est le second",
                        "puits du serveur apres le territoire, et le seul qui tourne",
                        "en continu (conception § 1.3).")
                .defineInRange("zones.concession_taxe_jour", 10, 0, 100_000);

        /**
         * Stored under zones.dette_max. At a tax of 10 a day, 500 is 50 days of arrears, but
         * zones.arriere_max_jours bills at most 7 days (70) at each login.
         */
        public static final ModConfigSpec.IntValue DETTE_MAX = B
                .comment("Arriere, en capsules, au-dela duquel le droit de BATIR est",
                        "suspendu. Zero = jamais.",
                        "",
                        "Rien n'est detruit et rien n'est repris : les constructions",
                        "restent debout, et reprendre une parcelle est une decision",
                        "d'officier (§ 2.2). On ne retire que le droit de poser.")
                .defineInRange("zones.dette_max", 500, 0, 1_000_000);

        /**
         * Stored under zones.arriere_max_jours, range 0..3 650. It caps only how many missed days
         * are billed at a login, not the total debt.
         */
        public static final ModConfigSpec.IntValue ARRIERE_MAX_JOURS = B
                .comment("Jours d'arriere factures au maximum a la connexion.",
                        "",
                        "Sans ce plafond, un joueur parti trois mois reviendrait avec",
                        "une dette impayable, et ne reviendrait pas deux fois.")
                .defineInRange("zones.arriere_max_jours", 7, 0, 3650);

        /**
         * Stored under territoire.jours_inactif, range 0..3 650. Here 0 means never, so no span of
         * inactivity frees the territory.
         */
        public static final ModConfigSpec.IntValue JOURS_INACTIF = B
                .comment("Jours sans qu'aucun membre ne se connecte avant que le",
                        "territoire du clan redevienne libre. Zero = jamais.",
                        "L'echeance est visible sur le site AVANT qu'elle tombe.")
                .defineInRange("territoire.jours_inactif", 30, 0, 3650);

        /**
         * Stored under agriculture.cout_chunk. At the defaults, turning a field into building land
         * costs 700 − 300 = 400.
         */
        public static final ModConfigSpec.IntValue AGRI_COUT_CHUNK = B
                .comment("Prix d'un chunk pris comme TERRE AGRICOLE (/clan champ",
                        "prendre), en capsules. Fixe : un champ ne rencherit pas",
                        "avec le depassement, contrairement au sol constructible.",
                        "Rendre un champ constructible coute la difference avec",
                        "territoire.cout_base.")
                .defineInRange("agriculture.cout_chunk", 300, 0, 100_000);

        /**
         * Stored under agriculture.entretien_par_chunk. Four fields at 5 cost 20 a day, and the
         * text says no active-member coverage reduces this.
         */
        public static final ModConfigSpec.IntValue AGRI_ENTRETIEN_PAR_CHUNK = B
                .comment("Entretien d'un champ, par jour et par chunk, en capsules.",
                        "Toujours du (pas de couverture par les actifs), mais bas :",
                        "un champ se paie par sa recolte. Les champs ne comptent",
                        "pas dans les chunks constructibles factures.")
                .defineInRange("agriculture.entretien_par_chunk", 5, 0, 100_000);

        /**
         * Stored under agriculture.karma_par_recolte. This karma loss sits alongside the
         * reputation loss of agriculture.reputation_par_recolte.
         */
        public static final ModConfigSpec.IntValue AGRI_KARMA_PAR_RECOLTE = B
                .comment("Karma perdu par plant recolte sur la terre agricole d'un",
                        "autre clan. Un vol de recolte n'est pas interdit : il",
                        "coute.")
                .defineInRange("agriculture.karma_par_recolte", 1, 0, 1000);

        /**
         * Stored under agriculture.karma_max_jour. At 1 karma per plant, the default cap of 60 is
         * reached after 60 stolen plants in a day.
         */
        public static final ModConfigSpec.IntValue AGRI_KARMA_MAX_JOUR = B
                .comment("Plafond de karma perdu par jour en recoltes volees, par",
                        "joueur. Zero : sans plafond.")
                .defineInRange("agriculture.karma_max_jour", 60, 0, 100_000);

        /**
         * Stored under agriculture.reputation_par_recolte. It is bounded both by this value per
         * plant and by factions.reputation_plafond_jour.
         */
        public static final ModConfigSpec.IntValue AGRI_REPUTATION_PAR_RECOLTE = B
                .comment("Reputation perdue aupres de la banniere du clan vole, par",
                        "plant, quand cette banniere a un rang. Bornee par le",
                        "plafond quotidien de la reputation.")
                .defineInRange("agriculture.reputation_par_recolte", 1, 0, 1000);

        /**
         * Stored under agriculture.croissance_libre_pourcent. At 35 percent of growth cycles
         * succeeding, a crop needs about 100 / 35 ≈ 2.9 times as many cycles as in a field.
         */
        public static final ModConfigSpec.IntValue AGRI_CROISSANCE_LIBRE = B
                .comment("Part des cycles de croissance qui aboutissent HORS d'une",
                        "terre agricole, en pourcent. Le desert nourrit mal : a 35,",
                        "une culture met trois fois plus longtemps qu'en champ.",
                        "100 : croissance normale partout.")
                .defineInRange("agriculture.croissance_libre_pourcent", 35, 0, 100);

        /**
         * Stored under agriculture.croissance_champ_pourcent. At 100 every cycle on farmland
         * succeeds, and lowering it slows fields as well.
         */
        public static final ModConfigSpec.IntValue AGRI_CROISSANCE_CHAMP = B
                .comment("La meme part sur une terre agricole.")
                .defineInRange("agriculture.croissance_champ_pourcent", 100, 0, 100);

        /**
         * Boolean under agriculture.engrais_hors_champ. Its default is false, so by default bone
         * meal works only on farmland.
         */
        public static final ModConfigSpec.BooleanValue AGRI_ENGRAIS_HORS_CHAMP = B
                .comment("La poudre d'os fait-elle murir une culture HORS d'une terre",
                        "agricole ? Faux : le desert ne prend pas l'engrais, le cycle",
                        "ne se contourne pas d'un clic.")
                .define("agriculture.engrais_hors_champ", false);

        /**
         * Entries are fragments of ids, not full ids. Blank strings fail the check. A short
         * fragment such as "bean" covers any id that contains it, so adding a broad fragment can
         * classify more blocks as crops than intended.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> AGRI_CULTURES = B
                .comment("Morceaux d'identifiant qui designent une culture chez un",
                        "mod tiers (NukaCraft), dont les blocs ne descendent pas",
                        "forcement de CropBlock. Les cultures vanilla sont reconnues",
                        "par leur classe.")
                .defineListAllowEmpty("agriculture.cultures",
                        List.of("tato", "melon", "_plant", "berrybush",
                                "starberry", "agave", "fruit", "wheat", "beetroot",
                                "ginseng", "punga", "bean", "nukaroot", "neutron"),
                        () -> "",
                        o -> o instanceof String s && !s.isBlank());

        /**
         * Entries are either block ids or tags that start with '#'. The check only rejects blank
         * strings, so a misspelled id is accepted.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> AGRI_BLOCS_PERMIS = B
                .comment("Ce qu'on peut poser sur une terre agricole, en plus du sol,",
                        "des cultures, des clotures, des torches et lanternes, du",
                        "composteur et des ballots : des identifiants de bloc ou des",
                        "etiquettes (#minecraft:planks).")
                .defineListAllowEmpty("agriculture.blocs_permis",
                        List.of("minecraft:water", "minecraft:water_cauldron",
                                "minecraft:barrel"),
                        () -> "",
                        o -> o instanceof String s && !s.isBlank());

        // -- Primes uniques pour l'exploration et la reputation --------------
        public static final ModConfigSpec.IntValue PRIME_DECOUVERTE = B
                .comment("Capsules versees a la PREMIERE decouverte d'une structure,",
                        "une seule fois par joueur et par structure.",
                        "",
                        "42 structures sont declarees par NukaCraft : c'est donc une",
                        "source qui s'epuise, et qui recompense l'exploration reelle",
                        "plutot que la repetition.")
                .defineInRange("capsules.prime_decouverte", 35, 0, 10_000);

        /**
         * Stored under capsules.prime_palier. The text caps the count at eighteen tier rewards, so
         * at 75 each a player can collect at most 1 350 capsules from them.
         */
        public static final ModConfigSpec.IntValue PRIME_PALIER = B
                .comment("Capsules versees quand un palier de reputation est atteint",
                        "pour la premiere fois. Trois paliers positifs par banniere,",
                        "trois bannieres a rang, et chaque palier franchi vers le haut",
                        "paie (la remontee depuis le bas aussi) : dix-huit au plus.")
                .defineInRange("capsules.prime_palier", 75, 0, 10_000);

        /**
         * Boolean under capsules.annonce. The text keeps one-time rewards announced whatever this
         * value is.
         */
        public static final ModConfigSpec.BooleanValue ANNONCE_CAPSULES = B
                .comment("Annoncer chaque prime dans le tchat du joueur.",
                        "Les recompenses uniques sont toujours annoncees : elles sont",
                        "rares et meritent d'etre vues.")
                .define("capsules.annonce", true);

        /**
         * Stored under capsules.perte_mort_pourcent. With a 400 cap, 5 percent reaches the cap at
         * a balance of 8 000. Above that, every death costs exactly 400.
         */
        public static final ModConfigSpec.IntValue PERTE_MORT_POURCENT = B
                .comment("Part du solde perdue a la mort, en pourcent. Zero = rien.",
                        "",
                        "Tue par un joueur : la somme lui est VERSEE — c'est le butin",
                        "de guerre, a somme nulle. Tue autrement (chute, creature,",
                        "radiation) : la somme est DETRUITE — c'est un puits.",
                        "",
                        "5 % plafonnes a perte_mort_max : un joueur a 4 000 capsules en",
                        "perd 200, un joueur a 400 en perd 20. Assez pour qu'on evite",
                        "de mourir, pas assez pour qu'on arrete de jouer.")
                .defineInRange("capsules.perte_mort_pourcent", 5, 0, 100);

        /**
         * Stored under capsules.perte_mort_max, where 0 means no cap. At 20 000 capsules, 5
         * percent is 1 000, which this key brings down to 400.
         */
        public static final ModConfigSpec.IntValue PERTE_MORT_MAX = B
                .comment("Perte maximale a la mort, en capsules. Zero = pas de plafond.",
                        "Le plafond protege les riches d'une chasse permanente : sans",
                        "lui, un joueur a 20 000 capsules vaudrait 1 000 par mort.")
                .defineInRange("capsules.perte_mort_max", 400, 0, 1_000_000);

        /**
         * Boolean under commerce.invariant_prix. Its default is false, unlike the other economic
         * guards in this section.
         */
        public static final ModConfigSpec.BooleanValue INVARIANT_PRIX = B
                .comment("Empeche qu'un objet se revende plus cher qu'il ne s'achete.",
                        "",
                        "NukaCraft calcule le prix d'achat avec une remise (charisme,",
                        "Cap Collector) et le prix de revente avec un bonus (charisme,",
                        "Cap Collector, Negotiator). Les deux courbes se croisent : a",
                        "charisme 9 sans aucun perk, la revente egale deja l'achat, et",
                        "avec les perks au maximum on achete a 50 ce qu'on revend 110.",
                        "",
                        "Rien ne borne le charisme non plus : SkillBookItem ne verifie",
                        "que d'ajouter une valeur positive, et setStatValue n'a qu'un",
                        "plancher. Plafonner les perks ne suffirait donc pas.",
                        "",
                        "Ce reglage pose un invariant : revente <= achat - marge.",
                        "Un invariant tient quoi qu'on empile devant, la ou un plafond",
                        "serait a refaire a chaque version du mod.")
                .define("commerce.invariant_prix", false);

        /**
         * Boolean under commerce.marquer_achats. It is paired with
         * commerce.revente_objets_achetes, which sets the resale price of marked items.
         */
        public static final ModConfigSpec.BooleanValue MARQUER_ACHATS = B
                .comment("Marquer tout objet achete a un marchand, pour qu'il ne se",
                        "revende qu'au prix de revente_objets_achetes.",
                        "",
                        "C'est ce qui ferme l'arbitrage (acheter puis revendre plus",
                        "cher) SANS toucher au prix du butin trouve dans le monde,",
                        "qui se revend au prix plein, perks compris.",
                        "",
                        "L'ancienne parade, invariant_prix, plafonnait la revente a",
                        "« achat moins un » : comme Cap Collector baisse l'achat, un",
                        "joueur specialise revendait MOINS cher qu'un novice. Ce",
                        "marquage la remplace ; l'invariant reste disponible mais",
                        "n'est plus necessaire.")
                .define("commerce.marquer_achats", true);

        /**
         * Stored under commerce.revente_objets_achetes. At 1, buying an item for 10 and selling it
         * back returns 1, a loss of 9.
         */
        public static final ModConfigSpec.IntValue REVENTE_ACHETE = B
                .comment("Prix de revente d'un objet marque comme achete. 1 : il",
                        "reste vendable, mais l'aller-retour ne rapporte rien.")
                .defineInRange("commerce.revente_objets_achetes", 1, 0, 1_000_000);

        /**
         * Stored under commerce.marge. With a margin of 1, an item bought for 10 can resell for at
         * most 9. For an item priced at 1, the text's fallback rule keeps resale at 1.
         */
        public static final ModConfigSpec.IntValue MARGE_MARCHAND = B
                .comment("Ecart minimal, en capsules, entre l'achat et la revente.",
                        "",
                        "A 1, un aller-retour coute au moins une capsule au joueur.",
                        "A 0, l'aller-retour serait blanc : le joueur ne gagnerait rien",
                        "mais pourrait faire tourner la boucle sans fin pour vider la",
                        "bourse des marchands. D'ou la valeur 1 par defaut.",
                        "",
                        "Le plafond ne descend jamais sous 1 : un objet reste",
                        "toujours vendable. Quand le prix ne peut pas porter la",
                        "marge (un objet a 1 capsule), on retombe sur « revente <=",
                        "achat », qui reste neutre. Sans risque : l'arbitrage ne",
                        "commence qu'a partir d'une valeur de 4.")
                .defineInRange("commerce.marge", 1, 0, 1000);

        /**
         * Read by both helpers at the end of Config. The check rejects blank entries. The defaults
         * include accented names, and equalsIgnoreCase matches them against their upper-case
         * forms.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTIONS = B
                .comment("Factions reconnues. La casse est ignoree.")
                .defineListAllowEmpty("factions.liste",
                        List.of("RNC", "Légion", "Pillards", "Indépendant"),
                        () -> "", o -> o instanceof String s && !s.isBlank());

        /**
         * Stored under factions.seuil_accepte. At the daily cap of 50, reaching 120 takes at least
         * three days (50 + 50 + 20).
         */
        public static final ModConfigSpec.IntValue SEUIL_ACCEPTE = B
                .comment("Reputation a partir de laquelle une faction vous ACCEPTE.",
                        "Deux ou trois soirees de terrain : de quoi etre admis dans un",
                        "clan, et rien de plus.")
                .defineInRange("factions.seuil_accepte", 120, 1, 1_000_000);

        /**
         * Stored under factions.seuil_aime. At 50 a day, 400 takes at least eight days. The range
         * allows any positive value, so ordering it against the other thresholds is up to whoever
         * edits the file.
         */
        public static final ModConfigSpec.IntValue SEUIL_AIME = B
                .comment("Reputation a partir de laquelle une faction vous AIME.",
                        "Une bonne semaine de jeu. Le rang de ceux qui ont fait leurs",
                        "preuves, pas des nouveaux venus.")
                .defineInRange("factions.seuil_aime", 400, 1, 1_000_000);

        /**
         * Stored under factions.seuil_idolatre. At 50 a day, 1 000 takes at least twenty days, and
         * factions.reputation_max (1 500) has to stay above it.
         */
        public static final ModConfigSpec.IntValue SEUIL_IDOLATRE = B
                .comment("Reputation a partir de laquelle une faction vous IDOLATRE.",
                        "Le sommet : environ trois semaines a un rythme normal. Cinq fois",
                        "le premier seuil — il doit rester rare, et se voir.")
                .defineInRange("factions.seuil_idolatre", 1000, 1, 1_000_000);


        /**
         * Stored under factions.seuil_mefiance. Its range is −1 000 000..−1, so the spec never
         * lets a negative threshold sit at 0 or above.
         */
        public static final ModConfigSpec.IntValue SEUIL_MEFIANCE = B
                .comment("Reputation a partir de laquelle une faction se MEFIE.",
                        "Symetrique des seuils positifs. La descente n'est pas",
                        "plafonnee, elle : se faire detester doit rester immediat.")
                .defineInRange("factions.seuil_mefiance", -120, -1_000_000, -1);

        /**
         * Stored under factions.seuil_vilipende. The default of −400 mirrors seuil_aime's +400.
         */
        public static final ModConfigSpec.IntValue SEUIL_VILIPENDE = B
                .comment("Reputation a partir de laquelle une faction vous VILIPENDE.")
                .defineInRange("factions.seuil_vilipende", -400, -1_000_000, -1);

        /**
         * Stored under factions.seuil_ennemi. factions.reputation_min (−1 500) has to stay below
         * it.
         */
        public static final ModConfigSpec.IntValue SEUIL_ENNEMI = B
                .comment("Reputation a partir de laquelle une faction vous tient pour",
                        "ENNEMI JURE.")
                .defineInRange("factions.seuil_ennemi", -1000, -1_000_000, -1);

        /**
         * Stored under factions.reputation_plafond_jour. The cap is kept per faction, so a player
         * can gain 50 with each of several factions on the same day.
         */
        public static final ModConfigSpec.IntValue REPUTATION_PLAFOND_JOUR = B
                .comment("Reputation maximale gagnee par jour et par FACTION.",
                        "Zero = pas de plafond.",
                        "",
                        "La reputation",
                        "est une source renouvelable, donc la seule a plafonner. Sans",
                        "lui, une nuit de farm emporte un palier et les seuils eleves",
                        "ne serviraient a rien.",
                        "",
                        "Par faction et non en total : gagner chez la RNC ne doit pas",
                        "consommer le quota de la Legion.",
                        "",
                        "A 50, le sommet demande au minimum 20 jours ; en pratique une",
                        "vingtaine, a deux heures de chasse par jour (audit 2026-09).",
                        "",
                        "LA BAISSE N'EST PAS PLAFONNEE.")
                .defineInRange("factions.reputation_plafond_jour", 50, 0, 1_000_000);

        /**
         * Stored under clans.perte_desertion. A player at 400 who leaves drops to 200, from Aimé
         * back to Accepté under the default thresholds.
         */
        public static final ModConfigSpec.IntValue PERTE_DESERTION = B
                .comment("Reputation perdue aupres de sa faction en QUITTANT son",
                        "clan de son propre chef. Zero = aucune perte.",
                        "",
                        "Plus lourde que l'exclusion : partir est un choix, etre",
                        "exclu est deja une sanction.")
                .defineInRange("clans.perte_desertion", 200, 0, 1_000_000);

        /**
         * Stored under clans.perte_exclusion. At 120, a player at the Accepté threshold of 120
         * falls back to 0.
         */
        public static final ModConfigSpec.IntValue PERTE_EXCLUSION = B
                .comment("Reputation perdue aupres de sa faction quand on en est",
                        "EXCLU ou BANNI. Zero = aucune perte.",
                        "",
                        "Appliquee a la connexion suivante si le joueur est absent —",
                        "sinon il suffirait de se deconnecter pour y echapper.")
                .defineInRange("clans.perte_exclusion", 120, 0, 1_000_000);

        /**
         * Stored under clans.appartenance_max. At 12 a day, a member pays at most 84 a week.
         */
        public static final ModConfigSpec.IntValue APPARTENANCE_MAX = B
                .comment("Cotisation maximale, par jour et par membre. Zero =",
                        "aucun plafond.",
                        "",
                        "C'est le prix d'ETRE de la faction, preleve a chaque",
                        "connexion. Obligatoire, contrairement a l'impot",
                        "exceptionnel : l'un est une demande qu'on refuse, l'autre",
                        "une cotisation qu'on accepte en entrant.",
                        "",
                        "Fixee par le chef OU un tresorier : /clan appartenance <n>",
                        "",
                        "12 ET NON 50 : a 50, la cotisation prenait 43 % du revenu",
                        "quotidien d'un joueur. Une cotisation qui coute la moitie de",
                        "ce qu'on gagne n'est plus une cotisation, c'est une raison",
                        "de partir.")
                .defineInRange("clans.appartenance_max", 12, 0, 1_000_000);

        /**
         * Stored under clans.rachat_pourcent, range 0..200. A lot paid 1 000 returns 1 000 at the
         * default, 500 at 50 and 1 500 at 150.
         */
        public static final ModConfigSpec.IntValue RACHAT_POURCENT = B
                .comment("Part du PRIX PAYE rendue au proprietaire quand le clan",
                        "rachete de force une parcelle vendue, en pourcent.",
                        "",
                        "100 : le clan reprend sa terre, mais il la paie ce qu'elle a",
                        "coute. En dessous, c'est une expropriation — et un serveur ou",
                        "l'on ne peut rien posseder n'a pas d'economie.",
                        "",
                        "Du prix PAYE et jamais du tarif du jour : sinon il suffirait",
                        "de baisser le tarif du quartier avant de racheter.")
                .defineInRange("clans.rachat_pourcent", 100, 0, 200);

        /**
         * Stored under clans.impot_max, the ceiling per member. A clan of eight asking the default
         * maximum would collect at most 2 000 if everyone agreed.
         */
        public static final ModConfigSpec.IntValue IMPOT_MAX = B
                .comment("Montant maximal d'un impot exceptionnel, par membre.",
                        "Zero = aucun plafond.",
                        "",
                        "L'impot n'est PAS obligatoire : le chef demande, chacun",
                        "accepte ou refuse, et tout le clan voit qui a fait quoi.",
                        "C'est cette visibilite qui fait la pression, pas le code.",
                        "",
                        "Le plafond evite simplement qu'un chef ne demande une somme",
                        "absurde pour humilier ceux qui ne peuvent pas suivre.",
                        "",
                        "250 : deux jours de revenu. Assez pour financer un projet de",
                        "clan, assez peu pour qu'on puisse dire oui sans y reflechir",
                        "une semaine.")
                .defineInRange("clans.impot_max", 250, 0, 1_000_000);

        /**
         * Stored under clans.indemnite_max, the ceiling per rank and per day. Three officers paid
         * the maximum cost the treasury 90 a day.
         */
        public static final ModConfigSpec.IntValue INDEMNITE_MAX = B
                .comment("Solde maximale qu'un chef peut fixer, par jour et par",
                        "rang. Zero = aucun plafond.",
                        "",
                        "Elle sort du TRESOR du clan, elle ne cree aucune capsule :",
                        "un chef genereux vide sa caisse et ne revendique plus de",
                        "territoire. Le plafond n'est donc pas la pour proteger",
                        "l'economie, mais pour eviter qu'un chef sortant ne vide le",
                        "tresor en une nuit avant de partir.",
                        "",
                        "30 ET NON 100. L'audit de 2026-09 mesure 130 a 230 capsules par jour de",
                        "revenu net a un joueur. A 100, la solde d'UN officier coutait",
                        "au clan 86 % de ce qu'un joueur gagne — aucune caisse ne",
                        "pouvait suivre, et la solde n'etait qu'une machine a dettes.",
                        "A 30, elle est un complement, ce qu'elle doit etre.")
                .defineInRange("clans.indemnite_max", 30, 0, 1_000_000);

        /**
         * Only blank entries fail the check. An empty list turns elections off, as the text says,
         * and names are written the same way as in factions.liste.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTIONS_ELUES = B
                .comment("Factions dont le chef est ELU par ses membres, et non",
                        "nomme par le staff. Liste vide = aucune election.",
                        "",
                        "Le scrutin s'ouvre et se clot tout seul. Au DEMARRAGE d'un",
                        "serveur, personne n'est chef nulle part : un operateur pose",
                        "le premier avec /clan chef <faction> <joueur>. Son mandat",
                        "court jusqu'a la premiere cloture.",
                        "",
                        "Un operateur peut aussi forcer le cycle :",
                        "  /clan election ouvrir     ouvre un scrutin tout de suite",
                        "  /clan election clore      depouille et installe le vainqueur")
                .defineListAllowEmpty("clans.factions_elues",
                        List.of("RNC", "Indépendant"),
                        () -> "", o -> o instanceof String s && !s.isBlank());

        /**
         * The check only requires that an '=' appears somewhere. "RNC=conseil" passes, but so do
         * "=conseil" and "RNC=", unlike the lists that require '=' after the first character.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> GOUVERNANCE = B
                .comment("Comment chaque faction decide de son BUDGET, sous la forme",
                        "« Faction=mode ». Deux modes :",
                        "",
                        "  chef     le chef tranche seul. La mesure prend effet a la",
                        "           seconde ou il la valide.",
                        "  conseil  les officiers votent. Le chef propose, le conseil",
                        "           approuve ou refuse a la majorite absolue des",
                        "           electeurs (chef + officiers).",
                        "",
                        "SEUL L'ARGENT PASSE PAR LE VOTE : soldes, cotisation, taxes",
                        "de quartier, impot exceptionnel, quota des marchands.",
                        "Recruter, exclure, bannir, annoncer restent la main du chef",
                        "partout — un conseil qui vote les admissions bloquerait le",
                        "clan a la premiere absence.",
                        "",
                        "Une faction absente de cette liste est en mode « chef ».",
                        "",
                        "C'est le seul endroit du serveur ou la difference entre les",
                        "factions se joue en REGLES et pas en decor.")
                .defineListAllowEmpty("clans.gouvernance",
                        List.of("RNC=conseil", "Légion=chef", "Pillards=chef", "Indépendant=conseil"),
                        () -> "", o -> o instanceof String s && s.contains("="));


        /**
         * Only blank entries fail the check. Because a faction that appears here is also a default
         * of clans.factions_elues, these lists combine for those factions.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTIONS_CONFEDEREES = B
                .comment("Factions qui ne sont PAS un clan mais une confederation",
                        "de bandes rivales sous une meme banniere.",
                        "",
                        "Chez les autres, l'Etat et le clan se confondent : un",
                        "seul clan « RNC », un seul « Légion ». Chez celles-ci, il",
                        "n'y a pas de clan du meme nom — il n'y a que des bandes,",
                        "et l'une d'elles tient la MAITRISE.",
                        "",
                        "Les Pillards n'ont pas de gouvernement : ils ont des chefs",
                        "de guerre. C'est ce que ce reglage traduit en regles.",
                        "",
                        "Retirer une faction d'ici ne fusionne pas ses bandes : il",
                        "faudrait les dissoudre a la main.")
                .defineListAllowEmpty("clans.factions_confederees",
                        List.of("Pillards", "Indépendant"),
                        () -> "", o -> o instanceof String s && !s.isBlank());

        // -- Karma -----------------------------------------------
        public static final ModConfigSpec.IntValue KARMA_MIN = B
                .comment("Borne basse du karma.")
                .defineInRange("karma.min", -1000, -1_000_000, 0);

        /**
         * Stored under karma.max, range 0..1 000 000. The default bounds of ±1 000 are symmetric.
         */
        public static final ModConfigSpec.IntValue KARMA_MAX = B
                .comment("Borne haute du karma.")
                .defineInRange("karma.max", 1000, 0, 1_000_000);

        /**
         * Stored under karma.seuil_messie. Its range is much wider than karma.max, so a value
         * above the karma ceiling is accepted here.
         */
        public static final ModConfigSpec.IntValue KARMA_SEUIL_MESSIE = B
                .comment("A partir de la : « Messie ».")
                .defineInRange("karma.seuil_messie", 600, -1_000_000, 1_000_000);

        /**
         * Stored under karma.seuil_bon. With the defaults, a karma of 300 is at or above 250 and
         * below 600, so it sits in this tier.
         */
        public static final ModConfigSpec.IntValue KARMA_SEUIL_BON = B
                .comment("A partir de la : « Ange ».")
                .defineInRange("karma.seuil_bon", 250, -1_000_000, 1_000_000);

        /**
         * Stored under karma.seuil_honnete. The default band between 80 and 250 separates it from
         * the next tier up.
         */
        public static final ModConfigSpec.IntValue KARMA_SEUIL_HONNETE = B
                .comment("A partir de la : « Ami du peuple ».")
                .defineInRange("karma.seuil_honnete", 80, -1_000_000, 1_000_000);

        /**
         * Stored under karma.seuil_douteux. This tier is reached at or below the value, unlike the
         * positive thresholds, which are reached from the value upward.
         */
        public static final ModConfigSpec.IntValue KARMA_SEUIL_DOUTEUX = B
                .comment("A ce niveau ou en dessous : « Maraudeur ».")
                .defineInRange("karma.seuil_douteux", -80, -1_000_000, 1_000_000);

        /**
         * Stored under karma.seuil_mauvais. With the defaults, a karma of −300 is at or below −250
         * but above −600, so it sits in this tier.
         */
        public static final ModConfigSpec.IntValue KARMA_SEUIL_MAUVAIS = B
                .comment("A ce niveau ou en dessous : « Fléau » — et HORS LA LOI.",
                        "",
                        "C'est le seuil qui compte vraiment : en dessous, on peut",
                        "vous tuer sans rien payer, ni karma ni reputation. Le",
                        "monter rend le serveur plus impitoyable, le baisser rend",
                        "le banditisme confortable.")
                .defineInRange("karma.seuil_mauvais", -250, -1_000_000, 1_000_000);

        /**
         * Stored under karma.seuil_infame. The default order from top to bottom is 600 > 250 > 80
         * > −80 > −250 > −600, and the spec does not check that order.
         */
        public static final ModConfigSpec.IntValue KARMA_SEUIL_INFAME = B
                .comment("A ce niveau ou en dessous : « Diable ».")
                .defineInRange("karma.seuil_infame", -600, -1_000_000, 1_000_000);

        /**
         * Boolean under karma.annonce. The text leaves tier changes announced in chat whatever
         * this value is.
         */
        public static final ModConfigSpec.BooleanValue KARMA_ANNONCE = B
                .comment("Afficher chaque mouvement de karma dans la barre",
                        "d'action. Les changements de PALIER sont dits dans le",
                        "tchat de toute facon : eux changent ce que les autres",
                        "peuvent vous faire.")
                .define("karma.annonce", true);


        // -- Karma lie au meurtre --------------------------------------------
        public static final ModConfigSpec.IntValue KARMA_PERTE_MEURTRE = B
                .comment("Karma perdu en tuant un joueur, AVANT le facteur lie a sa",
                        "victime.",
                        "",
                        "Le cout depend de ce que valait celui qu'on abat :",
                        "  Messie 300 %   Ange 200 %   Ami du peuple 150 %",
                        "  Vagabond 100 %   Maraudeur 50 %",
                        "  Fleau et Diable : RIEN — ni karma, ni reputation.",
                        "",
                        "C'est le seul moment ou le serveur dit que quelqu'un l'a",
                        "bien cherche. Ces sept valeurs sont liees entre elles et",
                        "restent dans le code : les separer en sept reglages",
                        "inviterait a fabriquer des courbes incoherentes.")
                .defineInRange("karma.perte_meurtre", 30, 0, 100_000);

        // -- Gains automatiques de karma -------------------------------------
        public static final ModConfigSpec.ConfigValue<List<? extends String>> KARMA_GAINS = B
                .comment("Karma gagne en abattant une creature : « entite=karma ».",
                        "Meme forme que factions.gains.",
                        "",
                        "C'est la seule source POSITIVE automatique, et elle est",
                        "lente a dessein : on ne rachete pas un recel en tuant",
                        "trois radcafards. Debarrasser les terres desolees de ce",
                        "qui les ronge vaut du karma ; abattre une brahmine n'en",
                        "vaut aucun.")
                .defineListAllowEmpty("karma.gains", List.of(
                        "nukacraft:deathclaw=3",
                        "nukacraft:raider=0",
                        "nukacraft:cazador=2",
                        "nukacraft:radscorpion=1",
                        "nukacraft:mirelurk=1",
                        "nukacraft:ghoul=1"
                ), () -> "", o -> o instanceof String s && s.contains("="));

        /**
         * Stored under karma.plafond_jour. With the karma.gains defaults, ten kills at 3 karma
         * each reach the cap of 30.
         */
        public static final ModConfigSpec.IntValue KARMA_PLAFOND_JOUR = B
                .comment("Karma qu'on peut GAGNER par jour a la chasse. Zero =",
                        "aucun plafond.",
                        "",
                        "Sans lui, une nuit de farm effacerait n'importe quel",
                        "passe. Le karma doit se reconstruire plus lentement qu'il",
                        "ne se perd — c'est ce qui lui donne du poids.")
                .defineInRange("karma.plafond_jour", 30, 0, 100_000);

        // -- Vol, meurtre et karma bande a bande -----------------------------
        public static final ModConfigSpec.ConfigValue<List<? extends String>> VOL_IMPUNI_ENTRE = B
                .comment("Factions ou l'on peut se voler entre soi sans perdre",
                        "de karma.",
                        "",
                        "Se piller entre bandes est le quotidien d'un raider, pas",
                        "une faute morale : le karma n'a pas a s'en meler. La regle",
                        "ne vaut qu'entre gens de la MEME banniere — voler la RNC",
                        "reste voler, meme quand on est pillard.",
                        "",
                        "C'est ce qui rend la guerre entre bandes vivable : sans",
                        "cela, une confederation qui se dispute la maitrise",
                        "sombrerait au karma en jouant simplement son role.")
                .defineListAllowEmpty("karma.vol_impuni_entre", List.of("Pillards"),
                        () -> "", o -> o instanceof String s && !s.isBlank());

        /**
         * Only blank entries fail the check. Entries use the spellings of factions.liste, accented
         * names included.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTIONS_A_PILLER = B
                .comment("Factions qu'on se VANTE d'avoir detroussees : leur voler",
                        "quelque chose fait monter la reputation chez les",
                        "receleurs.",
                        "",
                        "Miroir exact de la regle qui existe deja dans",
                        "factions.gains : abattre un raider fait monter chez la RNC.",
                        "Ici, detrousser un soldat fait monter chez les pillards.",
                        "",
                        "« Indépendant » y figure (decision de l'exploitant,",
                        "0.85.0) : voler une concession sans verrou d'un",
                        "independant fait monter chez les Pillards. Mais une",
                        "banniere SANS RANG ne tient pas rigueur — sa reputation",
                        "ne pouvant pas remonter, elle ne descend pas non plus.",
                        "C'est la ville volee qui recherche le voleur.")
                .defineListAllowEmpty("karma.factions_a_piller",
                        List.of("RNC", "Légion", "Indépendant"),
                        () -> "", o -> o instanceof String s && !s.isBlank());

        /**
         * Stored under karma.gain_vol. At 2 per item, 25 stolen items reach the daily reputation
         * cap of 50.
         */
        public static final ModConfigSpec.IntValue KARMA_GAIN_VOL = B
                .comment("Reputation gagnee chez les receleurs PAR OBJET vole a une",
                        "faction listee dans karma.factions_a_piller.",
                        "",
                        "Le plafond quotidien de reputation s'applique comme",
                        "partout : une razzia ne fait pas de vous un heros pillard",
                        "en une nuit.",
                        "",
                        "2 : une razzia de quarante objets vaut 80 points — plus",
                        "que le plafond du jour (50), qui la rogne. C'est la parite",
                        "avec la chasse : la victime perd autant que les receleurs",
                        "donnent (voir Vol.regler). Voler est une VOIE vers les",
                        "pillards, pas un raccourci.")
                .defineInRange("karma.gain_vol", 2, 0, 100_000);

        /**
         * Only blank entries fail the check. The default names one faction, the same one as the
         * travaux and vol_impuni lists.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTIONS_RECELEUSES = B
                .comment("Factions dont les marchands rachetent le butin VOLE.",
                        "",
                        "Partout ailleurs, un objet marque comme vole ne vaut rien :",
                        "personne d'honnete n'en veut. Les marchands itinerants non",
                        "plus — ils traversent, ils ne blanchissent pas.",
                        "",
                        "C'est ce qui donne enfin aux Pillards quelque chose que les",
                        "autres n'ont pas : un DEBOUCHE. Sans cela ils ne sont que",
                        "la RNC en mechant.")
                .defineListAllowEmpty("karma.factions_receleuses", List.of("Pillards"),
                        () -> "", o -> o instanceof String s && !s.isBlank());

        // -- Travaux, capsules et reputation ------------------------------
        public static final ModConfigSpec.IntValue TRAVAUX_REPUTATION = B
                .comment("Capsules gagnees sur un chantier pour UN point de",
                        "reputation aupres de la banniere qui paie.",
                        "",
                        "Les rivales en perdent la moitie. Le plafond quotidien de",
                        "reputation s'applique : une grosse livraison ne fait pas de",
                        "vous un heros en une fois.",
                        "",
                        "50 : une livraison de 500 capsules vaut 10 points, soit un",
                        "cinquieme d'une journee au plafond. Batir est une voie lente",
                        "vers une faction, pas un raccourci.",
                        "",
                        "Zero coupe le lien entre travail et reputation.")
                .defineInRange("travaux.reputation_par_capsules", 50, 0, 1_000_000);

        /**
         * Only blank entries fail the check. The default names the same single faction as
         * karma.factions_receleuses.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> TRAVAUX_INFAMANTS = B
                .comment("Factions pour lesquelles travailler fait baisser la",
                        "reputation chez TOUTES les autres, et pas seulement chez",
                        "les rivales declarees.",
                        "",
                        "On ne batit pas un repaire de raiders en gardant les mains",
                        "propres. C'est aussi ce qui empeche un neutre de faire",
                        "monter tout le monde en travaillant pour tout le monde.")
                .defineListAllowEmpty("travaux.factions_infamantes", List.of("Pillards"),
                        () -> "", o -> o instanceof String s && !s.isBlank());

        /**
         * Stored under pnj.type as a free string. The spec does not check that it names an
         * existing entity type.
         */
        public static final ModConfigSpec.ConfigValue<String> PNJ_TYPE = B
                .comment("L'entite qui incarne un PNJ d'institution (pretre, banquier,",
                        "intendant, secretaire). Un villageois sans metier par",
                        "defaut : NukaCraft n'a pas d'humain sans commerce, et ses",
                        "marchands ouvrent leur troc au clic droit.")
                .define("pnj.type", "minecraft:villager");

        /**
         * Stored under intendant.prix. This one-time price equals the priest's and the city
         * banker's.
         */
        public static final ModConfigSpec.IntValue INTENDANT_PRIX = B
                .comment("Capsules pour recruter un intendant (capitale) ou un",
                        "secretaire de mairie (toute ville). Une fois, sur la caisse.")
                .defineInRange("intendant.prix", 3000, 0, 1_000_000);

        /**
         * Stored under intendant.frais_par_jour. At 8 a day, the default debt ceiling of 400 is
         * reached after 50 unpaid days.
         */
        public static final ModConfigSpec.IntValue INTENDANT_FRAIS = B
                .comment("Ses frais, par jour, sur la caisse. Impaye, la dette",
                        "s'accumule ; au-dela du plafond le guichet ferme.")
                .defineInRange("intendant.frais_par_jour", 8, 0, 100_000);

        /**
         * Stored under intendant.dette_max. The guichet closes past this amount, and the text
         * reopens it once the debt is paid.
         */
        public static final ModConfigSpec.IntValue INTENDANT_DETTE_MAX = B
                .comment("Arriere au-dela duquel le guichet ferme jusqu'au reglement.")
                .defineInRange("intendant.dette_max", 400, 0, 1_000_000);

        /**
         * Stored under intendant.quetes_par_jour, range 0..20. The count applies per institution,
         * and 0 stops quests being drawn.
         */
        public static final ModConfigSpec.IntValue INTENDANT_QUETES_PAR_JOUR = B
                .comment("Quetes tirees par joueur et par jour, par institution.")
                .defineInRange("intendant.quetes_par_jour", 3, 0, 20);

        /**
         * Stored under intendant.reputation_max_quetes_jour. The quest tables give 5 to 7 points
         * each, so three quests at 5 reach 15.
         */
        public static final ModConfigSpec.IntValue INTENDANT_REPUTATION_MAX_QUETES_JOUR = B
                .comment("Reputation gagnable par jour par les quetes, par joueur,",
                        "toutes institutions d'une meme banniere confondues. Dans le",
                        "plafond quotidien global de la reputation. Zero : sans borne.")
                .defineInRange("intendant.reputation_max_quetes_jour", 15, 0, 10_000);

        /**
         * Stored under intendant.don_capsules_par_point. Its range starts at 1, so a point always
         * costs at least one capsule.
         */
        public static final ModConfigSpec.IntValue INTENDANT_DON_CAPSULES_PAR_POINT = B
                .comment("Capsules qu'il faut donner pour un point de reputation.")
                .defineInRange("intendant.don_capsules_par_point", 50, 1, 1_000_000);

        /**
         * Stored under intendant.don_max_points_jour. At 50 capsules per point, 10 points use 500
         * capsules, and anything given beyond that earns no more reputation that day.
         */
        public static final ModConfigSpec.IntValue INTENDANT_DON_MAX_POINTS_JOUR = B
                .comment("Points de reputation qu'un don peut rapporter par jour et",
                        "par joueur. Zero : sans borne. Un riche n'achete pas son",
                        "palier en une soiree.")
                .defineInRange("intendant.don_max_points_jour", 10, 0, 10_000);

        /**
         * Stored under intendant.mairie_prime. It applies to the town table, whose entries give 0
         * reputation, so capsules are that table's only reward.
         */
        public static final ModConfigSpec.IntValue INTENDANT_MAIRIE_PRIME = B
                .comment("Ce qu'une mairie SANS banniere paie, en capsules de sa",
                        "caisse, pour une quete accomplie. Seulement si la caisse",
                        "les a.")
                .defineInRange("intendant.mairie_prime", 15, 0, 100_000);

        /**
         * Each entry reads item id, quantity range, reputation. The item id has its own colon, so
         * "nukacraft:scrap:12-24:6" means scrap, 12 to 24 units, 6 points. The check only rejects
         * blank strings, so a malformed entry still passes.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> INTENDANT_TABLE_RNC = B
                .comment("La table de quetes de la RNC : « objet:min-max:reputation »,",
                        "des OBJETS COMMUNS seulement (regle de l'exploitant).")
                .defineListAllowEmpty("intendant.table_rnc", List.of(
                        "nukacraft:scrap:12-24:6",
                        "nukacraft:molded_plastic:4-8:6",
                        "nukacraft:copperwires:4-8:7",
                        "nukacraft:loose_screws:8-16:6",
                        "nukacraft:raw_molerat:6-12:5",
                        "nukacraft:wild_tato:10-20:5",
                        "nukacraft:raw_cloth:4-8:5",
                        "minecraft:leather:6-12:5",
                        "minecraft:coal:16-32:5"
                ), () -> "", o -> o instanceof String s && !s.isBlank());

        /**
         * Uses the same item:min-max:reputation format as the RNC table, with the same non-blank
         * check.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> INTENDANT_TABLE_LEGION = B
                .comment("La table de quetes de la Legion.")
                .defineListAllowEmpty("intendant.table_legion", List.of(
                        "nukacraft:raw_molerat:6-12:6",
                        "nukacraft:leatherhard:4-8:7",
                        "nukacraft:waste_acid:6-12:5",
                        "nukacraft:molerat_teeth:6-12:5",
                        "nukacraft:deadwood_log:16-32:5",
                        "nukacraft:wild_tato:10-20:5",
                        "minecraft:leather:6-12:5",
                        "nukacraft:scrap:12-24:6"
                ), () -> "", o -> o instanceof String s && !s.isBlank());

        /**
         * Uses the same format as the other quest tables, and its reputation values run from 5 to
         * 7.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> INTENDANT_TABLE_PILLARDS = B
                .comment("La table de quetes des Pillards.")
                .defineListAllowEmpty("intendant.table_pillards", List.of(
                        "nukacraft:scrap:12-24:6",
                        "nukacraft:loose_gears:3-6:7",
                        "nukacraft:loose_springs:6-12:7",
                        "nukacraft:rusty_pipe:4-8:6",
                        "nukacraft:waste_oil:4-8:6",
                        "nukacraft:nuka_cola:2-4:5",
                        "nukacraft:molded_plastic:4-8:6",
                        "minecraft:gunpowder:6-12:7"
                ), () -> "", o -> o instanceof String s && !s.isBlank());

        /**
         * Every reputation value here is 0 because these quests pay in capsules, through
         * intendant.mairie_prime.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> INTENDANT_TABLE_VILLES = B
                .comment("La table de quetes des mairies sans banniere (payees en",
                        "capsules par la ville).")
                .defineListAllowEmpty("intendant.table_villes", List.of(
                        "nukacraft:wild_tato:10-20:0",
                        "nukacraft:nukamelon_piece:8-16:0",
                        "nukacraft:deadwood_log:16-32:0",
                        "nukacraft:raw_cloth:4-8:0",
                        "minecraft:leather:6-12:0",
                        "nukacraft:raw_radroach_meat:10-20:0",
                        "nukacraft:scrap:12-24:0"
                ), () -> "", o -> o instanceof String s && !s.isBlank());

        /**
         * Stored under eglise.prix_pretre. It is paid once, while eglise.frais_par_jour keeps
         * charging daily afterwards.
         */
        public static final ModConfigSpec.IntValue EGLISE_PRIX_PRETRE = B
                .comment("Capsules qu'il en coute a une ville pour faire venir un",
                        "pretre des Enfants d'Atome. Une fois, sur sa caisse.",
                        "",
                        "3 000 : un investissement de ville, pas une depense de",
                        "poche. Une bourgade d'un habitant n'a pas d'eglise.")
                .defineInRange("eglise.prix_pretre", 3000, 0, 1_000_000);

        /**
         * Stored under eglise.frais_par_jour. This base is added to eglise.frais_par_actif for
         * each active member.
         */
        public static final ModConfigSpec.IntValue EGLISE_FRAIS = B
                .comment("Frais de fonctionnement du pretre, par jour, sur la",
                        "caisse de la ville.",
                        "",
                        "Le pretre s'ACHETE une fois puis se LOUE : une eglise est",
                        "une charge permanente, pas un ornement pose une fois. Une",
                        "ville qui ne paie plus le voit partir.")
                .defineInRange("eglise.frais_par_jour", 8, 0, 100_000);

        /**
         * Stored under eglise.frais_par_actif. A town of five active members pays 8 + 15 = 23 a
         * day for its priest.
         */
        public static final ModConfigSpec.IntValue EGLISE_FRAIS_PAR_ACTIF = B
                .comment("Ce que le pretre coute EN PLUS par membre actif et",
                        "par jour. Meme logique que banque.ville_frais_par_actif.")
                .defineInRange("eglise.frais_par_actif", 3, 0, 10_000);

        /**
         * Stored under eglise.dette_max. At 23 a day, 400 is crossed after about 17 unpaid days.
         */
        public static final ModConfigSpec.IntValue EGLISE_DETTE_MAX = B
                .comment("Arriere de frais au-dela duquel le pretre s'en va :",
                        "l'eglise ferme jusqu'au reglement.",
                        "",
                        "On ne SUPPRIME pas l'eglise pour autant. La ville a paye",
                        "son pretre une fois ; elle ne le rachete pas parce qu'elle",
                        "a eu un mois difficile.")
                .defineInRange("eglise.dette_max", 400, 0, 1_000_000);

        /**
         * Stored under eglise.prix_base. Its range starts at 1, so a confession is never priced at
         * zero before the multipliers apply.
         */
        public static final ModConfigSpec.IntValue EGLISE_PRIX_BASE = B
                .comment("Prix de base d'une confession, avant les trois facteurs.",
                        "",
                        "Le prix reel se multiplie par le PALIER de karma (un Fleau",
                        "paie 60 %, un Ange 450 %, un Messie est renvoye), par",
                        "les VISITES de la semaine (chacune ajoute la moitie du",
                        "prix), et par la TAXE de la ville.",
                        "",
                        "60 : un Fleau paie 48 sa premiere confession de la",
                        "semaine dans une ville sans taxe, et environ 1 900 pour",
                        "remonter de hors-la-loi a neutre en dix visites — quinze",
                        "jours de revenu.",
                        "",
                        "CE QUE L'EGLISE VEND, C'EST DU TEMPS, PAS DU KARMA. La",
                        "chasse rend les memes 250 points en huit jours, et",
                        "gratuitement. A 150 de base, le rachat coutait trente-neuf",
                        "jours de revenu : personne n'aurait mis les pieds a",
                        "l'eglise, et la seconde voie de redemption serait restee",
                        "fermee — exactement ce qu'on cherchait a corriger.")
                .defineInRange("eglise.prix_base", 60, 1, 1_000_000);

        /**
         * Stored under eglise.karma_par_confession. Climbing from −250 to 0 takes 250 / 25 = 10
         * confessions.
         */
        public static final ModConfigSpec.IntValue EGLISE_KARMA = B
                .comment("Karma rendu par une confession.",
                        "",
                        "25 : quatre confessions valent une semaine entiere de",
                        "chasse au plafond. L'argent va plus vite que la vertu,",
                        "mais il coute — c'est ce qu'on veut d'un rachat.")
                .defineInRange("eglise.karma_par_confession", 25, 1, 100_000);

        /**
         * Stored under eglise.taxe_defaut, range 0..100. Its ceiling is lower than the 500 allowed
         * for eglise.taxe_max.
         */
        public static final ModConfigSpec.IntValue EGLISE_TAXE_DEFAUT = B
                .comment("Taxe qu'une ville pose sur son eglise a sa fondation, en",
                        "pourcent du prix de la confession.")
                .defineInRange("eglise.taxe_defaut", 20, 0, 100);

        /**
         * Stored under eglise.taxe_max, range 0..500. A 60-capsule confession taxed at 100 percent
         * would cost 120.
         */
        public static final ModConfigSpec.IntValue EGLISE_TAXE_MAX = B
                .comment("Plafond de la taxe qu'une ville peut poser sur son eglise.",
                        "",
                        "Elle en touche le produit, mais elle rencherit d'autant la",
                        "confession : une ville gourmande voit ses penitents aller",
                        "ailleurs. C'est le meme arbitrage que le quota des",
                        "marchands, et il se joue entre villes voisines.",
                        "",
                        "Seule la part TAXEE entre en caisse ; le reste est une",
                        "offrande a Atome et sort de l'economie.")
                .defineInRange("eglise.taxe_max", 100, 0, 500);

        /**
         * Stored under villes.entretien_par_chunk. A town with 20 chunks and 4 active members
         * covering 3 each pays (20 − 12) × 15 = 120 a day.
         */
        public static final ModConfigSpec.IntValue ENTRETIEN_PAR_CHUNK = B
                .comment("Capsules par jour et par chunk EN TROP, pour une ville.",
                        "",
                        "On ne paie que le territoire que la population ne couvre",
                        "pas : (chunks - actifs x couverture) x ce cout. Une ville",
                        "qui grandit avec ses habitants ne le sent jamais — c'est la",
                        "DISPROPORTION qui coute, pas la taille.",
                        "",
                        "Ce qu'il empeche : un fondateur qui revendique quarante",
                        "chunks, disparait, et garde tout. La carte se couvrait de",
                        "villes-fantomes qu'aucune regle ne pouvait rendre.",
                        "",
                        "La capitale d'une faction en est exemptee : on ne peut pas",
                        "la lui prendre, la faire payer n'aurait aucun effet utile.",
                        "",
                        "Zero desactive l'entretien.")
                .defineInRange("villes.entretien_par_chunk", 15, 0, 100_000);

        /**
         * Stored under villes.entretien_couverture. Its range starts at 1, so every active member
         * covers at least one chunk.
         */
        public static final ModConfigSpec.IntValue ENTRETIEN_COUVERTURE = B
                .comment("Chunks qu'un habitant ACTIF couvre gratuitement.",
                        "",
                        "3 : la meme valeur que territoire.chunks_par_membre, pour",
                        "que la regle soit la meme des deux cotes — ce qu'on a le",
                        "droit de revendiquer est exactement ce qu'on peut",
                        "entretenir. Les separer inviterait a des villes",
                        "perpetuellement en dette pour du terrain qu'on leur a",
                        "laisse prendre.")
                .defineInRange("villes.entretien_couverture", 3, 1, 1000);

        /**
         * Stored under capitale.taxe_defaut. A town taking in 200 would send 20 to its capital at
         * the default.
         */
        public static final ModConfigSpec.IntValue TAXE_CAPITALE_DEFAUT = B
                .comment("Part des revenus d'une ville qui remonte a la capitale de",
                        "sa banniere, en POURCENT, tant que les deux n'ont rien",
                        "negocie.",
                        "",
                        "C'EST LE DEFAUT QUI FAIT NEGOCIER. Nul, la capitale n'a",
                        "aucune raison de venir a la table ; confiscatoire, c'est la",
                        "ville qui n'en a aucune. Il est donc regle a une valeur que",
                        "les deux trouvent mediocre : 10 %.",
                        "",
                        "S'applique a tout ce qui ENTRE dans la caisse d'une ville :",
                        "cotisations, loyers, impots, dons, ventes de parcelles.")
                .defineInRange("capitale.taxe_defaut", 10, 0, 100);

        /**
         * Stored under capitale.taxe_max. At 50, a town taking in 200 would keep at least 100.
         */
        public static final ModConfigSpec.IntValue TAXE_CAPITALE_MAX = B
                .comment("Plafond de ce qu'une capitale peut PROPOSER a une ville.",
                        "",
                        "50 : au-dela, la ville ne vit plus. Une capitale qui veut",
                        "davantage doit convaincre, pas exiger.")
                .defineInRange("capitale.taxe_max", 50, 0, 100);

        /**
         * Stored under banque.part_interets_defaut. On 500 of interest, 100 would go to the
         * capital at the default.
         */
        public static final ModConfigSpec.IntValue PART_INTERETS_DEFAUT = B
                .comment("Part des INTERETS produits par la banque dans les villes",
                        "d'une banniere qui remonte a sa capitale, en pourcent,",
                        "tant que la capitale et la banque n'ont rien negocie.",
                        "",
                        "Les villes elles-memes ne touchent rien : la banque est une",
                        "institution du serveur, et c'est avec le pouvoir qu'elle",
                        "traite, pas avec chaque bourgade.")
                .defineInRange("banque.part_interets_defaut", 20, 0, 100);

        /**
         * Stored under banque.part_interets_max. On 500 of interest, a capital could propose at
         * most 300.
         */
        public static final ModConfigSpec.IntValue PART_INTERETS_MAX = B
                .comment("Plafond de la part des interets qu'une capitale peut",
                        "proposer a la banque.")
                .defineInRange("banque.part_interets_max", 60, 0, 100);

        /**
         * Stored under guerre.capitale_chunks, range 0..400, a 20 × 20 square at most. The default
         * of 9 is a 3 × 3 core.
         */
        public static final ModConfigSpec.IntValue CAPITALE_CHUNKS = B
                .comment("Chunks d'une capitale EXEMPTES d'entretien.",
                        "",
                        "La capitale est une VILLE entiere (/clan capitale), et",
                        "elle etait exemptee d'entretien en bloc : quarante chunks",
                        "a deux actifs pour zero, la ou une communaute de meme",
                        "taille payait 480 par jour. La justification — « on ne",
                        "peut pas la lui prendre » — datait du temps ou elle",
                        "faisait neuf chunks. On revient a cette taille pour",
                        "l'exemption : le noyau ne paie pas, la province si.",
                        "",
                        "9 = un carre de 3x3 chunks, soit 48x48 blocs. De quoi",
                        "tenir une place forte, pas une province. Zero = la",
                        "capitale paie comme tout le monde.")
                .defineInRange("guerre.capitale_chunks", 9, 0, 400);

        /**
         * Stored under banque.sieges, range 1..15. With three seats, two votes are a majority.
         */
        public static final ModConfigSpec.IntValue BANQUE_SIEGES = B
                .comment("Administrateurs au conseil de la banque.",
                        "",
                        "3 : assez pour qu'une voix ne suffise pas, assez peu pour",
                        "qu'on sache qui blamer.")
                .defineInRange("banque.sieges", 3, 1, 15);

        /**
         * Stored under banque.mandat_jours, where 0 turns elections off.
         */
        public static final ModConfigSpec.IntValue BANQUE_MANDAT_JOURS = B
                .comment("Duree d'un mandat au conseil, en jours. Zero = aucune",
                        "election.")
                .defineInRange("banque.mandat_jours", 30, 0, 3650);

        /**
         * Stored under banque.scrutin_jours, range 1..60. The default of 4 is shorter than the
         * 30-day mandate.
         */
        public static final ModConfigSpec.IntValue BANQUE_SCRUTIN_JOURS = B
                .comment("Duree du scrutin, en jours.")
                .defineInRange("banque.scrutin_jours", 4, 1, 60);

        /**
         * Stored under banque.indemnite. Three administrators at 40 cost the bank 120 a day.
         */
        public static final ModConfigSpec.IntValue BANQUE_INDEMNITE = B
                .comment("Indemnite quotidienne d'un administrateur, prise sur la",
                        "caisse de la banque.",
                        "",
                        "TOUT ELU EST PAYE. Un maire l'est sur la caisse de sa",
                        "ville ; un administrateur n'a pas de ville, il l'est donc",
                        "sur ce que la banque encaisse. Une charge benevole finit",
                        "toujours par etre exercee par ceux qui ont autre chose a y",
                        "gagner.",
                        "",
                        "Rien n'est verse si la caisse est vide : la banque ne",
                        "s'endette pas envers ses propres administrateurs.")
                .defineInRange("banque.indemnite", 40, 0, 100_000);

        /**
         * Stored under banque.taux_pret, a weekly rate. At 5 percent, 10 000 borrowed costs 500 a
         * week, which is 2 000 over four weeks.
         */
        public static final ModConfigSpec.IntValue BANQUE_TAUX_PRET = B
                .comment("Taux auquel la banque prete aux villes, en pourcent PAR",
                        "SEMAINE. Fixe par le conseil, pas par le staff.",
                        "",
                        "5 : un pret de 10 000 coute 500 par semaine. De quoi",
                        "financer un chantier qu'on remboursera, pas de quoi vivre",
                        "d'emprunt.")
                .defineInRange("banque.taux_pret", 5, 0, 100);

        /**
         * Only blank entries fail the check. The default excludes the same faction that the other
         * lists single out.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> BANQUE_EXCLUS = B
                .comment("Factions qui ne votent ni ne siegent au conseil.",
                        "",
                        "Une confederation qui vit du pillage n'administre pas le",
                        "credit des autres. C'est la contrepartie de leurs",
                        "privileges : recel, terres jamais sanctuarisees, guerre",
                        "permanente.")
                .defineListAllowEmpty("banque.exclus", List.of("Pillards"), () -> "",
                        o -> o instanceof String s && !s.isBlank());

        /**
         * Stored under banque.loyer_base. It is charged only on a non-empty vault, on top of the
         * share based on its contents.
         */
        public static final ModConfigSpec.IntValue BANQUE_LOYER_BASE = B
                .comment("Capsules par jour pour un coffre-fort NON VIDE, avant la",
                        "part proportionnelle a ce qu'il contient.",
                        "",
                        "Un coffre vide ne se paie pas : on ne facture pas",
                        "l'intention de ranger.")
                .defineInRange("banque.loyer_base", 5, 0, 100_000);

        /**
         * Stored under banque.loyer_pourcent_semaine. For 5 000 stored, 2 percent is 100 a week,
         * about 14.3 a day, plus the base of 5.
         */
        public static final ModConfigSpec.IntValue BANQUE_LOYER_POURCENT_SEMAINE = B
                .comment("Part de la VALEUR gardee prelevee PAR SEMAINE, en",
                        "pourcent. Le prelevement se fait par jour, au septieme.",
                        "",
                        "C'est le reglage qui empeche le coffre-fort d'etre la",
                        "reponse evidente a tout. Sans lui, on y mettrait tout et",
                        "une guerre ne prendrait plus rien.",
                        "",
                        "2 % par semaine : un stock de 5 000 capsules coute 14 par",
                        "jour, plus la base. On sent qu'on garde quelque chose, on",
                        "n'est pas saigne pour l'avoir garde. Le premier jet etait",
                        "a 2 % PAR JOUR — 60 % par mois : personne n'aurait rien",
                        "mis a la banque, et la guerre aurait tout pris.")
                .defineInRange("banque.loyer_pourcent_semaine", 2, 0, 100);

        /**
         * Stored under banque.dette_max. At about 19 a day (14 + 5) for 5 000 stored, 500 is
         * crossed after about 26 days.
         */
        public static final ModConfigSpec.IntValue BANQUE_DETTE_MAX = B
                .comment("Capsules de loyer impaye au-dela desquelles le coffre se",
                        "SCELLE : on ne peut plus rien y prendre ni y mettre tant",
                        "qu'on n'a pas paye.",
                        "",
                        "SCELLE, ET NON CONFISQUE. Prendre les affaires de",
                        "quelqu'un pour une dette de loyer viderait le coffre-fort",
                        "de son seul interet — qu'on ne puisse jamais vous les",
                        "prendre. La dette attend, et elle attend aussi longtemps",
                        "qu'il faut.")
                .defineInRange("banque.dette_max", 500, 0, 1_000_000);

        /**
         * Only blank entries fail the check. The default leaves the Pillards out of this list.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTIONS_SANCTUARISEES = B
                .comment("Factions dont le territoire est A L'ABRI DU PVP et du",
                        "pillage, hors fenetre de guerre.",
                        "",
                        "LES PILLARDS N'Y SONT PAS, et c'est le coeur du reglage :",
                        "chez eux on se bat toujours, dans les deux sens. Une",
                        "faction qui vit du pillage ne peut pas exiger qu'on la",
                        "laisse tranquille chez elle.",
                        "",
                        "Les terres libres ne protegent personne non plus : c'est la",
                        "que se joue le PvP ordinaire.")
                .defineListAllowEmpty("pvp.factions_sanctuarisees",
                        List.of("RNC", "Légion", "Indépendant"), () -> "",
                        o -> o instanceof String s && !s.isBlank());

        /**
         * Boolean under pvp.sanctuaire_zones. It covers personal lots and concessions, which the
         * faction list does not.
         */
        public static final ModConfigSpec.BooleanValue SANCTUAIRE_ZONES = B
                .comment("Une parcelle ou une concession protege-t-elle aussi du",
                        "PvP ?",
                        "",
                        "C'est le chez-soi d'un joueur, et le seul abri d'un neutre",
                        "qui n'appartient a aucune ville. A false, seul le",
                        "territoire des factions sanctuarisees protege.")
                .define("pvp.sanctuaire_zones", true);

        /**
         * Only blank entries fail the check. The text expects exactly two entries, but the spec
         * accepts any number.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> BELLIGERANTS = B
                .comment("Les factions qui se font la guerre pendant la fenetre.",
                        "",
                        "Deux exactement, en pratique : la guerre est un duel. Une",
                        "faction absente de cette liste n'est ni attaquable ni",
                        "attaquante — les Independants ne s'y trouvent jamais, les",
                        "Pillards non plus (ils sont en guerre tout le temps, ce qui",
                        "est leur facon de ne jamais l'etre).")
                .defineListAllowEmpty("guerre.belligerants",
                        List.of("RNC", "Légion"), () -> "",
                        o -> o instanceof String s && !s.isBlank());

        /**
         * Stored under guerre.jour, range 1..7. It uses the same numbering as java.time.DayOfWeek,
         * where 6 is SATURDAY and 7 is SUNDAY.
         */
        public static final ModConfigSpec.IntValue GUERRE_JOUR = B
                .comment("Jour d'ouverture de la fenetre de guerre.",
                        "1 = lundi … 7 = dimanche.",
                        "",
                        "PROGRAMMEE, ET C'EST TOUT L'INTERET. Une guerre permanente",
                        "fait perdre son territoire pendant qu'on dort, et plus",
                        "personne ne batit rien puisque tout peut tomber a chaque",
                        "instant. Une fenetre annoncee : on s'y prepare, on s'y",
                        "retrouve, et le reste de la semaine on construit.",
                        "",
                        "6 = samedi : le jour ou le plus de monde peut etre la.")
                .defineInRange("guerre.jour", 6, 1, 7);

        /**
         * Stored under guerre.fuseau as a free string. The spec does not check it against
         * java.time zone ids, so a misspelled zone is only caught where the value is read.
         */
        public static final ModConfigSpec.ConfigValue<String> GUERRE_FUSEAU = B
                .comment("Le fuseau horaire sur lequel guerre.jour et guerre.heure",
                        "se lisent. Un identifiant Java : Europe/Paris, UTC,",
                        "America/Montreal…",
                        "",
                        "PAS L'HORLOGE DU SERVEUR. Un VPS tourne presque toujours",
                        "en UTC, et « samedi 20 h » y voudrait dire 22 h a Paris :",
                        "la guerre s'ouvrirait deux heures apres ce que tout le",
                        "monde a lu sur le site.")
                .define("guerre.fuseau", "Europe/Paris");

        /**
         * Stored under guerre.heure, range 0..23. It is read alongside guerre.jour and
         * guerre.fuseau to place the opening.
         */
        public static final ModConfigSpec.IntValue GUERRE_HEURE = B
                .comment("Heure d'ouverture, sur l'horloge du serveur. 0-23.")
                .defineInRange("guerre.heure", 20, 0, 23);

        /**
         * Stored under guerre.duree_heures, range 0..167. A week has 168 hours, so the window can
         * never cover a whole week.
         */
        public static final ModConfigSpec.IntValue GUERRE_DUREE = B
                .comment("Duree de la fenetre, en heures. Zero = aucune guerre",
                        "programmee (un operateur peut toujours en ouvrir une a la",
                        "main avec /clan guerre ouvrir).",
                        "",
                        "4 : une soiree. Assez pour une vraie campagne, trop court",
                        "pour que le perdant y laisse tout.")
                .defineInRange("guerre.duree_heures", 4, 0, 167);

        /**
         * Only blank entries fail the check. The default is a subset of
         * clans.factions_confederees.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTIONS_A_MAITRISE = B
                .comment("Confederations qui ont un CHEF DE GUERRE : maitrise,",
                        "scrutin entre bandes, defi, code d'honneur.",
                        "",
                        "Toutes les confederations n'en ont pas. Les Pillards se",
                        "disputent une banniere ; les communautes independantes",
                        "sont des VILLES, chacune avec son maire, et rien au-dessus",
                        "d'elles. Une ville n'a pas de maitre.",
                        "",
                        "C'est la difference entre « plusieurs clans sous une",
                        "banniere » (clans.factions_confederees) et « ces clans se",
                        "disputent quelque chose » — les deux etaient confondues.")
                .defineListAllowEmpty("confederation.factions_a_maitrise",
                        List.of("Pillards"), () -> "",
                        o -> o instanceof String s && !s.isBlank());

        /**
         * Stored under confederation.scrutin_jours, range 1..60, so a vote always runs at least
         * one day.
         */
        public static final ModConfigSpec.IntValue SCRUTIN_JOURS = B
                .comment("Duree d'un scrutin entre bandes, en jours.",
                        "",
                        "Chez une faction confederee, la maitrise s'obtient par les",
                        "voix OU par la force. Ici, les voix : une bande, une voix,",
                        "portee par son chef.",
                        "",
                        "Une voix par BANDE et non par tete : sinon la plus grosse",
                        "gagnerait toujours, et le vote ne dirait rien que la force",
                        "ne dise deja.",
                        "",
                        "3 : assez pour que des chefs qui ne jouent pas tous les",
                        "jours se prononcent.")
                .defineInRange("confederation.scrutin_jours", 3, 1, 60);

        /**
         * Stored under confederation.defi_jours, range 1..30. It is the period during which
         * confederation.defi_chunks is counted.
         */
        public static final ModConfigSpec.IntValue DEFI_JOURS = B
                .comment("Duree d'un defi de maitrise, en jours.",
                        "",
                        "Pendant cette fenetre, le challenger peut ARRACHER des",
                        "chunks au maitre, et le maitre les reprendre. C'est la",
                        "seule circonstance ou le territoire d'un clan est a",
                        "prendre — partout ailleurs, il ne l'est jamais.",
                        "",
                        "2 : une guerre de bandes se joue sur un week-end, pas sur",
                        "une saison. Plus long, le maitre finit par ceder a",
                        "l'usure plutot qu'a la force.")
                .defineInRange("confederation.defi_jours", 2, 1, 30);

        /**
         * Stored under confederation.defi_chunks. A challenger who takes 5 chunks while the holder
         * takes back 2 is at a net 3, which reaches the default.
         */
        public static final ModConfigSpec.IntValue DEFI_CHUNKS = B
                .comment("Chunks pris NET qu'il faut arracher au maitre pour lui",
                        "prendre la banniere.",
                        "",
                        "Net : ce que le challenger prend, moins ce que le maitre",
                        "reprend. Reprendre son bien annule la prise, et c'est ce",
                        "qui fait qu'un maitre peut se defendre autrement qu'en",
                        "attendant.",
                        "",
                        "Le challenger GARDE ce qu'il a pris meme s'il echoue :",
                        "sinon defier serait gratuit, et on defierait sans cesse.",
                        "",
                        "3 : trois chunks coutent un effort reel sans demander une",
                        "campagne militaire.")
                .defineInRange("confederation.defi_chunks", 3, 1, 100);

        /**
         * Stored under confederation.cout_conquete. Taking the default three chunks in a challenge
         * costs 1 200.
         */
        public static final ModConfigSpec.IntValue COUT_CONQUETE = B
                .comment("Capsules que coute un chunk ARRACHE a l'adversaire",
                        "pendant un defi ou une guerre de conquete.",
                        "",
                        "400 : c'est ce qui tourne sur le serveur depuis des",
                        "semaines, et ce que le document joueur annonce. Le code",
                        "disait « ZERO, c'est une decision » au-dessus d'un TOML",
                        "a 400 : le defaut ment ait sur ce qu'il faisait tourner.",
                        "On aligne le defaut sur la realite. Zero reste possible",
                        "si l'on veut que la conquete ne soit pas une enchere.")
                .defineInRange("confederation.cout_conquete", 400, 0, 1_000_000);

        /**
         * Stored under confederation.defi_territoire_min. It matches defi_chunks' default of 3 but
         * is checked before the challenge begins.
         */
        public static final ModConfigSpec.IntValue DEFI_TERRITOIRE_MIN = B
                .comment("Chunks qu'une bande doit tenir pour pouvoir defier.",
                        "",
                        "Sans ce garde-fou, un compte fraichement fonde ouvrirait un",
                        "defi par jour et userait le maitre a l'usure sans jamais",
                        "rien risquer.")
                .defineInRange("confederation.defi_territoire_min", 3, 0, 1000);

        /**
         * Stored under confederation.rang_min_fonder as a free string. The spec does not check it
         * against the listed tier labels, and the default keeps its accent.
         */
        public static final ModConfigSpec.ConfigValue<String> RANG_MIN_FONDER = B
                .comment("Palier exige aupres de sa faction pour FONDER une bande.",
                        "Vide = aucune exigence.",
                        "",
                        "Fonder n'est pas rejoindre : c'est prendre la tete. On",
                        "demande donc davantage que pour candidater, sans quoi la",
                        "confederation se remplirait de bandes d'une personne",
                        "abandonnees au bout d'une semaine.",
                        "",
                        "Valeurs : Accepté, Aimé, Idolâtré, Neutre.")
                .define("confederation.rang_min_fonder", "Aimé");

        /**
         * Stored under confederation.rang_min_fonder_premiere. It applies only while no band
         * exists for the faction, and an empty value falls back to rang_min_fonder.
         */
        public static final ModConfigSpec.ConfigValue<String> RANG_MIN_FONDER_PREMIERE = B
                .comment("Palier exige pour fonder la PREMIERE bande d'une",
                        "banniere — quand aucune n'existe encore.",
                        "",
                        "Au lancement, il n'y a aucune bande : le premier Pillard",
                        "ne peut REJOINDRE personne, il doit fonder. Lui demander",
                        "« Aimé » (400), c'est un mois de chasse avant qu'un seul",
                        "Pillard existe — et personne a admettre les suivants.",
                        "Une fois qu'une bande existe, rang_min_fonder reprend.",
                        "Vide = comme rang_min_fonder.")
                .define("confederation.rang_min_fonder_premiere", "Accepté");

        /**
         * Stored under confederation.cout_fondation. It is twice the villes.cout_fondation
         * default, and the capsules are taken from the founder's own balance.
         */
        public static final ModConfigSpec.IntValue COUT_FONDATION = B
                .comment("Capsules qu'il en coute de fonder une bande.",
                        "",
                        "Pris sur le solde du fondateur, et DETRUITES : elles ne",
                        "vont pas dans le tresor de la bande. Fonder est un",
                        "engagement, pas un transfert de poche a poche.")
                .defineInRange("confederation.cout_fondation", 2000, 0, 1_000_000);

        /**
         * Stored under clans.budget_jours, range 0..365, where 0 means a pending budget waits
         * forever.
         */
        public static final ModConfigSpec.IntValue BUDGET_JOURS = B
                .comment("Jours avant qu'un budget que personne n'a tranche ne tombe",
                        "de lui-meme. Zero = il attend indefiniment.",
                        "",
                        "3 : assez pour que des officiers qui ne jouent pas tous les",
                        "jours se prononcent, assez court pour qu'un conseil absent",
                        "ne gele pas la caisse pour une saison.")
                .defineInRange("clans.budget_jours", 3, 0, 365);

        /**
         * Stored under clans.representants_elus. With the default of 2, the winner and the next
         * two in the results become chief and officers.
         */
        public static final ModConfigSpec.IntValue REPRESENTANTS_ELUS = B
                .comment("Nombre de REPRESENTANTS elus en meme temps que le chef :",
                        "les mieux places apres le vainqueur deviennent officiers.",
                        "",
                        "Zero = le chef nomme ses officiers lui-meme, comme partout",
                        "ailleurs.",
                        "",
                        "Une ville independante elit un maire ET son conseil : c'est",
                        "ce qui la distingue d'un clan ou tout depend d'un seul",
                        "homme. Un seul scrutin suffit — le vainqueur est maire, les",
                        "suivants sont ses representants.",
                        "",
                        "Ne s'applique qu'aux factions listees dans",
                        "clans.factions_a_representants.")
                .defineInRange("clans.representants_elus", 2, 0, 20);

        /**
         * Only blank entries fail the check. Only factions listed here use
         * clans.representants_elus.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTIONS_A_REPRESENTANTS = B
                .comment("Factions dont les OFFICIERS sont elus en meme temps que",
                        "le chef, et non nommes par lui.",
                        "",
                        "Les communautes : un maire et des representants. Ailleurs,",
                        "le chef nomme — une armee ne vote pas ses gradés.")
                .defineListAllowEmpty("clans.factions_a_representants",
                        List.of("Indépendant"), () -> "",
                        o -> o instanceof String s && !s.isBlank());

        /**
         * Stored under banque.journal_lignes, range 1..10 000. It sets how many statement lines
         * are kept per player.
         */
        public static final ModConfigSpec.IntValue BANQUE_JOURNAL_LIGNES = B
                .comment("Lignes gardees au releve bancaire de chaque joueur.",
                        "",
                        "50 : de quoi relire ses derniers mois. Un releve de",
                        "trois ans n'interesse personne, et le fichier",
                        "grossirait indefiniment sur un serveur qui dure.")
                .defineInRange("banque.journal_lignes", 50, 1, 10000);

        /**
         * Stored under banque.bourse_plafond, range 0..100 000 000, where 0 means no cap.
         */
        public static final ModConfigSpec.IntValue BOURSE_PLAFOND = B
                .comment("Capsules qu'on peut porter sur soi. Zero = illimite.",
                        "",
                        "5000 : de quoi faire ses courses et payer un loyer,",
                        "pas de quoi acheter une ville. Au-dela, il faut",
                        "deposer — et donc avoir une banque.",
                        "",
                        "Le surplus est REFUSE, jamais jete au sol : une prime",
                        "qui s'evapore parce qu'on avait le sac plein se vit",
                        "comme un vol, et personne ne comprend pourquoi.")
                .defineInRange("banque.bourse_plafond", 5000, 0, 100_000_000);

        /**
         * Stored under banque.virement_frais_pourcent. A transfer of 1 000 between two factions
         * costs 30.
         */
        public static final ModConfigSpec.IntValue VIREMENT_FRAIS_POURCENT = B
                .comment("Frais de la banque sur un virement entre DEUX",
                        "bannieres, en pourcent.",
                        "",
                        "Deplacer de l'argent d'une reserve a l'autre, c'est",
                        "retirer a l'une ce qu'elle pouvait preter : la banque",
                        "refait ses comptes, et se fait payer le service.",
                        "",
                        "Un virement entre deux joueurs de la MEME banniere est",
                        "gratuit — il doit remplacer le transport de capsules a",
                        "la main, donc rien ne doit l'en decourager.")
                .defineInRange("banque.virement_frais_pourcent", 3, 0, 100);

        /**
         * Stored under banque.virement_part_faction. On a 1 000 transfer it takes 50, in addition
         * to any bank fee.
         */
        public static final ModConfigSpec.IntValue VIREMENT_PART_FACTION = B
                .comment("Ce que la banniere QUITTEE preleve sur un virement",
                        "sortant, en pourcent.",
                        "",
                        "On ne retire pas ses economies du camp qu'on quitte",
                        "sans qu'il en reste quelque chose. C'est le prix de la",
                        "porte, et il decourage de faire voyager son argent au",
                        "gre des guerres.",
                        "",
                        "Il revient a la CAPITALE de la banniere ; s'il n'y en a",
                        "pas, a la banque plutot que de disparaitre.")
                .defineInRange("banque.virement_part_faction", 5, 0, 100);

        /**
         * Stored under banque.interet_part_deposants. From 500 of interest, 250 goes to
         * depositors, and one who holds a quarter of the reserve receives 62.5 before rounding.
         */
        public static final ModConfigSpec.IntValue INTERET_PART_DEPOSANTS = B
                .comment("Part des interets d'un pret reversee aux DEPOSANTS",
                        "dont l'argent a servi, en pourcent.",
                        "",
                        "C'est la difference entre un coffre et un compte : le",
                        "coffre garde, le compte travaille. Sans cette part, il",
                        "n'y a aucune raison de deposer plutot que d'entasser.",
                        "",
                        "Repartie au PRORATA de ce que chacun a en reserve. Le",
                        "reste — les arrondis, et la part qui ne trouve pas de",
                        "deposant — demeure a la banque : c'est sa marge, et",
                        "elle est explicable.")
                .defineInRange("banque.interet_part_deposants", 50, 0, 100);

        /**
         * Stored under banque.pret_neutre_defaut. On 500 of interest, a neutral community would
         * receive 75.
         */
        public static final ModConfigSpec.IntValue PRET_NEUTRE_DEFAUT = B
                .comment("Part des interets qui revient a une communaute neutre",
                        "dont les fonds ont ete pretes, faute d'accord negocie.",
                        "",
                        "Mediocre a dessein : assez pour que preter ne soit pas",
                        "une perte, trop peu pour s'en contenter. Les deux",
                        "parties ont donc interet a s'asseoir a la table.")
                .defineInRange("banque.pret_neutre_defaut", 15, 0, 100);

        /**
         * Stored under banque.compte_dormant_jours, where 0 means never. It is counted together
         * with banque.compte_dormant_preavis.
         */
        public static final ModConfigSpec.IntValue COMPTE_DORMANT_JOURS = B
                .comment("Jours sans un geste du titulaire avant qu'un compte",
                        "passe aux fonds de la banque. Zero = jamais.",
                        "",
                        "UNE ECONOMIE QUI DORT EST UN PROBLEME. Un depot oublie",
                        "gonfle la reserve d'une banniere sans que personne n'en",
                        "reponde, et il n'est mobilisable que pour ELLE : un",
                        "joueur parti il y a six mois continue de decider qui",
                        "peut emprunter.",
                        "",
                        "Passe a la banque, le meme argent redevient pretable a",
                        "TOUT LE MONDE. Il cesse d'etre partisan et se remet a",
                        "travailler.",
                        "",
                        "Seuls les gestes du TITULAIRE comptent — deposer,",
                        "retirer, virer. Ni les interets verses ni les ponctions",
                        "subies : sinon un compte qu'on n'ouvre jamais resterait",
                        "vivant du seul fait que la banque travaille pour lui.")
                .defineInRange("banque.compte_dormant_jours", 30, 0, 3650);

        /**
         * Stored under banque.compte_dormant_preavis, range 0..365. The default is a week's
         * notice.
         */
        public static final ModConfigSpec.IntValue COMPTE_DORMANT_PREAVIS = B
                .comment("Jours de preavis avant qu'un compte dormant tombe.",
                        "",
                        "Perdre ses economies sans un mot est le genre de regle",
                        "qui fait partir les gens, meme quand elle est juste.")
                .defineInRange("banque.compte_dormant_preavis", 7, 0, 365);

        /**
         * Stored under banque.defaut_jours_avant_perte, range 1..3 650. Added to the week of
         * unpaid interest that starts a default, the default means 28 days before a loss is
         * booked.
         */
        public static final ModConfigSpec.IntValue DEFAUT_JOURS_AVANT_PERTE = B
                .comment("Jours de defaut avant qu'un pret soit passe en perte.",
                        "",
                        "Le defaut commence a une semaine d'interets impayes ;",
                        "au-dela de ce delai supplementaire, on cesse d'esperer.",
                        "La perte est alors repartie sur CEUX QUI ONT PRETE —",
                        "deposants compris, au prorata.",
                        "",
                        "C'est la contrepartie de l'interet : un depot qui",
                        "rapporte quand la banque prete bien doit couter quand",
                        "elle prete mal. Et c'est ce qui rend le credit",
                        "discutable — un conseil qui prete a une ville douteuse",
                        "engage l'epargne de gens qui votent.")
                .defineInRange("banque.defaut_jours_avant_perte", 21, 1, 3650);

        /**
         * Stored under lois.articles_max. The default of 12 is half of lois.articles_max_plafond.
         */
        public static final ModConfigSpec.IntValue LOIS_MAX = B
                .comment("Articles qu'une ville peut avoir en vigueur.",
                        "",
                        "UN REGLEMENT QU'ON NE PEUT PAS LIRE N'EN EST PAS UN.",
                        "Le voyageur qui arrive doit pouvoir en prendre",
                        "connaissance en une fois ; a cinquante articles,",
                        "personne ne les lit et tout le monde est en faute.",
                        "",
                        "La rarete force aussi a choisir : une ville dit ce",
                        "qui compte pour elle, et c'est ce choix qui la",
                        "distingue de sa voisine.")
                .defineInRange("lois.articles_max", 12, 1, 100);

        /**
         * Stored under lois.amende_max, with a minimum of 1. The ceiling a town can set for itself
         * is lois.amende_max_plafond (5 000).
         */
        public static final ModConfigSpec.IntValue AMENDE_MAX = B
                .comment("Amende maximale qu'un article peut prevoir.",
                        "",
                        "Sans plafond, une ville ecrirait une amende de dix",
                        "mille capsules et son territoire deviendrait un",
                        "piege dont on ne sort pas.")
                .defineInRange("lois.amende_max", 2000, 1, 1_000_000);

        /**
         * Stored under lois.amendes_par_joueur_max, where 0 means no limit. The per-town ceiling
         * is 20.
         */
        public static final ModConfigSpec.IntValue AMENDES_PAR_JOUEUR_MAX = B
                .comment("Amendes impayees qu'une ville peut accumuler contre",
                        "la meme personne. Zero = sans limite.",
                        "",
                        "Au-dela, ce n'est plus de la police mais du",
                        "harcelement : l'affaire remonte au chef, qui",
                        "bannit ou passe l'eponge.")
                .defineInRange("lois.amendes_par_joueur_max", 5, 0, 100);

        /**
         * Stored under lois.majoration_pourcent_jour. A fine of 100 grows by 10 a day and hits the
         * 200 percent cap after 20 days, at 300 in total.
         */
        public static final ModConfigSpec.IntValue AMENDE_MAJORATION_POURCENT = B
                .comment("Ce que l'amende impayee prend par jour, en pourcent",
                        "du montant d'origine.",
                        "",
                        "Sans majoration, l'issue la plus terne serait aussi",
                        "la meilleure : ignorer l'amende et continuer.")
                .defineInRange("lois.majoration_pourcent_jour", 10, 0, 100);

        /**
         * Stored under lois.majoration_max_pourcent, range 0..10 000. At 200, a fine can at most
         * triple.
         */
        public static final ModConfigSpec.IntValue AMENDE_MAJORATION_MAX = B
                .comment("Plafond de la majoration, en pourcent du montant.",
                        "",
                        "200 = l'amende peut tripler, pas davantage. Une dette",
                        "qui enfle sans fin devient si grande qu'elle ne veut",
                        "plus rien dire : le joueur cesse de la regarder, et",
                        "la sanction se retourne en decor.")
                .defineInRange("lois.majoration_max_pourcent", 200, 0, 10000);

        /**
         * Stored under lois.reputation_par_jour. An unpaid fine costs 14 reputation a week.
         */
        public static final ModConfigSpec.IntValue AMENDE_REPUTATION_JOUR = B
                .comment("Reputation perdue chaque jour aupres de la banniere",
                        "de la ville, tant qu'une amende reste impayee.",
                        "",
                        "C'est la vraie sanction. Les capsules se regagnent ;",
                        "la reputation ouvre et ferme des marchands, des",
                        "villes et des metiers.")
                .defineInRange("lois.reputation_par_jour", 2, 0, 100);

        /**
         * Stored under lois.part_max_pourcent. On a 100-capsule fine, the chief and the agent
         * together can take at most 60, leaving 40 to the town.
         */
        public static final ModConfigSpec.IntValue AMENDE_PART_MAX = B
                .comment("Part maximale d'une amende qu'un chef sans conseil",
                        "peut detourner vers sa poche et celle de son agent.",
                        "",
                        "LE PARTAGE DIT LE REGIME MIEUX QUE SON NOM. En",
                        "democratie, une amende est de l'argent public et rien",
                        "n'en sort. En autocratie, le chef fixe la part de",
                        "l'agent et la sienne : verbaliser devient rentable,",
                        "les habitants s'en apercoivent, et c'est exactement",
                        "ce qu'on veut rendre visible.",
                        "",
                        "On le plafonne quand meme. A 100 %, une ville",
                        "n'aurait plus aucune raison d'entretenir quoi que ce",
                        "soit — la police remplacerait l'impot.")
                .defineInRange("lois.part_max_pourcent", 60, 0, 100);

        /**
         * Stored under lois.articles_max_plafond, range 1..200. It is the ceiling above the
         * default of 12.
         */
        public static final ModConfigSpec.IntValue LOIS_MAX_PLAFOND = B
                .comment("Articles qu'une ville peut s'autoriser au plus.",
                        "Au-dela du defaut, c'est elle qui decide.")
                .defineInRange("lois.articles_max_plafond", 24, 1, 200);

        /**
         * Stored under lois.amende_max_plafond. It is the upper limit a town can set for itself,
         * above the default of 2 000.
         */
        public static final ModConfigSpec.IntValue AMENDE_MAX_PLAFOND = B
                .comment("Amende qu'une ville peut s'autoriser au plus.",
                        "",
                        "C'est le chiffre qu'un voyageur a besoin de",
                        "connaitre : il dit ce qui ne peut PAS lui arriver",
                        "en franchissant une frontiere inconnue.")
                .defineInRange("lois.amende_max_plafond", 5000, 1, 1_000_000);

        /**
         * Stored under lois.amendes_par_joueur_plafond, range 1..200. Unlike the default key, it
         * has no zero value meaning unlimited.
         */
        public static final ModConfigSpec.IntValue AMENDES_PAR_JOUEUR_PLAFOND = B
                .comment("Amendes impayees qu'une ville peut accumuler au plus",
                        "contre la meme personne.")
                .defineInRange("lois.amendes_par_joueur_plafond", 20, 1, 200);

        /**
         * Stored under lois.majoration_pourcent_jour_plafond, range 0..100. At 25, a fine of 100
         * can grow by 25 a day.
         */
        public static final ModConfigSpec.IntValue MAJORATION_JOUR_PLAFOND = B
                .comment("Majoration quotidienne qu'une ville peut s'autoriser.",
                        "",
                        "Une ville peut choisir zero — ne jamais majorer est",
                        "un caractere autant qu'une severite.")
                .defineInRange("lois.majoration_pourcent_jour_plafond", 25, 0, 100);

        /**
         * Stored under lois.majoration_max_pourcent_plafond. At 500, a fine can grow to six times
         * its original amount.
         */
        public static final ModConfigSpec.IntValue MAJORATION_MAX_PLAFOND = B
                .comment("Plafond de majoration qu'une ville peut s'autoriser,",
                        "en pourcent du montant d'origine.")
                .defineInRange("lois.majoration_max_pourcent_plafond", 500, 0, 10000);

        /**
         * Stored under lois.reputation_par_jour_plafond, range 0..100. At 5, an unpaid fine costs
         * up to 35 reputation a week.
         */
        public static final ModConfigSpec.IntValue REPUTATION_JOUR_PLAFOND = B
                .comment("Reputation quotidienne qu'une ville peut faire",
                        "perdre au plus.",
                        "",
                        "C'est la sanction la plus lourde du systeme : les",
                        "capsules se regagnent, la reputation ferme des",
                        "marchands et des villes pour longtemps.")
                .defineInRange("lois.reputation_par_jour_plafond", 5, 0, 100);

        /**
         * Stored under lois.contestation_jours despite the field's name, range 0..60, where 0
         * turns contestation off.
         */
        public static final ModConfigSpec.IntValue MAITRISE_CONTESTATION_JOURS = B
                .comment("Jours dont le chef dispose pour repondre a une",
                        "contestation. Zero = la contestation n'existe pas.",
                        "",
                        "TANT QU'ELLE COURT, L'AMENDE NE MAJORE PLUS. Sans",
                        "cela, contester couterait cher a celui qui a raison,",
                        "et le recours ne servirait qu'a ceux qui ont tort et",
                        "gagnent du temps.",
                        "",
                        "Passe le delai sans reponse, l'amende TOMBE. Un chef",
                        "qui ne repond pas a ses habitants perd, et c'est la",
                        "bonne facon de trancher un silence : dans les deux",
                        "sens, l'inaction doit couter a celui qui a le",
                        "pouvoir, pas a celui qui le subit.")
                .defineInRange("lois.contestation_jours", 7, 0, 60);

        /**
         * Stored under villes.dime_indolore. With the default, a tithe of 15 moves reputation by
         * −5 a day and a tithe of 4 by +6, within villes.humeur_max_jour.
         */
        public static final ModConfigSpec.IntValue DIME_INDOLORE = B
                .comment("Taux de dime au-dessous duquel une ville est",
                        "contente de sa banniere.",
                        "",
                        "Chaque jour, sa renommee bouge de l'ecart entre ce",
                        "seuil et le taux reel. Une dime legere fait monter,",
                        "une dime lourde fait descendre — et c'est ce qui",
                        "rend le reglage du chef POLITIQUE plutot que",
                        "comptable.")
                .defineInRange("villes.dime_indolore", 10, 0, 100);

        /**
         * Stored under villes.humeur_max_jour, range 1..1 000. At 10, a tithe of 40 (a gap of −30)
         * still moves reputation by only −10 a day.
         */
        public static final ModConfigSpec.IntValue HUMEUR_MAX_JOUR = B
                .comment("Ce que la renommee d'une ville peut bouger en un",
                        "jour, dans un sens ou dans l'autre.",
                        "",
                        "Une borne, parce qu'un seul geste ne doit jamais",
                        "renverser une relation : on veut des derives qu'on",
                        "voit venir, pas des bascules.")
                .defineInRange("villes.humeur_max_jour", 10, 1, 1000);

        /**
         * Stored under villes.renommee_douane_refus. At 10 a day, the Vilipendé threshold of −400
         * is reached in 40 days.
         */
        public static final ModConfigSpec.IntValue RENOMMEE_DOUANE_REFUS = B
                .comment("Ce qu'une banniere refusee a la douane coute par",
                        "jour, aupres d'elle.",
                        "",
                        "Fermer sa porte a un camp est l'acte le plus visible",
                        "qu'une ville puisse poser contre lui. Il serait",
                        "etrange qu'il ne laisse aucune trace.",
                        "",
                        "10, et non 4 (0.88.0) : a 4, une porte close mettait",
                        "cent jours a rendre une ville revendicable — le seul",
                        "chemin pacifique vers « Vilipendé ». A 10, quarante.")
                .defineInRange("villes.renommee_douane_refus", 10, 0, 1000);

        /**
         * Stored under villes.renommee_accord. Signing gives +30 and, by the doubling rule,
         * denouncing costs −60.
         */
        public static final ModConfigSpec.IntValue RENOMMEE_ACCORD = B
                .comment("Ce qu'un accord signe rapporte aupres de la",
                        "banniere de l'autre partie. Le denoncer coute le",
                        "double : rompre se remarque plus que signer.")
                .defineInRange("villes.renommee_accord", 30, 0, 100000);

        /**
         * Stored under villes.renommee_chunk_pris. Ten chunks taken cost 400, enough on their own
         * to reach the default Vilipendé threshold.
         */
        public static final ModConfigSpec.IntValue RENOMMEE_CHUNK_PRIS = B
                .comment("Ce que coute, aupres d'une banniere, chaque chunk",
                        "qu'on lui prend en guerre.")
                .defineInRange("villes.renommee_chunk_pris", 40, 0, 100000);

        /**
         * Stored under villes.rattachement_palier as a free string. The spec does not check it
         * against the tier labels, and the default keeps its accent.
         */
        public static final ModConfigSpec.ConfigValue<String> RATTACHEMENT_PALIER = B
                .comment("Palier de renommee exige pour DEMANDER un",
                        "rattachement a une faction.",
                        "",
                        "C'est le versant positif de la renommee : elle sert",
                        "d'abord a ouvrir des portes. Une ville qui a",
                        "commerce, signe et laisse passer se fait accueillir ;",
                        "une inconnue doit d'abord se faire connaitre.",
                        "",
                        "Un libelle : Idolatre, Aime, Accepte, Neutre,",
                        "Mefiance, Vilipende, Ennemi jure.")
                .define("villes.rattachement_palier", "Accepté");

        /**
         * Stored under villes.revendication_palier. Its default names the tier at −400, the
         * threshold that the villes.renommee figures above are measured against.
         */
        public static final ModConfigSpec.ConfigValue<String> REVENDICATION_PALIER = B
                .comment("Palier au-dessous duquel une faction peut",
                        "REVENDIQUER une ville qui lui est hostile.",
                        "",
                        "La revendication n'est pas une conquete : la ville",
                        "garde sa banniere. C'est un raid punitif contre une",
                        "ville qui s'est mise a dos un camp — sa caisse part,",
                        "et son gouvernement tombe.")
                .define("villes.revendication_palier", "Vilipendé");

        /**
         * Stored under villes.revendication_jours, range 0..60. At 0 the window opens as soon as
         * the claim is declared.
         */
        public static final ModConfigSpec.IntValue REVENDICATION_JOURS = B
                .comment("Jours entre la declaration d'une revendication et",
                        "l'ouverture de sa fenetre.",
                        "",
                        "LE DELAI EST LE JEU. Il laisse a la ville visee le",
                        "temps d'appeler ses allies, de vider sa caisse ou de",
                        "negocier — et au revendiquant celui de rassembler.")
                .defineInRange("villes.revendication_jours", 3, 0, 60);

        /**
         * Stored under villes.revendication_fenetre_heures, range 1..336, so a window lasts
         * between one hour and two weeks.
         */
        public static final ModConfigSpec.IntValue REVENDICATION_FENETRE = B
                .comment("Duree de la fenetre d'une revendication, en heures.",
                        "",
                        "SA PROPRE FENETRE, et non celle de la guerre",
                        "hebdomadaire : plusieurs revendications peuvent",
                        "courir a la fois, et c'est ce qui donne de la",
                        "profondeur — une faction doit choisir ou porter ses",
                        "forces.")
                .defineInRange("villes.revendication_fenetre_heures", 24, 1, 336);

        /**
         * Stored under villes.revendication_chunks. The default of 3 matches
         * confederation.defi_chunks.
         */
        public static final ModConfigSpec.IntValue REVENDICATION_CHUNKS = B
                .comment("Chunks qu'il faut prendre a la ville, pendant la",
                        "fenetre, pour que la mise a sac reussisse.")
                .defineInRange("villes.revendication_chunks", 3, 1, 1000);

        /**
         * Stored under villes.abandon_jours, range 1..365, so a leader always gets at least one
         * day to respond.
         */
        public static final ModConfigSpec.IntValue ABANDON_JOURS = B
                .comment("Jours dont dispose un chef de faction pour reagir",
                        "quand une de ses villes tombe sous le palier de",
                        "revendication AUPRES DE LUI.",
                        "",
                        "Passe ce delai sans redressement, la ville peut faire",
                        "SECESSION librement. Une banniere qui laisse pourrir",
                        "la relation avec une vassale ne merite pas de la",
                        "garder — et le chef a un levier evident pour",
                        "redresser : baisser sa dime.")
                .defineInRange("villes.abandon_jours", 7, 1, 365);

        /**
         * Stored under douane.garde_prix. The default of 4 000 is higher than the 3 000 for the
         * priest and the banker.
         */
        public static final ModConfigSpec.IntValue DOUANE_PRIX_GARDE = B
                .comment("Ce que coute l'engagement d'un garde-frontiere.",
                        "",
                        "Il s'achete une fois, puis il se loue — comme le",
                        "banquier et le pretre, et pour la meme raison : une",
                        "institution qui ne coute rien a tenir se pose partout",
                        "et ne veut plus rien dire. L'achat fait le choix, le",
                        "gage fait durer le choix.")
                .defineInRange("douane.garde_prix", 4000, 0, 1_000_000);

        /**
         * Stored under douane.gage. It is the fixed base to which douane.gage_par_actif adds a
         * share for each active member.
         */
        public static final ModConfigSpec.IntValue DOUANE_GAGE = B
                .comment("Le gage quotidien du garde, sur la caisse de la",
                        "ville.",
                        "",
                        "UNE FRONTIERE COUTE PLUS CHER QU'UN GUICHET, et c'est",
                        "voulu : fermer sa porte est un geste politique. Une",
                        "ville qui vit du passage doit peser ce que sa douane",
                        "lui rapporte contre ce qu'elle lui coute — et contre",
                        "les voyageurs qu'elle detourne.")
                .defineInRange("douane.gage", 12, 0, 100_000);

        /**
         * Stored under douane.gage_par_actif. A town of five pays 12 + 25 = 37 a day. With its
         * priest (23) and banker (23), that makes 83 a day for all three.
         */
        public static final ModConfigSpec.IntValue DOUANE_GAGE_PAR_ACTIF = B
                .comment("Ce que le garde coute EN PLUS par membre actif et par",
                        "jour. Plus cher que le banquier et le pretre, et c'est",
                        "voulu : fermer sa porte est un geste politique.")
                .defineInRange("douane.gage_par_actif", 5, 0, 10_000);

        /**
         * Stored under douane.dette_max. At 37 a day, 600 is crossed after about 16 unpaid days.
         */
        public static final ModConfigSpec.IntValue DOUANE_DETTE_MAX = B
                .comment("Arriere au-dela duquel le garde quitte son poste.",
                        "",
                        "LA FRONTIERE S'OUVRE ALORS, elle ne se ferme pas. Un",
                        "garde impaye ne monte pas la garde gratuitement, et",
                        "une ville qui ne paie plus ne merite pas un mur",
                        "offert. C'est l'inverse du coffre-fort, qui se",
                        "scelle : la ou l'impaye protege, on scelle ; la ou",
                        "l'impaye enferme les autres, on ouvre.")
                .defineInRange("douane.dette_max", 600, 0, 1_000_000);

        /**
         * Stored under douane.prix_max. A town can charge anything up to 150, and 0 leaves passage
         * free.
         */
        public static final ModConfigSpec.IntValue DOUANE_PRIX_MAX = B
                .comment("Peage maximal qu'une ville peut demander a un",
                        "etranger.",
                        "",
                        "C'est le chiffre qui permet de voyager : sans lui, une",
                        "ville sur un pont pourrait rançonner la carte",
                        "entiere.")
                .defineInRange("douane.prix_max", 150, 0, 1_000_000);

        /**
         * Stored under douane.passe_heures, range 1..720. It sets how long a paid pass stays
         * valid.
         */
        public static final ModConfigSpec.IntValue DOUANE_PASSE_HEURES = B
                .comment("Heures que dure un laissez-passer paye.",
                        "",
                        "Assez long pour faire ses courses et repartir, assez",
                        "court pour qu'on repaie en revenant demain. Payer a",
                        "chaque chunk franchi serait insupportable ; payer une",
                        "fois pour toujours ne rapporterait rien.")
                .defineInRange("douane.passe_heures", 6, 1, 720);

        /**
         * Stored under douane.karma_minimum_plafond, range −100 000..100 000. It is the highest
         * karma floor a town may require, 200 by default.
         */
        public static final ModConfigSpec.IntValue DOUANE_KARMA_MIN = B
                .comment("Karma plancher qu'une ville peut exiger au plus.",
                        "",
                        "Une ville peut fermer sa porte aux brigands ; elle ne",
                        "peut pas la fermer a tout le monde en exigeant un",
                        "karma de saint. Zero = aucune exigence possible.")
                .defineInRange("douane.karma_minimum_plafond", 200, -100000, 100000);

        /**
         * Stored under votes.recompense. Five votes a day at 10 pay 50.
         */
        public static final ModConfigSpec.IntValue VOTE_RECOMPENSE = B
                .comment("Capsules par vote.",
                        "",
                        "10, et CHAQUE vote paie (regle de l'exploitant : un vote",
                        "sans recompense n'a plus d'interet). Deux listes a trois",
                        "heures : cinq votes par jour est un bon rythme, 50 capsules",
                        "plus la prime, un tiers du revenu d'une journee de jeu",
                        "(audit 2026-09 : 130 a 230) ; seize votes par jour, jour et",
                        "nuit, en feraient 240 — c'est le prix d'une fidelite rare.")
                .defineInRange("votes.recompense", 10, 0, 1_000_000);

        /**
         * Stored under votes.max_par_jour, where 0 means no cap. It counts votes across all lists
         * together.
         */
        public static final ModConfigSpec.IntValue VOTE_MAX_PAR_JOUR = B
                .comment("Votes PAYES par joueur et par jour, toutes listes",
                        "confondues. Zero : sans plafond.",
                        "",
                        "0 : regle de l'exploitant, chaque vote est recompense. Le",
                        "plafond existe pour le jour ou une liste laisserait voter",
                        "sans delai ; la boutique du site est calibree sur cinq",
                        "votes par jour (50 points).")
                .defineInRange("votes.max_par_jour", 0, 0, 1000);

        /**
         * Stored under votes.delai_heures, range 1..168. At 3 hours, one list can pay at most 8
         * times in 24 hours.
         */
        public static final ModConfigSpec.IntValue VOTE_DELAI_HEURES = B
                .comment("Heures entre deux votes PAYES pour une meme liste.",
                        "",
                        "A RECOPIER DEPUIS LA LISTE : chacune a son rythme, le",
                        "plus souvent 90 minutes ou 3 heures. Mettre moins que",
                        "le delai reel ne fait pas voter plus vite ; mettre",
                        "beaucoup plus prive d'une recompense meritee.",
                        "",
                        "Le mod garde cette date lui-meme : un depot rejoue —",
                        "par erreur, par un site compromis — ne paie qu'une",
                        "fois.")
                .defineInRange("votes.delai_heures", 3, 1, 168);

        /**
         * Stored under votes.palier_prime, where 0 turns the bonus off. At 7, the bonus is paid on
         * days 7, 14, 21 and so on of an unbroken streak.
         */
        public static final ModConfigSpec.IntValue VOTE_PALIER = B
                .comment("JOURS D'AFFILEE avec un vote sur CHAQUE liste pour toucher",
                        "la prime (regle de l'exploitant : la regularite, c'est des",
                        "jours, pas un compte de votes). Zero = aucune prime.",
                        "",
                        "7 : une semaine pleine, toutes les listes chaque jour, et la",
                        "prime tombe ; la serie continue et retombe a chaque multiple",
                        "(14, 21...). Un jour manque, la serie repart de un.")
                .defineInRange("votes.palier_prime", 7, 0, 10000);

        /**
         * Stored under votes.prime. It is paid at each multiple of votes.palier_prime.
         */
        public static final ModConfigSpec.IntValue VOTE_PRIME = B
                .comment("Capsules de la prime de regularite, a chaque palier de",
                        "jours d'affilee (votes.palier_prime).")
                .defineInRange("votes.prime", 50, 0, 1_000_000);

        /**
         * Only blank entries fail the check. The entries act as keys and have to match the site's
         * list names exactly.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> VOTE_LISTES = B
                .comment("Les listes ou l'on peut voter, par leur nom.",
                        "",
                        "Le nom sert de CLE : il doit etre le meme ici et dans",
                        "la configuration du site, sinon le delai est compte",
                        "sur une liste et le vote sur une autre.",
                        "",
                        "Les adresses, elles, vivent cote site : c'est lui qui",
                        "parle aux listes et qui affiche les boutons.")
                .defineListAllowEmpty("votes.listes",
                        List.of("serveur-minecraft", "serveur-prive"), () -> "",
                        o -> o instanceof String s && !s.isBlank());

        /**
         * Boolean under votes.rappel_en_jeu. The text states that payment does not depend on it.
         */
        public static final ModConfigSpec.BooleanValue VOTE_RAPPEL = B
                .comment("Prevenir en jeu quand un vote redevient possible.",
                        "",
                        "UNE FOIS PAR LISTE ET PAR DELAI, jamais plus : un",
                        "rappel qui revient toutes les minutes se fait",
                        "couper, et avec lui tout le reste de la boite aux",
                        "lettres.",
                        "",
                        "Le message part a la connexion, puis a l echeance",
                        "pour qui est deja la. Un joueur qui vote sans etre",
                        "connecte est paye quand meme : ce rappel ne",
                        "conditionne rien, il informe.")
                .define("votes.rappel_en_jeu", true);

        /**
         * Stored under notifications.max_par_joueur, range 1..1 000. It works with
         * notifications.jours: messages are limited both by count and by age.
         */
        public static final ModConfigSpec.IntValue NOTIFS_MAX = B
                .comment("Messages gardes par joueur.",
                        "",
                        "30 : de quoi couvrir une absence d'une semaine sans",
                        "qu'une reconnexion devienne une page a lire. Au-dela,",
                        "les plus anciens tombent.")
                .defineInRange("notifications.max_par_joueur", 30, 1, 1000);

        /**
         * Stored under notifications.jours, range 1..3 650. A message is kept for at most this
         * many days.
         */
        public static final ModConfigSpec.IntValue NOTIFS_JOURS = B
                .comment("Duree de vie d'un message, en jours.",
                        "",
                        "14 : un message d'il y a trois semaines n'apprend plus",
                        "rien a personne, et la guerre dont il parlait est finie.")
                .defineInRange("notifications.jours", 14, 1, 3650);

        /**
         * Stored under banque.ville_prix_banquier, the same one-time price as the priest.
         */
        public static final ModConfigSpec.IntValue BANQUE_VILLE_PRIX = B
                .comment("Prix d'un banquier, paye UNE FOIS par la ville.",
                        "",
                        "3000, comme le pretre : une institution qui ne coute",
                        "rien a fonder se pose partout et ne veut plus rien dire.")
                .defineInRange("banque.ville_prix_banquier", 3000, 0, 1_000_000);

        /**
         * Stored under banque.ville_frais_par_jour. This base is added to the per-active-member
         * share below.
         */
        public static final ModConfigSpec.IntValue BANQUE_VILLE_FRAIS = B
                .comment("Ce que le banquier coute par jour a la ville.",
                        "",
                        "L'achat fait le choix ; le loyer fait durer le choix.")
                .defineInRange("banque.ville_frais_par_jour", 8, 0, 100_000);

        /**
         * Stored under banque.ville_frais_par_actif. A town of three pays 8 + 9 = 17 a day for its
         * banker.
         */
        public static final ModConfigSpec.IntValue BANQUE_VILLE_FRAIS_PAR_ACTIF = B
                .comment("Ce que le banquier coute EN PLUS par membre actif et",
                        "par jour.",
                        "",
                        "UNE BASE FIXE, PLUS UNE PART PAR ACTIF : a plat, les",
                        "trois institutions coutaient 140/jour, hors de portee",
                        "sous huit actifs. Une ville encaisse ~20 par actif et",
                        "par jour ; 8 + 3/actif laisse une ville de cinq se",
                        "payer les trois de justesse, une ville de trois une ou",
                        "deux. La taille, c'est celle que l'entretien mesure",
                        "deja : les membres actifs.")
                .defineInRange("banque.ville_frais_par_actif", 3, 0, 10_000);

        /**
         * Stored under banque.ville_dette_max. At 17 a day, 400 is crossed after about 24 days.
         */
        public static final ModConfigSpec.IntValue BANQUE_VILLE_DETTE_MAX = B
                .comment("Loyer impaye au-dela duquel le banquier ferme.",
                        "",
                        "Il ferme, il ne part pas : la ville a paye son banquier",
                        "une fois, elle ne le rachete pas parce qu'elle a eu un",
                        "mois difficile.")
                .defineInRange("banque.ville_dette_max", 400, 0, 1_000_000);

        /**
         * Stored under referendum.jours, range 1..60. The vote always stays open for at least one
         * day.
         */
        public static final ModConfigSpec.IntValue REFERENDUM_JOURS = B
                .comment("Duree d'un referendum de rattachement, en jours.",
                        "",
                        "3 : assez pour que les joueurs du week-end votent,",
                        "assez peu pour qu'une ville ne reste pas un mois en",
                        "suspens.")
                .defineInRange("referendum.jours", 3, 1, 60);

        /**
         * Stored under referendum.seuil_pourcent, range 50..100. With 10 voters at 80, 8 yes votes
         * are needed, and abstentions do not count.
         */
        public static final ModConfigSpec.IntValue REFERENDUM_SEUIL = B
                .comment("Part de « oui » exigee, en pourcent des VOTANTS.",
                        "",
                        "80 : une majorite qualifiee. A la majorite simple, une",
                        "ville basculerait a une voix pres et la moitie de ses",
                        "habitants se reveillerait dans un camp qu'elle n'a pas",
                        "choisi.",
                        "",
                        "Des EXPRIMES et non des inscrits : un habitant qui ne",
                        "vote pas s'en remet aux autres. Compter les abstentions",
                        "comme des « non » rendrait tout rattachement impossible",
                        "des qu'une ville a un membre inactif — et toutes en ont.")
                .defineInRange("referendum.seuil_pourcent", 80, 50, 100);

        /**
         * Stored under referendum.votants_min. With 2 voters, a referendum does not count even if
         * both vote yes.
         */
        public static final ModConfigSpec.IntValue REFERENDUM_VOTANTS_MIN = B
                .comment("Votants minimum pour qu'un referendum compte.",
                        "",
                        "Sans plancher, un maire seul dans sa ville voterait oui",
                        "tout seul et obtiendrait 100 %.")
                .defineInRange("referendum.votants_min", 3, 1, 1000);

        /**
         * Stored under elections.membres_minimum, range 1..100, in its own elections table rather
         * than clans.
         */
        public static final ModConfigSpec.IntValue ELECTION_MEMBRES_MIN = B
                .comment("Habitants qu'il faut avant la PREMIERE election.",
                        "",
                        "Une election ouverte dans un clan vide n'elit personne",
                        "et se cloture faute de candidats — au premier demarrage",
                        "du serveur, deux scrutins se sont ouverts pour zero",
                        "membre.",
                        "",
                        "2 : de quoi pourvoir la tete et la caisse. Il faut",
                        "quelqu'un pour etre chef, et quelqu'un pour tenir les",
                        "comptes ; une charge elue sans personne a elire n'est",
                        "pas une charge.",
                        "",
                        "Ne vaut que pour la PREMIERE : ensuite le mandat court,",
                        "et son terme rouvre le scrutin quoi qu'il arrive.")
                .defineInRange("elections.membres_minimum", 2, 1, 100);

        /**
         * Stored under clans.election_jours, range 0..3 650. At 0, clans.factions_elues has no
         * effect.
         */
        public static final ModConfigSpec.IntValue ELECTION_JOURS = B
                .comment("Duree d'un mandat, en jours. Zero = aucune election meme",
                        "pour les factions listees ci-dessus.",
                        "",
                        "30 : un mois. Assez long pour qu'un chef ait le temps de",
                        "faire quelque chose, assez court pour qu'on puisse le",
                        "remplacer sans attendre une saison.")
                .defineInRange("clans.election_jours", 30, 0, 3650);

        /**
         * Stored under clans.rang_min_membre as a free string, where an empty value means no
         * requirement. The spec does not check the spelling of the tier label.
         */
        public static final ModConfigSpec.ConfigValue<String> RANG_MIN_MEMBRE = B
                .comment("Palier exige aupres de SA faction pour candidater a son clan.",
                        "Vide = aucune exigence.",
                        "Valeurs : Accepté, Aimé, Idolâtré, Neutre.")
                .define("clans.rang_min_membre", "Accepté");

        /**
         * Only blank entries fail the check. The text explains that factions listed here skip
         * clans.rang_min_membre.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTIONS_SANS_RANG = B
                .comment("Factions ou l'on rejoint un clan SANS palier de",
                        "reputation.",
                        "",
                        "UNE PORTE QU'ON NE PEUT PAS OUVRIR N'EST PAS UNE PORTE. On",
                        "ne gagne de la reputation qu'en tuant ce que",
                        "factions.gains designe. Une faction absente de cette table",
                        "ne depasse jamais « Neutre » : lui demander « Accepté »",
                        "fermerait la porte a tout le monde, pour toujours, sans le",
                        "moindre message d'erreur.",
                        "",
                        "C'est le cas des Independants : personne ne se fait un nom",
                        "aupres de gens qui ne se battent pour rien.")
                .defineListAllowEmpty("clans.factions_sans_rang",
                        List.of("Indépendant"),
                        () -> "", o -> o instanceof String s && !s.isBlank());

        /**
         * Stored under clans.rang_min_officier, with no validator. The default requires the 400
         * tier.
         */
        public static final ModConfigSpec.ConfigValue<String> RANG_MIN_OFFICIER = B
                .comment("Palier exige pour etre nomme officier. Vide = aucune.")
                .define("clans.rang_min_officier", "Aimé");

        /**
         * Stored under clans.rang_min_chef, with no validator. The default names the 1 000 tier.
         */
        public static final ModConfigSpec.ConfigValue<String> RANG_MIN_CHEF = B
                .comment("Palier exige pour prendre la tete d'un clan.",
                        "",
                        "Le staff n'est pas BLOQUE par ce reglage — nommer un chef est",
                        "sa decision, et un serveur qui ouvre n'a personne au sommet.",
                        "Il est simplement AVERTI. Vide = aucun avertissement.")
                .define("clans.rang_min_chef", "Idolâtré");

        /**
         * Stored under factions.reputation_min, range up to 0. With the default seuil_ennemi of −1
         * 000, there are 500 points of room below the last tier.
         */
        public static final ModConfigSpec.IntValue REPUTATION_MIN = B
                .comment("Borne basse. Elle doit rester sous seuil_ennemi, sinon le",
                        "dernier palier negatif serait inatteignable.")
                .defineInRange("factions.reputation_min", -1500, -1_000_000, 0);

        /**
         * Stored under factions.reputation_max. With the default seuil_idolatre of 1 000, there
         * are 500 points of room above the top tier.
         */
        public static final ModConfigSpec.IntValue REPUTATION_MAX = B
                .comment("Borne haute. Elle doit rester au-dessus de seuil_idolatre,",
                        "sinon le sommet serait inatteignable.")
                .defineInRange("factions.reputation_max", 1500, 0, 1_000_000);

        /**
         * Each entry needs an '=' after its first character. "RNC=Légion" passes and "=Légion"
         * fails. One entry covers both directions, so listing "Légion=RNC" as well is redundant.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> RIVALITES = B
                .comment("Couples de factions ennemies, sous la forme « A=B ».",
                        "La relation est symetrique : la declarer une fois suffit.",
                        "Nuire a l'une fait monter la reputation aupres de l'autre.")
                .defineListAllowEmpty("factions.rivalites",
                        List.of("RNC=Légion", "RNC=Pillards", "Légion=Pillards"),
                        () -> "",
                        o -> o instanceof String s && s.indexOf('=') > 0);

        /**
         * Stored under factions.perte_meurtre. At 25, rival factions gain half, which is 12.5
         * before any rounding.
         */
        public static final ModConfigSpec.IntValue PERTE_MEURTRE = B
                .comment("Reputation perdue aupres d'une faction dont on tue un membre.",
                        "Les factions rivales en regagnent la moitie.")
                .defineInRange("factions.perte_meurtre", 25, 0, 1000);

        /**
         * Each entry needs an '=' and a ':' after its first character. "nukacraft:raider=RNC:3"
         * passes, "raider=RNC" fails for lack of a colon, and "nukacraft:raider=RNC" passes even
         * though it has no delta.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> GAINS = B
                .comment("Ce que rapporte la mort d'une creature, sous la forme",
                        "« identifiant_entite=faction:delta ».",
                        "Les identifiants de NukaCraft changent d'une alpha a l'autre :",
                        "c'est justement pourquoi cette table est ici et pas dans le code.",
                        "Pour connaitre l'identifiant d'une creature, vise-la et lance",
                        "  /data get entity @e[limit=1,sort=nearest] id",
                        "Exemple : nukacraft:raider=RNC:2")
                .defineListAllowEmpty("factions.gains",
                        List.of(
                                "nukacraft:raider=RNC:3",
                                "nukacraft:raider=Légion:3",
                                "nukacraft:raider=Pillards:1",
                                "nukacraft:ghoul=RNC:2",
                                "nukacraft:ghoul=Légion:2",
                                "nukacraft:ghoul=Pillards:2",
                                "nukacraft:deathclaw=RNC:3",
                                "nukacraft:deathclaw=Légion:3",
                                "nukacraft:deathclaw=Pillards:3",
                                "nukacraft:cazador=RNC:2",
                                "nukacraft:cazador=Légion:2",
                                "nukacraft:cazador=Pillards:2",
                                "nukacraft:radscorpion=RNC:2",
                                "nukacraft:radscorpion=Légion:2",
                                "nukacraft:radscorpion=Pillards:1",
                                "nukacraft:securitron=Pillards:2",
                                "nukacraft:protectron=Pillards:1",
                                "nukacraft:assaultron=Pillards:2",
                                "nukacraft:robodog=Pillards:2",
                                "nukacraft:eyebot=Pillards:1",
                                "nukacraft:wasteland_merchant=RNC:-5",
                                "nukacraft:wasteland_merchant=Légion:-5",
                                "nukacraft:human_merchant=RNC:-5",
                                "nukacraft:human_merchant=Légion:-5",
                                "nukacraft:brahmin=RNC:-1"
                        ),
                        () -> "", o -> o instanceof String s
                        && s.indexOf('=') > 0 && s.lastIndexOf(':') > 0);

        /**
         * Boolean under factions.annonce_palier. Tier announcements use the threshold keys above.
         */
        public static final ModConfigSpec.BooleanValue ANNONCE_PALIER = B
                .comment("Prevenir le joueur quand il change de palier de reputation.",
                        "Seuls les changements de palier sont annonces, jamais chaque point.")
                .define("factions.annonce_palier", true);

        /**
         * Boolean under factions.affichage_liste. It sets whether the faction name is shown in the
         * player list.
         */
        public static final ModConfigSpec.BooleanValue FACTION_DANS_LISTE = B
                .comment("Afficher la faction devant le pseudo dans la liste des joueurs (Tab).")
                .define("factions.affichage_liste", true);

        /**
         * Stored under accueil.url_site as a free string. The spec does not check its format.
         */
        public static final ModConfigSpec.ConfigValue<String> URL_SITE = B
                .comment("Adresse affichee au joueur qui n'a pas encore de fiche.")
                .define("accueil.url_site", "http://localhost:8080");

        /**
         * Boolean under accueil.guide. Five tips at one a minute means the last one arrives about
         * five minutes after the sheet is applied.
         */
        public static final ModConfigSpec.BooleanValue ACCUEIL_GUIDE = B
                .comment("Les cinq conseils du premier soir, un par minute apres",
                        "l'application de la fiche (Accueil.CONSEILS). /rp aide les",
                        "rejoue. Un testeur d'alpha n'a pas lu le site.")
                .define("accueil.guide", true);

        /**
         * Each entry needs a ':' after its first character, and the text puts the count after the
         * last one. "minecraft:red_bed:1" passes, and so does "minecraft:red_bed", which has no
         * count.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> ACCUEIL_KIT = B
                .comment("Le kit de depart, donne UNE fois a l'application de la fiche :",
                        "`id:nombre`. De quoi tenir jusqu'au premier marchand, pas de",
                        "quoi sauter le debut du jeu.",
                        "",
                        "LE LIT EST LA POUR UNE RAISON PRECISE : c'est le SEUL",
                        "moyen qu'a un joueur de fixer son point de reapparition.",
                        "Sans lui, mourir loin renvoie au spawn du monde, et le",
                        "premier soir se passe a refaire le chemin.")
                .defineListAllowEmpty("accueil.kit",
                        List.of(
                                "nukacraft:stimpak:2",
                                "nukacraft:watercola:2",
                                "nukacraft:combat_knife:1",
                                "minecraft:red_bed:1"
                        ),
                        () -> "", o -> o instanceof String s && s.lastIndexOf(':') > 0);

        /**
         * Stored under accueil.kit_capsules, range 0..100 000. It is given once, at arrival, along
         * with the kit.
         */
        public static final ModConfigSpec.IntValue ACCUEIL_KIT_CAPSULES = B
                .comment("Capsules en poche a l'arrivee. 10 : une bouteille chez un",
                        "marchand, pas un chunk.")
                .defineInRange("accueil.kit_capsules", 10, 0, 100_000);

        /**
         * Boolean under accueil.message. It controls only the login reminder, not the kit or the
         * guide.
         */
        public static final ModConfigSpec.BooleanValue MESSAGE_ACCUEIL = B
                .comment("Rappeler a la connexion qu'une fiche est requise.")
                .define("accueil.message", true);

        /**
         * Boolean under acces.filtre_ip, false by default. The text names
         * almevik/ips-en-attente.json as the file used when it is turned on.
         */
        public static final ModConfigSpec.BooleanValue FILTRE_IP = B
                .comment("Refuser les connexions depuis une adresse non approuvee.",
                        "",
                        "FAUX PAR DEFAUT, ET C'EST VOULU.",
                        "Une adresse residentielle change : redemarrage de box, 4G,",
                        "deplacement. Le joueur etait alors refuse sans comprendre, et",
                        "devait attendre qu un administrateur approuve la nouvelle. Le",
                        "cout tombait sur les joueurs honnetes, c est-a-dire tout le monde.",
                        "",
                        "Le compte est deja lie au forum : l identite est verifiee la,",
                        "pas par l adresse d ou l on se connecte.",
                        "",
                        "Mettre a true reactive le controle : les adresses inconnues sont",
                        "deposees dans almevik/ips-en-attente.json pour approbation",
                        "depuis le site.")
                .define("acces.filtre_ip", false);

        /**
         * Boolean under metiers.actifs. When false, the metier XP keys and the floor below have no
         * effect, according to the text.
         */
        public static final ModConfigSpec.BooleanValue METIERS_ACTIFS = B
                .comment("Les metiers, et avec eux le plancher de rendement.",
                        "Faux = personne n'est ampute et personne ne progresse :",
                        "le jeu rend exactement ce qu'il rendait avant 0.112.0.")
                .define("metiers.actifs", true);

        /**
         * Stored under metiers.plancher_pourcent, range 10..100. At 80, a drop of 10 becomes 8 for
         * a player with no metier.
         */
        public static final ModConfigSpec.IntValue METIER_PLANCHER = B
                .comment("Rendement, en pourcentage, de qui n'a aucun metier.",
                        "100 = les metiers ne changent rien. 80 = un debutant",
                        "perd une unite sur cinq, et la retrouve au niveau max.")
                .defineInRange("metiers.plancher_pourcent", 80, 10, 100);

        /**
         * Stored under metiers.niveau_max, range 1..50. At 50 with a base of 40, a complete metier
         * would cost 40 × 1 275 = 51 000 points.
         */
        public static final ModConfigSpec.IntValue METIER_NIVEAU_MAX = B
                .comment("Dernier niveau d'un metier.")
                .defineInRange("metiers.niveau_max", 10, 1, 50);

        /**
         * Level n costs base × n, so ten levels cost base × (1 + … + 10) = base × 55. At 40 that
         * is 2 200.
         */
        public static final ModConfigSpec.IntValue METIER_XP_BASE = B
                .comment("Tranche d'experience d'un niveau. Le niveau n coute",
                        "base x n, et le sommet base x 55 pour dix niveaux.",
                        "40 = 2 200 points pour un metier complet, soit environ",
                        "sept cents minerais ou cinq cent cinquante creatures.",
                        "Rien ne plafonne ce qu'on gagne en une journee : ce",
                        "nombre est le seul frein.")
                .defineInRange("metiers.xp_base", 40, 1, 10000);

        /**
         * Stored under metiers.xp_minerai. At 3 per ore, 2 200 points take about 734 ores.
         */
        public static final ModConfigSpec.IntValue METIER_XP_MINERAI = B
                .comment("Experience de mineur par minerai casse.")
                .defineInRange("metiers.xp_minerai", 3, 0, 1000);

        /**
         * Stored under metiers.xp_recolte. At 2 per harvest, 2 200 points take 1 100 harvests.
         */
        public static final ModConfigSpec.IntValue METIER_XP_RECOLTE = B
                .comment("Experience de fermier par recolte mure.")
                .defineInRange("metiers.xp_recolte", 2, 0, 1000);

        /**
         * Stored under metiers.xp_chasse. At 4 per kill, 2 200 points take 550 kills.
         */
        public static final ModConfigSpec.IntValue METIER_XP_CHASSE = B
                .comment("Experience de chasseur par creature tuee.")
                .defineInRange("metiers.xp_chasse", 4, 0, 1000);

        /**
         * Stored under metiers.xp_fabrication. By the prorata rule, an item with 125 durability
         * would earn 5 × 125 / 250 = 2.5 before any rounding.
         */
        public static final ModConfigSpec.IntValue METIER_XP_FABRICATION = B
                .comment("Experience de forgeron par objet fabrique, pour un objet",
                        "d'au moins 250 points de durabilite ; en dessous, au",
                        "prorata (une epee en bois vaut 1).")
                .defineInRange("metiers.xp_fabrication", 5, 0, 1000);

        /**
         * Stored under metiers.xp_vente. At 3 per sale, 2 200 points take about 734 sales.
         */
        public static final ModConfigSpec.IntValue METIER_XP_VENTE = B
                .comment("Experience de negociant par vente chez un marchand.")
                .defineInRange("metiers.xp_vente", 3, 0, 1000);

        /**
         * Only blank entries fail the check. The entries are name fragments, so "_ore" covers any
         * block id that contains that text.
         */
        public static final ModConfigSpec.ConfigValue<List<? extends String>> METIER_MINERAIS = B
                .comment("Morceaux de nom qui font d'un bloc un minerai.",
                        "Une liste plutot qu'une etiquette : NukaCraft ajoute",
                        "des minerais qui ne portent pas les etiquettes vanille,",
                        "et une liste se corrige sans recompiler.")
                .defineListAllowEmpty("metiers.minerais",
                        List.of("_ore", "ancient_debris"),
                        () -> "", o -> o instanceof String s && !s.isBlank());

        /**
         * Builds the spec from everything defined on B so far. A setting declared after this line
         * would be left out of the file, and this is the SPEC that the mod constructor registers.
         */
        public static final ModConfigSpec SPEC = B.build();

        /**
         * The private constructor keeps Config as a static holder that cannot be instantiated.
         */
        private Config() {}

        /**
         * Returns true if any entry of factions.liste matches nom, ignoring case. An empty list or
         * a null nom gives false, because equalsIgnoreCase(null) is false.
         */
        public static boolean factionConnue(String nom) {
            // Reads the list each time it is called, so an edit to factions.liste is reflected on
            // the next call without caching.
            return FACTIONS.get().stream().anyMatch(f -> f.equalsIgnoreCase(nom));
        }

        /** Le nom canonique d'une faction, ou {@code null} si elle est inconnue. */
        public static String canonique(String nom) {
            // Returns the first entry in list order that matches, so "rnc" gives "RNC" and
            // "LÉGION" gives "Légion". If two entries differ only in case, the earlier one wins. A
            // null nom gives null.
            return FACTIONS.get().stream()
                    .filter(f -> f.equalsIgnoreCase(nom))
                    .findFirst()
                    .orElse(null);
        }
    }
}
