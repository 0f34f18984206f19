// Stand-in for Minecraft's CompoundTag, written for this project's build and host programs; not the real class.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Named integer values, which is all the saved data in this project holds. */
public final class CompoundTag {
    private final Map<String, Integer> values = new LinkedHashMap<>();

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public int getIntOr(String key, int fallback) {
        return values.getOrDefault(key, fallback);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
