// Stand-in for NeoForge's IPayloadContext (only what Bralera calls).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    /** The sending player on the server, the local player on the client. */
    Player player();
}
