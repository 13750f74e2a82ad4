// Stand-in for NeoForge's ClientPacketDistributor.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // The payload goes to the registry's sink, not to the client's connection as in NeoForge.
        NetworkRegistry.send(null, payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.send(null, p);
    }
}
