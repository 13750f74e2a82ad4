// Stand-in for NeoForge's PacketDistributor.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // The payload goes to the registry's sink, not to the player's connection as in NeoForge.
        NetworkRegistry.send(player, payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.send(player, p);
    }
}
