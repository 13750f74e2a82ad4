// Stand-in for Forge's ClientPlayerNetworkEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class ClientPlayerNetworkEvent {
    private ClientPlayerNetworkEvent() {}

    /**
     * Empty here; Forge's event carries the player and connection.
     */
    public static final class LoggingIn extends ClientPlayerNetworkEvent {
        public static final EventBus<LoggingIn> BUS = EventBus.create(LoggingIn.class);
    }

    public static final class LoggingOut extends ClientPlayerNetworkEvent {
        public static final EventBus<LoggingOut> BUS = EventBus.create(LoggingOut.class);
    }
}
