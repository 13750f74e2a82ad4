// Stand-in for Minecraft's ResourceKey.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier location) {
    /**
     * Makes a new record on each call; the game interns keys.
     */
    public static <T> ResourceKey<T> create(Identifier registry, Identifier location) {
        return new ResourceKey<>(registry, location);
    }

    @Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
