// Stand-in for NeoForge's ICommonPacketListener (only what Bralera calls); the server's packet listener
// implements it, as NeoForge patches it to.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.Connection;

public interface ICommonPacketListener {
    Connection getConnection();
}
