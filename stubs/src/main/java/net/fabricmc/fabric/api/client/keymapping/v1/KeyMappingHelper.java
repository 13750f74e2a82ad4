// Stand-in for Fabric API's KeyMappingHelper: keeps the mod's key mappings.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> KEYS = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping key) {
        // Rejects only the same object; Fabric also rejects an equal name.
        if (KEYS.contains(key)) throw new IllegalArgumentException("Key mapping registered twice: " + key.getName());
        KEYS.add(key);
        return key;
    }

    public static List<KeyMapping> getKeyMappings() {
        return List.copyOf(KEYS);
    }
}
