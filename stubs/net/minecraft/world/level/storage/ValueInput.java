// Stand-in for Minecraft's ValueInput, written for this project's build and host programs; not the real class.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** Reads saved values out of a tag. */
public class ValueInput {
    private final CompoundTag tag;

    public ValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    public int getIntOr(String key, int fallback) {
        return tag.getIntOr(key, fallback);
    }
}
