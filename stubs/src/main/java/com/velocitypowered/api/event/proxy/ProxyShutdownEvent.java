// Stand-in for Velocity's ProxyShutdownEvent (only what Bralera calls).
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
