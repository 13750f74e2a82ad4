// Stand-in for Forge's PermissionNode (only what Bralera calls).
package net.minecraftforge.server.permission.nodes;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class PermissionNode<T> {
    private final String nodeName;
    private final PermissionType<T> type;
    private final PermissionResolver<T> defaultResolver;

    public PermissionNode(String modId, String nodeName, PermissionType<T> type, PermissionResolver<T> defaultResolver) {
        this.nodeName = modId + "." + nodeName;
        this.type = type;
        this.defaultResolver = defaultResolver;
    }

    public String getNodeName() {
        return nodeName;
    }

    public PermissionType<T> getType() {
        return type;
    }

    public PermissionResolver<T> getDefaultResolver() {
        return defaultResolver;
    }

    /** The value when no permission plug-in decides; {@code player} is null for an offline player. */
    @FunctionalInterface
    public interface PermissionResolver<T> {
        T resolve(ServerPlayer player, UUID playerUUID, Object... context);
    }
}
