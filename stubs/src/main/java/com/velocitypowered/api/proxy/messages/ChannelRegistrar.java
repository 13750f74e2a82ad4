// Stand-in for Velocity's ChannelRegistrar: the channels the proxy fires events for.
package com.velocitypowered.api.proxy.messages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelRegistrar {
    private final Map<String, ChannelIdentifier> channels = new ConcurrentHashMap<>();

    public void register(ChannelIdentifier... identifiers) {
        for (ChannelIdentifier id : identifiers) {
            channels.put(id.getId(), id);
        }
    }

    public ChannelIdentifier getFromId(String id) {
        return channels.get(id);
    }
}
