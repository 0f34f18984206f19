// Stand-in for Fabric API's ServerPlayNetworking, written for this project's build and host programs; not the real class.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Receivers for payloads from clients, and sending payloads to a player's client. */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** Returns false when the id already has a receiver, which is then kept. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The ids that have a receiver, which the server tells each client. */
    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /**
     * Hands a payload that arrived from a client to its receiver; the host program calls it on the
     * server thread. Returns false when nothing receives it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(T payload, Context context) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) {
            return false;
        }
        handler.receive(payload, context);
        return true;
    }

    /** Whether the player's client said it receives this payload type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && player.connection.canReceive(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (PayloadTypeRegistry.clientboundPlay().codec(payload.type().id()) == null) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered as clientbound");
        }
        if (player.connection != null) {
            player.connection.send(payload);
        }
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The player the payload came from and their server. */
    public record Context(ServerPlayer player, MinecraftServer server) {
    }
}
