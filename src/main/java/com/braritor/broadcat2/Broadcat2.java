package com.braritor.broadcat2;

import com.braritor.broadcat2.net.Broadcat2Payloads.CastAudio;
import com.braritor.broadcat2.net.Broadcat2Payloads.CastChunk;
import com.braritor.broadcat2.net.Broadcat2Payloads.CastState;
import com.braritor.broadcat2.net.Broadcat2Payloads.NeedKeyframe;
import com.braritor.broadcat2.net.Broadcat2Payloads.Reception;
import com.braritor.broadcat2.net.Broadcat2Payloads.SendAFrame;
import com.braritor.broadcat2.net.Broadcat2Payloads.StartCast;
import com.braritor.broadcat2.net.Broadcat2Payloads.StopCast;
import com.braritor.broadcat2.net.Broadcat2Payloads.ViewAudio;
import com.braritor.broadcat2.net.Broadcat2Payloads.ViewChunk;
import com.braritor.broadcat2.net.Broadcat2Payloads.Watching;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Byte relay for Broadcat2.
 *
 * <p>One player at a time may broadcast. The server forwards that player's video chunks and audio
 * to everyone watching and keeps the forwarded video inside a per-second byte budget, shedding
 * enhancement layers first when the budget runs short.
 */
public class Broadcat2 implements ModInitializer {

    /**
     * Shared id for the registry namespace and the logger name.
     */
    public static final String MOD_ID = "broadcat2";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Ceiling on forwarded video, bytes per second. Adjustable with {@code /broadcat2admin bitrate}. */
    private static volatile int maxBytesPerSecond = 1_500_000;

    /** Largest accepted frame width or height. */
    private static final int MAX_DIMENSION = 1920;

    /**
     * UUID of the one player whose chunks and audio are relayed, or null when nobody is streaming;
     * state is kept in step with it.
     */
    private static volatile UUID caster;
    private static volatile CastState state = CastState.OFFLINE;
    private static final Set<UUID> watchers = ConcurrentHashMap.newKeySet();

    /** Per-watcher thinning factor; watchers without an entry receive everything. */
    private static final Map<UUID, Integer> reception = new ConcurrentHashMap<>();

    /** Rolling one-second budget window. */
    private static volatile long windowStart;
    /**
     * Bytes accepted in the current window. It is reset once 1000 ms have passed since
     * windowStart, so windows follow traffic rather than clock seconds.
     */
    private static volatile int windowBytes;
    /**
     * The frame currently being shed. Chunks of one frame arrive together, so once one of them goes
     * the rest must follow or the receiver is handed an incomplete frame it cannot decode.
     */
    private static volatile int droppedFrame = -1;

    /** Last time the broadcaster was asked for a frame, so requests cannot be spammed. */
    private static volatile long lastNudge;

    /** Byte ceiling on forwarded audio per second, to stop a runaway sender. */
    private static final int MAX_AUDIO_BYTES_PER_SECOND = 120_000;
    /**
     * Separate window for audio, so audio never eats into the video budget.
     */
    private static volatile long audioWindowStart;
    private static volatile int audioWindowBytes;

    @Override
    public void onInitialize() {
        // Calling into Broadcat2Blocks loads that class, whose static fields register the block,
        // item and block entity.
        Broadcat2Blocks.init();

        PayloadTypeRegistry.serverboundPlay().register(StartCast.TYPE, StartCast.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StopCast.TYPE, StopCast.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CastChunk.TYPE, CastChunk.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Watching.TYPE, Watching.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Reception.TYPE, Reception.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CastAudio.TYPE, CastAudio.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NeedKeyframe.TYPE, NeedKeyframe.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CastState.TYPE, CastState.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ViewChunk.TYPE, ViewChunk.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SendAFrame.TYPE, SendAFrame.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ViewAudio.TYPE, ViewAudio.CODEC);

        // Start and stop change the caster and broadcast chat, so they are queued onto the server
        // thread.
        ServerPlayNetworking.registerGlobalReceiver(StartCast.TYPE, (payload, context) ->
            context.server().execute(() -> startCast(context.player(), payload))
        );
        ServerPlayNetworking.registerGlobalReceiver(StopCast.TYPE, (payload, context) ->
            context.server().execute(() -> {
                // A StopCast from anyone but the current caster is ignored.
                if (context.player().getUUID().equals(caster)) endCast(context.server(), "ended the stream.");
            })
        );
        ServerPlayNetworking.registerGlobalReceiver(Watching.TYPE, (payload, context) -> {
            if (!payload.watching()) {
                watchers.remove(context.player().getUUID());
                return;
            }
            // add returns false for a player already watching. Because JOIN already adds every
            // player, this asks for a frame only after the player has sent Watching(false).
            if (watchers.add(context.player().getUUID())) {
                // A new watcher asks for a frame it can present immediately instead of waiting for
                // the broadcaster's next one.
                askForAFrame(context.server());
            }
        });
        // Any player may ask; askForAFrame's half-second limit is shared by all of them.
        ServerPlayNetworking.registerGlobalReceiver(NeedKeyframe.TYPE, (payload, context) ->
            askForAFrame(context.server())
        );
        ServerPlayNetworking.registerGlobalReceiver(Reception.TYPE, (payload, context) -> {
            // Clamped to 1..16. A value of 1 means full reception and removes the entry, so the
            // map only holds thinned viewers.
            int every = Math.clamp(payload.every(), 1, 16);
            if (every == 1) reception.remove(context.player().getUUID());
            else reception.put(context.player().getUUID(), every);
        });
        ServerPlayNetworking.registerGlobalReceiver(CastChunk.TYPE, (payload, context) ->
            relay(context.player(), payload)
        );
        ServerPlayNetworking.registerGlobalReceiver(CastAudio.TYPE, (payload, context) ->
            relayAudio(context.player(), payload)
        );

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.player;
            // Players start out as watchers and are told the current stream state.
            watchers.add(player.getUUID());
            // Only clients that registered the payload are sent it; others would not understand
            // it.
            if (ServerPlayNetworking.canSend(player, CastState.TYPE)) {
                ServerPlayNetworking.send(player, state);
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID id = handler.player.getUUID();
            watchers.remove(id);
            reception.remove(id);
            // endCast does nothing when nobody is streaming, so a disconnect after a stop is not
            // announced twice.
            if (id.equals(caster)) endCast(server, "disconnected; the stream is over.");
        });

