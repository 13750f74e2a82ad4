// Stand-in for Velocity's ChannelMessageSink (only what Bralera calls).
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSink {
    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
