// Stand-in for NeoForge's RegisterKeyMappingsEvent: collects the mods' key mappings; on the mod bus.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public final class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping.Category> categories = new ArrayList<>();
    private final List<KeyMapping> keyMappings = new ArrayList<>();

    public void registerCategory(KeyMapping.Category category) {
        if (categories.contains(category)) throw new IllegalArgumentException("Category registered twice: " + category);
        categories.add(category);
    }

    public void register(KeyMapping key) {
        // The mapping is only kept in this list, whereas NeoForge adds it to the game options' key
        // mappings.
        keyMappings.add(key);
    }

    public List<KeyMapping> getKeyMappings() {
        return Collections.unmodifiableList(keyMappings);
    }
}
