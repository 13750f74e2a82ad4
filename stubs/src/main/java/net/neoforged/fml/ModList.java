// Stand-in for NeoForge's ModList: the mod containers FML built.
package net.neoforged.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final List<ModContainer> mods = new CopyOnWriteArrayList<>();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public List<ModContainer> getSortedMods() {
        // This list is in the order the containers were added and is never sorted, unlike
        // NeoForge's list.
        return List.copyOf(mods);
    }

    void add(ModContainer container) {
        mods.add(container);
    }
}
