// Stand-in for Minecraft's InteractionResult, written for this project's build and host programs; not the real class.
package net.minecraft.world;

/** Whether using something did anything. */
public enum InteractionResult {
    SUCCESS, PASS
}
