// Stand-in for Minecraft's NarratedElementType, written for this project's build and host programs; not the real class.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE
}
