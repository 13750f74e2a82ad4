// Stand-in for NeoForge's IPayloadContext.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/**
 * Has only player, while NeoForge's context has more.
 */
@FunctionalInterface
public interface IPayloadContext {
    Player player();
}
