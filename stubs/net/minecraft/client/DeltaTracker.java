// Stand-in for Minecraft's DeltaTracker, written for this project's build and host programs; not the real class.
package net.minecraft.client;

/** How far the frame lies between two ticks. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
