// Stand-in for Minecraft's ClientGamePacketListener, written for this project's build and host programs; not the real class.
package net.minecraft.network.protocol.game;

/** Marks packets that go to the client during play. */
public interface ClientGamePacketListener {
}
