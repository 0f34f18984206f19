// Stand-in for Fabric API's HudElementRegistry, written for this project's build and host programs; not the real class.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The mods' HUD layers by id, drawn in order after the game's own HUD. */
public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    /** Adds a layer on top of every one added before; an id may be added once. */
    public static synchronized void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) {
            throw new IllegalArgumentException("HUD element " + id + " is already registered");
        }
    }

    /** The layers, bottom first. */
    public static synchronized List<HudElement> elements() {
        return new ArrayList<>(ELEMENTS.values());
    }
}
