// Stand-in for NeoForge's ModContainer: keeps the extension points a mod registers.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class ModContainer {
    private final Map<Class<?>, Object> extensions = new ConcurrentHashMap<>();

    /**
     * Adds itself to ModList here. In NeoForge, the loader builds that list.
     */
    public ModContainer() {
        ModList.get().add(this);
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, point.cast(extension));
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }
}
