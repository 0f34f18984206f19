// Stand-in for Minecraft's Packet, written for this project's build and host programs; not the real class.
package net.minecraft.network.protocol;

/** A message for a listener of type T. */
public interface Packet<T> {
}
