// Stand-in for Minecraft's ByteBufCodecs, written for this project's build and host programs; not the real class.
package net.minecraft.network.codec;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<RegistryFriendlyByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public Boolean decode(RegistryFriendlyByteBuf buffer) {
            return buffer.readBoolean();
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, Boolean value) {
            buffer.writeBoolean(value);
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(RegistryFriendlyByteBuf buffer) {
            return buffer.readVarInt();
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, Integer value) {
            buffer.writeVarInt(value);
        }
    };

    private ByteBufCodecs() {
    }

    /** UTF-8 text of at most {@code maxChars} characters, refused both ways when longer. */
    public static StreamCodec<RegistryFriendlyByteBuf, String> stringUtf8(int maxChars) {
        return new StreamCodec<>() {
            @Override
            public String decode(RegistryFriendlyByteBuf buffer) {
                return buffer.readUtf(maxChars);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, String value) {
                buffer.writeUtf(value, maxChars);
            }
        };
    }

    /** At most {@code max} bytes, refused both ways when longer. */
    public static StreamCodec<RegistryFriendlyByteBuf, byte[]> byteArray(int max) {
        return new StreamCodec<>() {
            @Override
            public byte[] decode(RegistryFriendlyByteBuf buffer) {
                return buffer.readByteArray(max);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, byte[] value) {
                buffer.writeByteArray(value, max);
            }
        };
    }
}
