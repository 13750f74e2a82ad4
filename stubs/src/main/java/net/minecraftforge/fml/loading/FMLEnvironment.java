// Stand-in for Forge's FMLEnvironment.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * Public and settable here, and null until set. In Forge, this field is final and set by the
     * loader.
     */
    public static Dist dist;

    private FMLEnvironment() {}
}
