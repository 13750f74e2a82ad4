// Stand-in for Minecraft's Mth.
package net.minecraft.util;

/**
 * Has only lerp, while Minecraft's Mth has many more helpers.
 */
public final class Mth {
    private Mth() {}

    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }
}
