// Stand-in for Minecraft's Registry, written for this project's build and host programs; not the real class.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Entries by id and ids by entry; each id can be registered once. */
public final class Registry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.identifier(), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        synchronized (registry) {
            if (registry.byId.containsKey(id)) {
                throw new IllegalStateException("Already registered: " + id);
            }
            registry.byId.put(id, value);
            registry.byValue.put(value, id);
        }
        return value;
    }

    /** The entry with this id, or null. */
    public synchronized T getValue(Identifier id) {
        return byId.get(id);
    }

    /** The id of this entry, or null when it was never registered. */
    public synchronized Identifier getKey(T value) {
        return byValue.get(value);
    }
}
