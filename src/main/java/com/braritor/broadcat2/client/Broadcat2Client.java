/*
 * Client entry point that registers the network receivers, connection handlers, key bindings and
 * an end-of-tick loop, then keeps viewing and casting in step with the server. It shares two
 * pieces of static state: the last CastState received (read by the HUD-facing getters) and whether
 * this client has told the server it is watching. Each tick handles key presses, drives the
 * broadcaster, and may ask for a keyframe. It then reconciles the subscription and audio with what
 * is on screen, in that order, and stops a cast whose broadcaster reported an error.
 */
package com.braritor.broadcat2.client;

import com.braritor.broadcat2.Broadcat2Blocks;
import com.braritor.broadcat2.client.audio.AudioPlayback;
import com.braritor.broadcat2.client.capture.StreamBrowser;
import com.braritor.broadcat2.client.render.ScreenBlockRenderer;
import com.braritor.broadcat2.client.render.ScreenPresence;
import com.braritor.broadcat2.net.Broadcat2Payloads;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * Client half of Broadcat2.
 */
public final class Broadcat2Client implements ClientModInitializer {

    /**
     * One broadcaster per client, used both by the tick loop and by toggleBroadcast, so key and
     * command toggles act on the same capture.
     */
    private static final Broadcaster BROADCASTER = new Broadcaster();
    private static final AudioPlayback AUDIO = new AudioPlayback();

    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("broadcat2", "main"));

    private static KeyMapping panelKey;
    private static KeyMapping watchKey;
    private static KeyMapping broadcastKey;

    /**
     * Replaced whole by onState and by the disconnect handler; readers see either the old or the
     * new record, never a mix.
     */
    private static volatile Broadcat2Payloads.CastState state = Broadcat2Payloads.CastState.OFFLINE;
    /**
     * Mirrors the last Watching value sent, so updateSubscription only sends when the wanted state
     * changes.
     */
    private static boolean subscribed;
    /**
     * The name of the key that opens the theater, or null when it is unbound.
     */
    public static String watchKeyName() {
        // Null lets callers leave the key hint out rather than show an unbound key.
        if (watchKey == null || watchKey.isUnbound()) return null;
        return watchKey.getTranslatedKeyMessage().getString();
    }

    public static Broadcaster broadcaster() {
        return BROADCASTER;
    }

    public static AudioPlayback audio() {
        return AUDIO;
    }

    public static boolean isLive() {
        return state.live();
    }

    public static boolean isSubscribed() {
        return subscribed;
    }

    public static String casterName() {
        return state.caster();
    }

    public static String castTitle() {
        return state.title();
    }

    @Override
    public void onInitializeClient() {
        Broadcat2Config.load();
        Broadcat2Hud.register();
        StreamBrowser.warmUp();

        BlockEntityRenderers.register(Broadcat2Blocks.SCREEN_ENTITY, ctx -> new ScreenBlockRenderer());
        Broadcat2Commands.register();

        // Cast state changes are deferred onto the client thread through execute, so onState's
        // check-then-reset runs there.
        ClientPlayNetworking.registerGlobalReceiver(Broadcat2Payloads.CastState.TYPE,
                (payload, context) -> context.client().execute(() -> onState(payload)));
        ClientPlayNetworking.registerGlobalReceiver(Broadcat2Payloads.ViewChunk.TYPE,
                (payload, context) -> StreamPlayer.local().accept(payload));
        ClientPlayNetworking.registerGlobalReceiver(Broadcat2Payloads.SendAFrame.TYPE,
                (payload, context) -> BROADCASTER.sendAFrame());
        ClientPlayNetworking.registerGlobalReceiver(Broadcat2Payloads.ViewAudio.TYPE,
                (payload, context) -> AUDIO.accept(payload.pcm()));

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // The server counts every player who joins as a watcher, so the first tick tells it
            // Watching(false) unless frames are wanted. Every connection starts with no known screens.
            subscribed = true;
            ScreenPresence.forget();
        });
        // Leaving a server drops casting, playback, known screens and the player's last frame, so
        // the next connection starts from OFFLINE.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            BROADCASTER.stop();
            AUDIO.stop();
            state = Broadcat2Payloads.CastState.OFFLINE;
            subscribed = false;
            ScreenPresence.forget();
            client.execute(() -> StreamPlayer.local().reset());
        });

        panelKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.broadcat2.panel", InputConstants.Type.KEYSYM, InputConstants.KEY_J, CATEGORY));
        watchKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.broadcat2.watch", InputConstants.Type.KEYSYM, InputConstants.KEY_K, CATEGORY));
        // Broadcast toggling has no default key; it works only once the player binds one.
        broadcastKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.broadcat2.broadcast", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY));

        ClientTickEvents.END_CLIENT_TICK.register(Broadcat2Client::tick);
    }

    private static void tick(Minecraft client) {
        // Looping drains every press queued since the last tick, so fast double presses are not
        // lost.
        while (panelKey.consumeClick()) {
            client.setScreenAndShow(new Broadcat2Panel());
        }
        while (watchKey.consumeClick()) {
            client.setScreenAndShow(new TheaterScreen());
        }
        while (broadcastKey.consumeClick()) {
            toggleBroadcast();
        }

        BROADCASTER.tick();

        // Ask the server for a keyframe when the player wants one, unless this
        // client is the one casting.
        if (StreamPlayer.local().takeKeyframeRequest()
                && !BROADCASTER.isRunning()
                && ClientPlayNetworking.canSend(Broadcat2Payloads.NeedKeyframe.TYPE)) {
            ClientPlayNetworking.send(new Broadcat2Payloads.NeedKeyframe());
        }

        updateSubscription();
        updateAudio(client);

        // Only a running broadcaster's error is reported, so a stale error after stopping does not
        // repeat each tick.
        String error = BROADCASTER.error();
        if (error != null && BROADCASTER.isRunning()) {
            BROADCASTER.stop();
            say(Component.literal("Stream stopped: " + error).withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Toggle broadcasting and report the result in chat.
     */
    public static void toggleBroadcast() {
        if (BROADCASTER.isRunning()) {
            BROADCASTER.stop();
            say(Component.literal("Stopped streaming.").withStyle(ChatFormatting.YELLOW));
            return;
        }
        // start returns a message to show on failure, or null when capture began.
        String failure = BROADCASTER.start();
        if (failure != null) {
            say(Component.literal(failure).withStyle(ChatFormatting.RED));
            return;
        }
        say(
                Component.empty()
                        .append(Component.literal("Streaming ").withStyle(ChatFormatting.GREEN))
                        .append(Component.literal(BROADCASTER.sourceName()).withStyle(ChatFormatting.AQUA))
                        .append(Component.literal(" — everyone on the server can see this window. J to stop.")
                                .withStyle(ChatFormatting.GRAY))
        );
    }

    /**
     * Whether the caster previews their own stream locally.
     */
    public static boolean wantsLocalPreview() {
        return BROADCASTER.isRunning();
    }

    /**
     * Tell the server how often this client wants frames.
     */
    public static void sendReception() {
        if (!ClientPlayNetworking.canSend(Broadcat2Payloads.Reception.TYPE)) return;
        ClientPlayNetworking.send(new Broadcat2Payloads.Reception(Broadcat2Config.get().receiveEvery));
    }

    private static void updateAudio(Minecraft client) {
        // The caster never plays the cast back to themselves, and nothing plays without a
        // subscription and a live cast.
        boolean wanted = subscribed && state.live() && !BROADCASTER.isRunning();
        if (!wanted) {
            if (AUDIO.isRunning()) AUDIO.stop();
            return;
        }
        // If the audio line cannot start, the volume step is skipped and start is tried again next
        // tick.
        if (!AUDIO.isRunning() && !AUDIO.start()) return;
        AUDIO.setVolume(listeningVolume(client));
    }

    /**
     * How loud the cast is, given how far away the nearest screen stands.
     *
     * <p>Full volume within a quarter of the audio range, fading to silence
     * at the range itself.
     */
    private static float listeningVolume(Minecraft client) {
        Broadcat2Config config = Broadcat2Config.get();
        // The player's master sound slider scales the configured volume; before options exist it
        // counts as full.
        float master = client.options == null ? 1f : client.options.getSoundSourceVolume(SoundSource.MASTER);
        float ceiling = config.audioVolume * master;

        // With the theater or panel open, distance does not matter.
        if (TheaterScreen.isOpen() || Broadcat2Panel.isOpen()) return ceiling;

        double distance = ScreenPresence.nearestDistance();
        // MAX_VALUE means no screen is known, so the cast is silent.
        if (distance == Double.MAX_VALUE) return 0f;

        // With audioRange 48, full is 12; a screen 30 blocks away gives fade 1 - (30 - 12) / (48 -
        // 12) = 0.5, half of the ceiling.
        double full = config.audioRange * 0.25;
        if (distance <= full) return ceiling;
        if (distance >= config.audioRange) return 0f;

        double fade = 1.0 - (distance - full) / (config.audioRange - full);
        return (float) (ceiling * fade);
    }

    /**
     * Subscribe while the theater or panel is open, picture in picture shows a
     * live cast, or a screen is nearby.
     */
    private static void updateSubscription() {
        Broadcat2Config config = Broadcat2Config.get();
        boolean wanted = config.watch && (TheaterScreen.isOpen() || Broadcat2Panel.isOpen()
                || (config.pictureInPicture && isLive()) || ScreenPresence.screenNearby());
        // Turning watch off in the config makes wanted false, so a Watching(false) goes out once.
        if (wanted == subscribed) return;
        // When the server cannot take the payload, subscribed stays as it was and the change is
        // retried on the next tick.
        if (!ClientPlayNetworking.canSend(Broadcat2Payloads.Watching.TYPE)) return;

        subscribed = wanted;
        ClientPlayNetworking.send(new Broadcat2Payloads.Watching(wanted));
        // Each new subscription also restates the receive rate, since the server may not have it
        // for this connection.
        if (wanted) sendReception();
        // A caster keeps their player state because their own preview still draws from it.
        if (!wanted && !BROADCASTER.isRunning()) StreamPlayer.local().reset();
    }

    private static void onState(Broadcat2Payloads.CastState incoming) {
        // Captured before the overwrite so the not-live to live edge can be detected below.
        boolean wasLive = state.live();
        state = incoming;

        if (!incoming.live()) {
            // Throw the last frame away so a dead stream does not freeze on screen.
            StreamPlayer.local().reset();
            return;
        }

        // A cast that has just gone live starts from a clean player.
        if (!wasLive) {
            StreamPlayer.local().reset();
        }
    }

    static void say(Component message) {
        Minecraft client = Minecraft.getInstance();
        // Without a player, as on the title screen, the message is dropped.
        if (client.player != null) client.player.sendSystemMessage(message);
    }
}
