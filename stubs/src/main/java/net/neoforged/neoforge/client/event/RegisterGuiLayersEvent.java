// Stand-in for NeoForge's RegisterGuiLayersEvent: HUD layers in drawing order; posted on the mod bus.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

public final class RegisterGuiLayersEvent extends Event {
    private final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();

    /**
     * This is the only placement here, while NeoForge also offers registerBelowAll and placement
     * relative to other layers.
     */
    public void registerAboveAll(Identifier id, GuiLayer layer) {
        if (layers.putIfAbsent(id, layer) != null) throw new IllegalArgumentException("Layer " + id + " already registered");
    }

    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (GuiLayer l : layers.values()) l.render(graphics, deltaTracker);
    }
}
