// Stand-in for Fabric API's HudElementRegistry: HUD elements in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Fabric API has no extractAll; here it draws every added element in insertion order, with no
 * vanilla HUD layers between them.
 */
public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static synchronized void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element " + id + " already added");
    }

    public static synchronized void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (HudElement e : ELEMENTS.values()) e.extractRenderState(graphics, deltaTracker);
    }
}
