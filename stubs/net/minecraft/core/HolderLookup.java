// Stand-in for Minecraft's HolderLookup, written for this project's build and host programs; not the real class.
package net.minecraft.core;

public interface HolderLookup {
    /** Access to the registries while saving; nothing in this project reads through it. */
    interface Provider {
    }
}
