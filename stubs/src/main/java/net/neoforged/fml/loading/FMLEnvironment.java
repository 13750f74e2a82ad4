// Stand-in for NeoForge's FMLEnvironment.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private static volatile Dist dist;

    private FMLEnvironment() {}

    public static void setDist(Dist value) {
        dist = value;
    }

    // Throws when NeoForge is not running, so reflective probes (BraleraNative) move on to other loaders.
    public static Dist getDist() {
        Dist d = dist;
        if (d == null) throw new IllegalStateException("NeoForge is not running");
        return d;
    }
}
