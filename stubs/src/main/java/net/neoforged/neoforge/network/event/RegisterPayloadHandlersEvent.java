// Stand-in for NeoForge's RegisterPayloadHandlersEvent; posted on the mod bus.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class RegisterPayloadHandlersEvent extends Event {
    public PayloadRegistrar registrar(String version) {
        if (version.isEmpty()) throw new IllegalArgumentException("The network version may not be empty");
        return new PayloadRegistrar(version);
    }
}
