// Stand-in for Velocity's ChannelMessageSource (only what Bralera calls).
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSource {
}
