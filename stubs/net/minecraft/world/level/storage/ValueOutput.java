// Stand-in for Minecraft's ValueOutput, written for this project's build and host programs; not the real class.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** Writes saved values into a tag. */
public class ValueOutput {
    private final CompoundTag tag;

    public ValueOutput(CompoundTag tag) {
        this.tag = tag;
    }

    public void putInt(String key, int value) {
        tag.putInt(key, value);
    }
}
