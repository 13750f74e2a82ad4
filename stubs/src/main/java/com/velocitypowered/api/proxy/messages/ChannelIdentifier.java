// Stand-in for Velocity's ChannelIdentifier (only what Bralera calls).
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier {
    String getId();
}
