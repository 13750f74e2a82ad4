// Stand-in for NeoForge's ClientPlayerNetworkEvent.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * Unlike NeoForge's events, these carry no player or connection.
 */
public abstract class ClientPlayerNetworkEvent extends Event {
    private ClientPlayerNetworkEvent() {}

    public static final class LoggingIn extends ClientPlayerNetworkEvent {}

    public static final class LoggingOut extends ClientPlayerNetworkEvent {}
}
