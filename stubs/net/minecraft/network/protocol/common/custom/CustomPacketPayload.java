// Stand-in for Minecraft's CustomPacketPayload, written for this project's build and host programs; not the real class.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A mod message sent over the play connection, named by its type's id. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
