// Stand-in for NeoForge's RegisterEvent (mod bus): posted once after the mods are constructed; each
// DeferredRegister attached to the bus then creates its entries.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
}
