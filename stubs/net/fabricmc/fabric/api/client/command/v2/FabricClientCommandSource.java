// Stand-in for Fabric API's FabricClientCommandSource, written for this project's build and host programs; not the real class.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.network.chat.Component;

/** Who runs a client command: the local player, whose chat shows the replies. */
public interface FabricClientCommandSource {
    void sendFeedback(Component message);

    /** Shows the message in red. */
    void sendError(Component message);
}
