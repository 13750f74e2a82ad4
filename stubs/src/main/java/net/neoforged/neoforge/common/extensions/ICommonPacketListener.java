// Stand-in for NeoForge's ICommonPacketListener.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.Connection;

public interface ICommonPacketListener {
    Connection getConnection();
}
