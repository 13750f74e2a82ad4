// Stand-in for NeoForge's PermissionAPI with its default handler.
package net.neoforged.neoforge.server.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static final Set<PermissionNode<?>> REGISTERED = ConcurrentHashMap.newKeySet();

    private PermissionAPI() {}

    public static void initializePermissionAPI() {
        PermissionGatherEvent.Nodes event = new PermissionGatherEvent.Nodes();
        // Only the Nodes event is posted here; NeoForge first posts a Handler gather event to
        // choose the active handler.
        NeoForge.EVENT_BUS.post(event);
        REGISTERED.clear();
        REGISTERED.addAll(event.getNodes());
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node) {
        if (!REGISTERED.contains(node)) {
            throw new IllegalStateException("Attempted to query PermissionNode '" + node.getNodeName() + "' which was not registered");
        }
        return node.getDefaultResolver().resolve(player, player.getUUID());
    }
}
