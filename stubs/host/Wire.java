// Stand-in host: the wire protocol between this project's ServerMain and ClientMain; not part of Minecraft.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Message kinds and value conversions of the host wire protocol: plain TCP, each message a
 * writeUTF(kind) followed by its fields.
 */
public final class Wire {
    // client -> server
    public static final String HELLO = "hello";
    public static final String COMMAND = "command";
    public static final String POS = "pos";
    public static final String PLACE = "place";
    public static final String USE = "use";
    public static final String QUIT = "quit";
    // server -> client
    public static final String WELCOME = "welcome";
    public static final String PLAYERS = "players";
    public static final String CHAT = "chat";
    public static final String BLOCK = "block";
    // both ways
    public static final String PAYLOAD = "payload";

    /** Largest payload body accepted from the wire, as in Minecraft: from a client, and from the server. */
    private static final int MAX_SERVERBOUND_BYTES = 32767;
    private static final int MAX_PAYLOAD_BYTES = 1 << 20;

    private Wire() {
    }

    /** {"text", "color" (ChatFormatting name), "extra" [children]}. */
    public static String componentToJson(Component component) {
        return componentTree(component).toString();
    }

    private static JsonObject componentTree(Component component) {
        JsonObject json = new JsonObject();
        // Only the text, the color and the children are carried over; other style such as bold,
        // italic or click and hover events is dropped. Minecraft's own component serialization
        // keeps those.
        json.addProperty("text", component.text());
        Style style = component.getStyle();
        if (style.getColor() != null) {
            json.addProperty("color", style.getColor().name());
        }
        if (!component.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            component.getSiblings().forEach(sibling -> extra.add(componentTree(sibling)));
            json.add("extra", extra);
        }
        return json;
    }

    public static MutableComponent componentFromJson(String json) {
        return componentFromTree(JsonParser.parseString(json).getAsJsonObject());
    }

    private static MutableComponent componentFromTree(JsonObject json) {
        MutableComponent component = Component.literal(json.get("text").getAsString());
        Style style = Style.EMPTY;
        if (json.has("color")) {
            style = style.withColor(ChatFormatting.valueOf(json.get("color").getAsString()));
        }
        component.setStyle(style);
        if (json.has("extra")) {
            json.getAsJsonArray("extra").forEach(e -> component.append(componentFromTree(e.getAsJsonObject())));
        }
        return component;
    }

    /** A JSON object of the tag's integer values. */
    public static String tagToJson(CompoundTag tag) {
        JsonObject json = new JsonObject();
        for (String key : tag.keySet()) {
            // Only integer values are carried over, and tagFromJson puts each one back with
            // putInt. A tag holding strings, lists or nested compounds therefore cannot round-trip
            // the way it does through Minecraft's NBT encoding.
            json.addProperty(key, tag.getIntOr(key, 0));
        }
        return json.toString();
    }

    public static CompoundTag tagFromJson(String json) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            tag.putInt(entry.getKey(), entry.getValue().getAsInt());
        }
        return tag;
    }

    /** {@code id|prop=value,prop=value}, e.g. {@code broadcat2:screen|facing=north}. */
    public static String stateToString(BlockState state) {
        List<String> values = new ArrayList<>();
        state.getValues().forEach((property, value) -> values.add(property.getName() + "=" + valueName(property, value)));
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()) + "|" + String.join(",", values);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    /** The state a {@link #stateToString} text names; unknown blocks, properties or values throw. */
    public static BlockState stateFromString(String text) {
        int bar = text.indexOf('|');
        String id = bar < 0 ? text : text.substring(0, bar);
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
        if (block == null) {
            throw new IllegalArgumentException("Unknown block " + id);
        }
        BlockState state = block.defaultBlockState();
        if (bar >= 0 && bar + 1 < text.length()) {
            for (String pair : text.substring(bar + 1).split(",")) {
                String[] parts = pair.split("=", 2);
                Property<?> property = block.getStateDefinition().getProperty(parts[0]);
                if (property == null || parts.length < 2) {
                    throw new IllegalArgumentException("Bad property " + pair + " for " + id);
                }
                state = withValue(state, property, parts[1]);
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        return state.setValue(property, property.getValue(name)
            .orElseThrow(() -> new IllegalArgumentException("Bad value " + name + " for " + property.getName())));
    }

    /** The payload's bytes through the codec registered for its id in that direction. */
    public static byte[] encode(PayloadTypeRegistry registry, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        codec(registry, payload.type().id()).encode(buffer, payload);
        return buffer.toByteArray();
    }

    /** Decodes with the registered codec; bytes left over are an error, as is an unknown id. */
    public static CustomPacketPayload decode(PayloadTypeRegistry registry, Identifier id, byte[] data) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(data);
        CustomPacketPayload payload = codec(registry, id).decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " has " + buffer.readableBytes() + " bytes left over");
        }
        return payload;
    }

    @SuppressWarnings("unchecked")
    private static StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec(PayloadTypeRegistry registry, Identifier id) {
        StreamCodec<?, ?> codec = registry.codec(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload " + id + " is not registered");
        }
        return (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codec;
    }

    /** Writes a whole "payload" message: kind, id, length, bytes. The caller flushes. */
    public static void writePayload(DataOutputStream out, PayloadTypeRegistry registry, CustomPacketPayload payload) throws IOException {
        byte[] data = encode(registry, payload);
        out.writeUTF(PAYLOAD);
        out.writeUTF(payload.type().id().toString());
        out.writeInt(data.length);
        out.write(data);
    }

    /** Reads the rest of a "payload" message, after its kind, and decodes it. */
    public static CustomPacketPayload readPayload(DataInputStream in, PayloadTypeRegistry registry) throws IOException {
        Identifier id = Identifier.parse(in.readUTF());
        int length = in.readInt();
        int max = registry == PayloadTypeRegistry.serverboundPlay() ? MAX_SERVERBOUND_BYTES : MAX_PAYLOAD_BYTES;
        if (length < 0 || length > max) {
            throw new IOException("Payload " + id + " has a bad length " + length);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return decode(registry, id, data);
    }
}
