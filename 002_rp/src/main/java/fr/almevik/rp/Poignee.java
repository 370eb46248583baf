package fr.almevik.rp;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * La poignée de version : un canal enregistré sous la version du mod.
 * NeoForge refuse à la connexion un client dont le canal n’a pas
 * exactement cette version.
 */
@EventBusSubscriber(modid = "almevik", bus = EventBusSubscriber.Bus.MOD)
public final class Poignee {

    /** L’identifiant du canal (namespace:chemin). */
    public static final ResourceLocation CANAL =
            ResourceLocation.fromNamespaceAndPath("almevik", "version");

    /** Charge vide : seul compte l’enregistrement du canal. */
    public record Salut() implements CustomPacketPayload {
        /**
         * The payload type is bound to the channel id, so the channel exists as soon as this type
         * is registered.
         */
        public static final Type<Salut> TYPE = new Type<>(CANAL);
        public static final StreamCodec<RegistryFriendlyByteBuf, Salut> CODEC =
            StreamCodec.unit(new Salut());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private Poignee() {}

    /** Enregistre le canal sous la version du mod ; le gestionnaire
     *  ne fait rien. */
    @SubscribeEvent
    public static void enregistrer(RegisterPayloadHandlersEvent event) {
        // If the mod container is not found, the version string "inconnue" becomes the channel
        // version.
        String version = ModList.get()
            .getModContainerById("almevik")
            .map(c -> c.getModInfo().getVersion().toString())
            .orElse("inconnue");
        var registre = event.registrar(version);
        // Registered as server-to-client. The handler does nothing; only the registration takes
        // part in the check.
        registre.playToClient(Salut.TYPE, Salut.CODEC, (charge, contexte) -> { });
        AlmeVikRp.LOG.info("poignee de version : canal {} en version {} — un client sans cette version exacte sera refuse", CANAL, version);
    }

}