        // Static fields outlive one server in the same process, so the stream state is cleared
        // when a server stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            caster = null;
            state = CastState.OFFLINE;
            watchers.clear();
            reception.clear();
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) ->
            dispatcher.register(buildCommand())
        );

        LOGGER.info("Broadcat2 relay ready.");
    }

    private static void startCast(ServerPlayer player, StartCast request) {
        // The current caster may send StartCast again; that replaces the state and resets the
        // budget.
        if (caster != null && !caster.equals(player.getUUID())) {
            player.sendSystemMessage(Component.literal(state.caster() + " is already streaming.")
                .withStyle(ChatFormatting.RED));
            return;
        }

        // Out-of-range sizes are clamped rather than rejected, e.g. 4000 becomes 1920 and 0
        // becomes 16.
        int width = Math.clamp(request.width(), 16, MAX_DIMENSION);
        int height = Math.clamp(request.height(), 16, MAX_DIMENSION);
        String title = request.title().isBlank() ? "a browser window" : request.title();

        caster = player.getUUID();
        state = new CastState(true, player.getGameProfile().name(), width, height, title);
        // A new stream starts with a full budget and no frame marked as shed.
        windowStart = System.currentTimeMillis();
        windowBytes = 0;
        droppedFrame = -1;

        MinecraftServer server = player.level().getServer();
        // Without a server the caster and state are still set, but nobody is told.
        if (server == null) return;
        broadcastState(server);
        server.getPlayerList().broadcastSystemMessage(
            Component.empty()
                .append(Component.literal(state.caster()).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" is now streaming ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(title).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(". Press K to watch.").withStyle(ChatFormatting.GRAY)),
            false
        );
        LOGGER.info("{} started streaming at {}x{}", state.caster(), width, height);
    }

    private static void endCast(MinecraftServer server, String reason) {
        if (caster == null) return;
        // Captured before state is reset to OFFLINE, which would lose the name.
        String who = state.caster();
        caster = null;
        state = CastState.OFFLINE;
        broadcastState(server);
        server.getPlayerList().broadcastSystemMessage(
            Component.empty()
                .append(Component.literal(who).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" " + reason).withStyle(ChatFormatting.GRAY)),
            false
        );
        LOGGER.info("Stream by {} ended: {}", who, reason);
    }

    /**
     * Forwards the broadcaster's audio to every watcher. The byte ceiling only exists to stop a
     * misbehaving sender flooding the server.
     */
    private static void relayAudio(ServerPlayer sender, CastAudio audio) {
        if (!sender.getUUID().equals(caster)) return;

        long now = System.currentTimeMillis();
        if (now - audioWindowStart >= 1000) {
            audioWindowStart = now;
            audioWindowBytes = 0;
        }
        // Bytes are counted before the check, so once over the ceiling every audio packet is
        // dropped until the window resets. For example, 4,000-byte packets let 30 through per
        // window.
        audioWindowBytes += audio.pcm().length;
        if (audioWindowBytes > MAX_AUDIO_BYTES_PER_SECOND) return;

        MinecraftServer server = sender.level().getServer();
        if (server == null) return;
        ViewAudio out = new ViewAudio(audio.pcm());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.getUUID().equals(caster)) continue;
            if (!watchers.contains(player.getUUID())) continue;
            if (!ServerPlayNetworking.canSend(player, ViewAudio.TYPE)) continue;
            ServerPlayNetworking.send(player, out);
        }
    }

    /** Asks the broadcaster for a frame, limited to one ask per half second. */
    private static void askForAFrame(MinecraftServer server) {
        if (caster == null) return;
        long now = System.currentTimeMillis();
        // One limit for all requesters, because a single fresh frame serves every watcher. The
        // slot is used up even if the broadcaster lookup below fails.
        if (now - lastNudge < 500) return;
        lastNudge = now;
        ServerPlayer broadcaster = server.getPlayerList().getPlayer(caster);
        if (broadcaster == null) return;
        if (ServerPlayNetworking.canSend(broadcaster, SendAFrame.TYPE)) {
            ServerPlayNetworking.send(broadcaster, new SendAFrame());
        }
    }

    private static void broadcastState(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (ServerPlayNetworking.canSend(player, CastState.TYPE)) {
                ServerPlayNetworking.send(player, state);
            }
        }
    }

    /**
     * Sheds by layer. With the default 1,500,000 cap, layer 2 and above stop past 1,125,000 bytes,
     * layer 1 past 1,350,000, and anything past 1,500,000. Only one frame id is remembered as shed
     * at a time.
     */
    private static void relay(ServerPlayer sender, CastChunk chunk) {
        if (!sender.getUUID().equals(caster)) return;

        // Under pressure the higher layers are dropped first and only a full budget cuts into
        // layer 0. Once a frame is shed, all of its remaining chunks go too.
        if (chunk.frameId() == droppedFrame) return;

        long now = System.currentTimeMillis();
        if (now - windowStart >= 1000) {
            windowStart = now;
            windowBytes = 0;
        }

        MinecraftServer server = sender.level().getServer();
        if (server == null) return;

        // These two checks look at bytes already sent, not at this chunk. Layer 0 and negative
        // layers pass both.
        if (chunk.layer() >= 2 && windowBytes > maxBytesPerSecond * 3L / 4L) {
            droppedFrame = chunk.frameId();
            return;
        }
        if (chunk.layer() >= 1 && windowBytes > maxBytesPerSecond * 9L / 10L) {
            droppedFrame = chunk.frameId();
            return;
        }
        // The overflowing chunk stays counted although it is dropped. For example, 1,499,000 plus
        // 2,000 gives 1,501,000, so the rest of the window is shed too.
        windowBytes += chunk.data().length;
        if (windowBytes > maxBytesPerSecond) {
            droppedFrame = chunk.frameId();
            // A shed layer-0 chunk breaks the frame, so ask the broadcaster for a fresh one.
            if (chunk.layer() == 0) askForAFrame(server);
            return;
        }

        // One payload is built and sent to every watcher.
        ViewChunk out = new ViewChunk(chunk.frameId(), chunk.chunk(), chunk.chunks(), chunk.layer(), chunk.data());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.getUUID().equals(caster)) continue;
            if (!watchers.contains(player.getUUID())) continue;
            Integer every = reception.get(player.getUUID());
            // Thinned per viewer according to their reception setting.
            if (every != null && skipFor(player, chunk, every)) continue;
            if (!ServerPlayNetworking.canSend(player, ViewChunk.TYPE)) continue;
            ServerPlayNetworking.send(player, out);
        }
    }

    /** Smallest layer that viewers on this schedule never receive. */
    private static int lowestLayerDropped(int every) {
        // Every 2 or 3 drops layers 2 and above, every 4 to 16 drops layers 1 and above, and 1
        // drops nothing.
        if (every <= 1) return Integer.MAX_VALUE;
        return every < 4 ? 2 : 1;
    }

    /**
     * Whether this viewer should be spared the chunk.
     *
     * <p>Chunks without a layer (negative) are thinned by whole frames rather than per chunk, so
     * every chunk of a kept frame gets through together.
     */
    private static boolean skipFor(ServerPlayer player, CastChunk chunk, int every) {
        // floorMod keeps the test right for negative frame ids. With every 4, frames 0, 4 and 8
        // are kept.
        if (chunk.layer() < 0) return Math.floorMod(chunk.frameId(), every) != 0;
        return chunk.layer() >= lowestLayerDropped(every);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildCommand() {
        return Commands.literal("broadcat2admin")
            .executes(context -> {
                // The status has no permission check; the cap is shown in whole kB.
                context.getSource().sendSuccess(() -> caster == null
                    ? Component.literal("Nobody is streaming.")
                    : Component.literal(state.caster() + " is streaming " + state.title()
                        + " at " + state.width() + "x" + state.height()
                        + "; cap " + (maxBytesPerSecond / 1024) + " kB/s"), false);
                return 1;
            })
            .then(Commands.literal("stop")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(context -> {
                    if (caster == null) {
                        context.getSource().sendFailure(Component.literal("Nobody is streaming."));
                        return 0;
                    }
                    endCast(context.getSource().getServer(), "was cut off by an operator.");
                    return 1;
                }))
            .then(Commands.literal("bitrate")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("kilobytesPerSecond", IntegerArgumentType.integer(50, 8000))
                    .executes(context -> {
                        // The range 50..8000 kB becomes 51,200..8,192,000 bytes. It applies from
                        // the next chunk, and the bytes already counted in this window stay.
                        maxBytesPerSecond = IntegerArgumentType.getInteger(context, "kilobytesPerSecond") * 1024;
                        context.getSource().sendSuccess(() -> Component.literal(
                            "Broadcat2 is now capped at " + (maxBytesPerSecond / 1024) + " kB/s."), true);
                        return 1;
                    })));
    }

}
