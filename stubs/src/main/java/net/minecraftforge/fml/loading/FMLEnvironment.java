// Stand-in for Forge's FMLEnvironment (only what Bralera calls).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The side; set by the stand-in program that plays Forge (null while Forge is not running). */
    public static Dist dist;

    private FMLEnvironment() {}
}
