// Stand-in for Fabric's ClientModInitializer (only what Bralera calls).
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
