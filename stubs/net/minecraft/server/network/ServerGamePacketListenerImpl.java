// Stand-in for Minecraft's ServerGamePacketListenerImpl, written for this project's build and host programs; not the real class.
package net.minecraft.server.network;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's connection as the host program provides it: where payloads and chat for the player
 * go, and which payload ids the player's client said it receives.
 */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Set<Identifier> receivable;
    private final Consumer<CustomPacketPayload> payloads;
    private final Consumer<Component> chat;

    /** Also makes this the player's {@code connection}. */
    public ServerGamePacketListenerImpl(ServerPlayer player, Set<Identifier> receivable,
                                        Consumer<CustomPacketPayload> payloads, Consumer<Component> chat) {
        this.player = player;
        this.receivable = Set.copyOf(receivable);
        this.payloads = payloads;
        this.chat = chat;
        player.connection = this;
    }

    public boolean canReceive(Identifier id) {
        return receivable.contains(id);
    }

    public void send(CustomPacketPayload payload) {
        payloads.accept(payload);
    }

    public void sendSystemMessage(Component message) {
        chat.accept(message);
    }
}
