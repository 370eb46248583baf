// Stand-in for NeoForge's DeferredRegister: entries declared early, created when the RegisterEvent reaches the
// mod bus it is attached to (and put in the registry, when it has one).
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

/**
 * Creates every entry on any RegisterEvent, whereas NeoForge fires that event once per registry
 * and fills only that registry's entries.
 */
public class DeferredRegister<T> {
    private final Registry<T> registre;
    private final String modid;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entrees = new LinkedHashMap<>();

    private DeferredRegister(Registry<T> registre, String modid) {
        this.registre = registre;
        this.modid = modid;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registre, String modid) {
        return new DeferredRegister<>(registre, modid);
    }

    @SuppressWarnings("unchecked")
    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> cle, String modid) {
        // Only the biome modifier serializer key gets a registry here; any other key gives null,
        // so those entries are created but registered nowhere.
        return new DeferredRegister<>(cle.equals(NeoForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS)
                ? (Registry<T>) (Registry<?>) NeoForgeRegistries.BIOME_MODIFIER_SERIALIZERS : null, modid);
    }

    public <I extends T> DeferredHolder<T, I> register(String nom, Supplier<? extends I> fabrique) {
        DeferredHolder<T, I> h = new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(modid, nom));
        entrees.put(h, fabrique);
        return h;
    }

    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, e -> entrees.forEach(this::creer));
    }

    @SuppressWarnings("unchecked")
    private <I extends T> void creer(DeferredHolder<T, I> h, Supplier<? extends T> fabrique) {
        if (h.valeur != null) return;
        h.valeur = (I) fabrique.get();
        if (registre != null) Registry.register(registre, h.getId(), h.valeur);
    }
}
