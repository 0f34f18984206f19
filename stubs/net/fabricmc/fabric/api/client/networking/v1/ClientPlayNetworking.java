// Stand-in for Fabric API's ClientPlayNetworking, written for this project's build and host programs; not the real class.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Receivers for payloads from the server, and sending payloads to it. The host connects a
 * {@link PacketSender} with the ids the server receives, and hands incoming payloads to
 * {@link #receive} on the client thread.
 */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile PacketSender sender;
    private static volatile Set<Identifier> serverReceives = Set.of();

    private ClientPlayNetworking() {
    }

    /** Returns false when the id already has a receiver, which is then kept. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The ids that have a receiver, which the client tells the server. */
    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Whether connected to a server that receives this payload type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return sender != null && serverReceives.contains(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        if (PayloadTypeRegistry.serverboundPlay().codec(payload.type().id()) == null) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered as serverbound");
        }
        PacketSender out = sender;
        if (out == null) throw new IllegalStateException("Cannot send " + payload.type().id() + " while not connected");
        out.sendPacket(payload);
    }

    /** Host: the connection that now carries payloads, and the ids its server receives; null when gone. */
    public static void connect(PacketSender connection, Set<Identifier> receivedByServer) {
        sender = connection;
        serverReceives = connection == null ? Set.of() : Set.copyOf(receivedByServer);
    }

    /** Host: hands a payload from the server to its receiver. Returns false when nothing receives it. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(T payload, Context context) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        handler.receive(payload, context);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The client the payload arrived at. */
    public record Context(Minecraft client) {
    }
}
