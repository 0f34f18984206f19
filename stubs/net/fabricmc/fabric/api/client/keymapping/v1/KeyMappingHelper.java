// Stand-in for Fabric API's KeyMappingHelper, written for this project's build and host programs; not the real class.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;

/** Adds a mod's key mappings to the game's controls; each name may be added once. */
public final class KeyMappingHelper {
    private static final Set<String> NAMES = new HashSet<>();

    private KeyMappingHelper() {
    }

    public static synchronized KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (!NAMES.add(mapping.getName())) {
            throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
        }
        return mapping;
    }
}
