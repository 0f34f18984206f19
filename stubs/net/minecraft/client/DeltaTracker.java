// Stand-in for Minecraft's DeltaTracker, written for this project's build and host programs; not the real class.
package net.minecraft.client;

/** How far the frame lies between two ticks; the mod asks it nothing. */
public interface DeltaTracker {
}
