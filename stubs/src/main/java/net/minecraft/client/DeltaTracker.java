// Stand-in for Minecraft's DeltaTracker.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    DeltaTracker ONE = runsNormally -> 1f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
