// Stand-in for Minecraft's NarrationElementOutput, written for this project's build and host programs; not the real class.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Collects what a screen reader would say about an element. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);
}
