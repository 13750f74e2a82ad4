// Stand-in for Velocity's ProxyInitializeEvent (only what Bralera calls).
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
