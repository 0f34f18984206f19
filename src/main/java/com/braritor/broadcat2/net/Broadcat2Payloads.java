/*
 * Declares the broadcat2 network payloads as records, each pairing a Type built from id() with a
 * StreamCodec that writes the fields in the order they are declared. The codecs share two size
 * caps: MAX_TITLE_CHARS for titles and MAX_CHUNK_BYTES for every byte array. Senders therefore
 * pass titles through title() and split frame or audio data before building a payload. The two
 * chunk records share one wire layout, as do the two audio records, and three records carry no
 * fields at all.
 */
package com.braritor.broadcat2.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class Broadcat2Payloads {
    /**
     * Shared by title() and by the title codecs of StartCast and CastState, so truncation and the
     * encode limit stay in step.
     */
    public static final int MAX_TITLE_CHARS = 120;
    /**
     * Upper bound enforced by every byteArray codec here. Frame data and PCM longer than this must
     * be split by the sender or encoding fails. It stays under the 32,767 bytes a payload from a
     * client may hold.
     */
    public static final int MAX_CHUNK_BYTES = 30_000;
    /**
     * Caps a title at MAX_TITLE_CHARS so it fits the title codecs, which fail on longer
     * strings. Null becomes "". A 130-char title keeps 119 chars plus "…", giving exactly 120.
     */
    public static String title(String title) { return title == null ? "" : title.length() <= MAX_TITLE_CHARS ? title : title.substring(0, MAX_TITLE_CHARS - 1) + "…"; }
    private Broadcat2Payloads() {}
    /**
     * Every payload Type lives in the broadcat2 namespace, so each path only has to be unique
     * among the records here.
     */
    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("broadcat2", path); }

    /**
     * Width and height are VAR_INTs, so small sizes stay compact: 1280 encodes in two bytes and
     * 720 in two bytes.
     */
    public record StartCast(int width, int height, String title) implements CustomPacketPayload {
        public static final Type<StartCast> TYPE = new Type<>(id("start_cast"));
        /**
         * Pass titles through title() first or encoding fails.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StartCast> CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, StartCast::width, ByteBufCodecs.VAR_INT, StartCast::height, ByteBufCodecs.stringUtf8(MAX_TITLE_CHARS), StartCast::title, StartCast::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record StopCast() implements CustomPacketPayload {
        public static final Type<StopCast> TYPE = new Type<>(id("stop_cast"));
        /**
         * A unit codec writes no bytes and always decodes to this one shared instance, so the
         * payload is identified only by its Type.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StopCast> CODEC = StreamCodec.unit(new StopCast());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * Wire order is frameId, chunk, chunks, layer, then data with its length prefix; data longer
     * than MAX_CHUNK_BYTES fails to encode, so a large frame must be spread over several payloads.
     */
    public record CastChunk(int frameId, int chunk, int chunks, int layer, byte[] data) implements CustomPacketPayload {
        public static final Type<CastChunk> TYPE = new Type<>(id("cast_chunk"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CastChunk> CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, CastChunk::frameId, ByteBufCodecs.VAR_INT, CastChunk::chunk, ByteBufCodecs.VAR_INT, CastChunk::chunks, ByteBufCodecs.VAR_INT, CastChunk::layer, ByteBufCodecs.byteArray(MAX_CHUNK_BYTES), CastChunk::data, CastChunk::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * Carries only the byte array; its length prefix and cap come from byteArray, so longer PCM
     * has to be split across several payloads.
     */
    public record CastAudio(byte[] pcm) implements CustomPacketPayload {
        public static final Type<CastAudio> TYPE = new Type<>(id("cast_audio"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CastAudio> CODEC = StreamCodec.composite(ByteBufCodecs.byteArray(MAX_CHUNK_BYTES), CastAudio::pcm, CastAudio::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * Same layout as CastAudio but a distinct Type, so the two are told apart only by their
     * identifier.
     */
    public record ViewAudio(byte[] pcm) implements CustomPacketPayload {
        public static final Type<ViewAudio> TYPE = new Type<>(id("view_audio"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ViewAudio> CODEC = StreamCodec.composite(ByteBufCodecs.byteArray(MAX_CHUNK_BYTES), ViewAudio::pcm, ViewAudio::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * Encoded as a single BOOL byte.
     */
    public record Watching(boolean watching) implements CustomPacketPayload {
        public static final Type<Watching> TYPE = new Type<>(id("watching"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Watching> CODEC = StreamCodec.composite(ByteBufCodecs.BOOL, Watching::watching, Watching::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * every is a VAR_INT, so a negative value would take the full five bytes on the wire.
     */
    public record Reception(int every) implements CustomPacketPayload {
        public static final Type<Reception> TYPE = new Type<>(id("reception"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Reception> CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, Reception::every, Reception::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record NeedKeyframe() implements CustomPacketPayload {
        public static final Type<NeedKeyframe> TYPE = new Type<>(id("need_keyframe"));
        public static final StreamCodec<RegistryFriendlyByteBuf, NeedKeyframe> CODEC = StreamCodec.unit(new NeedKeyframe());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record CastState(boolean live, String caster, int width, int height, String title) implements CustomPacketPayload {
        public static final Type<CastState> TYPE = new Type<>(id("cast_state"));
        /**
         * caster is capped at 64 chars, separately from MAX_TITLE_CHARS, and has no truncation
         * helper here, so a longer name fails to encode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CastState> CODEC = StreamCodec.composite(ByteBufCodecs.BOOL, CastState::live, ByteBufCodecs.stringUtf8(64), CastState::caster, ByteBufCodecs.VAR_INT, CastState::width, ByteBufCodecs.VAR_INT, CastState::height, ByteBufCodecs.stringUtf8(MAX_TITLE_CHARS), CastState::title, CastState::new);
        /**
         * Shared constant with live false, empty strings and a zero size; the empty strings fit
         * both string caps, so it encodes without any prep.
         */
        public static final CastState OFFLINE = new CastState(false, "", 0, 0, "");
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * Fieldless like StopCast and NeedKeyframe, written on one line but with the same members.
     */
    public record SendAFrame() implements CustomPacketPayload { public static final Type<SendAFrame> TYPE = new Type<>(id("send_a_frame")); public static final StreamCodec<RegistryFriendlyByteBuf, SendAFrame> CODEC = StreamCodec.unit(new SendAFrame()); @Override public Type<? extends CustomPacketPayload> type() { return TYPE; } }
    /**
     * Same wire layout and MAX_CHUNK_BYTES cap as CastChunk, so chunk data can be copied between
     * the two records without being split again.
     */
    public record ViewChunk(int frameId, int chunk, int chunks, int layer, byte[] data) implements CustomPacketPayload {
        public static final Type<ViewChunk> TYPE = new Type<>(id("view_chunk"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ViewChunk> CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, ViewChunk::frameId, ByteBufCodecs.VAR_INT, ViewChunk::chunk, ByteBufCodecs.VAR_INT, ViewChunk::chunks, ByteBufCodecs.VAR_INT, ViewChunk::layer, ByteBufCodecs.byteArray(MAX_CHUNK_BYTES), ViewChunk::data, ViewChunk::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
