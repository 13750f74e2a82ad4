// Stand-in for Fabric's ModInitializer (only what Bralera calls).
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
