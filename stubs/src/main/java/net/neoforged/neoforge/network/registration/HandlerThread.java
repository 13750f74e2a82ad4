// Stand-in for NeoForge's HandlerThread (only what Bralera calls).
package net.neoforged.neoforge.network.registration;

public enum HandlerThread {
    MAIN,
    NETWORK
}
