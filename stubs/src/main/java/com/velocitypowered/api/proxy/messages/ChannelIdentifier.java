// Stand-in for Velocity's ChannelIdentifier.
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier {
    String getId();
}
