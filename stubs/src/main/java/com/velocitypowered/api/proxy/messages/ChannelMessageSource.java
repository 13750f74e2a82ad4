// Stand-in for Velocity's ChannelMessageSource.
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSource {
}
