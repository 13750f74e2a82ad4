// Stand-in for Minecraft's DeltaTracker (only what Bralera calls).
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    DeltaTracker ONE = runsNormally -> 1f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
