// Stand-in for Velocity's MinecraftChannelIdentifier: a namespace:name channel.
package com.velocitypowered.api.proxy.messages;

public final class MinecraftChannelIdentifier implements ChannelIdentifier {
    private final String namespace;
    private final String name;

    private MinecraftChannelIdentifier(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public static MinecraftChannelIdentifier create(String namespace, String name) {
        // This stub checks only for empty parts, while Velocity also rejects characters outside
        // its allowed identifier pattern.
        if (namespace.isEmpty() || name.isEmpty()) {
            throw new IllegalArgumentException("namespace and name must not be empty");
        }
        return new MinecraftChannelIdentifier(namespace, name);
    }

    @Override
    public String getId() {
        return namespace + ":" + name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MinecraftChannelIdentifier m && m.namespace.equals(namespace) && m.name.equals(name);
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }
}
