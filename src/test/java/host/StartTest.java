/*
 * Starts one server and one in-process client for the whole class and checks the mod's start-up
 * wiring through them: the screen block, its item and block entity in the registries, the
 * direction each payload is registered in, the creative tab entry, server and player commands,
 * codec round trips, config clamping and key handling. Because the client is shared, tests see
 * each other's chat and screen state, so they search chat or compare its size rather than
 * expecting exact contents.
 */
package host;

import com.braritor.broadcat2.Broadcat2Blocks;
import com.braritor.broadcat2.block.ScreenBlock;
import com.braritor.broadcat2.client.Broadcat2Client;
import com.braritor.broadcat2.client.Broadcat2Config;
import com.braritor.broadcat2.client.Broadcat2Panel;
import com.braritor.broadcat2.client.TheaterScreen;
import com.braritor.broadcat2.net.Broadcat2Payloads;
import com.braritor.broadcat2.net.Broadcat2Payloads.CastChunk;
import com.braritor.broadcat2.net.Broadcat2Payloads.CastState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The start job (server and client entrypoints through the loader) and the client start job; one client per JVM. */
class StartTest {
    @TempDir
    static Path dir;
    private static ServerMain server;
    private static ClientMain client;
    private static Path configFile;

    @BeforeAll
    static void start() throws Exception {
        server = ServerMain.start(0, dir.resolve("server"));
        // Inside the client's own directory; the config test reads the file that start-up wrote
        // here.
        configFile = dir.resolve("Alice/config/broadcat2.json");
        // Started after the server so it has a port to connect to.
        client = ClientMain.start(server.port(), "Alice", dir.resolve("Alice"));
    }

    @AfterAll
    static void stop() {
        client.quit();
        server.stop();
    }

    @Test
    void startRegistersBlockPayloadsTabAndCommands() throws Exception {
        var block = BuiltInRegistries.BLOCK.getValue(Broadcat2Blocks.SCREEN_ID);
        assertInstanceOf(ScreenBlock.class, block);
        // The item under the same id must wrap this very block instance, not just an equal one.
        assertSame(block, ((BlockItem) BuiltInRegistries.ITEM.getValue(Broadcat2Blocks.SCREEN_ID)).getBlock());
        var entity = BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(Broadcat2Blocks.SCREEN_ID);
        // The block entity type must exist and accept the block's default state.
        assertTrue(entity != null && entity.isValid(block.defaultBlockState()));

        // Simple names of the payload classes sent from client to server; every other nested class
        // is expected to be clientbound.
        Set<String> serverbound = Set.of("StartCast", "StopCast", "CastChunk", "Watching", "Reception", "CastAudio", "NeedKeyframe");
        // Every nested class of Broadcat2Payloads is treated as a payload, so each must have
        // static TYPE and CODEC fields or getField throws.
        for (Class<?> payload : Broadcat2Payloads.class.getDeclaredClasses()) {
            var id = ((CustomPacketPayload.Type<?>) payload.getField("TYPE").get(null)).id();
            Object codec = payload.getField("CODEC").get(null);
            boolean up = serverbound.contains(payload.getSimpleName());
            // The very codec object must be registered in its own direction and be absent from the
            // other, with the id as the failure message.
            assertSame(codec, (up ? PayloadTypeRegistry.serverboundPlay() : PayloadTypeRegistry.clientboundPlay()).codec(id), id.toString());
            assertNull((up ? PayloadTypeRegistry.clientboundPlay() : PayloadTypeRegistry.serverboundPlay()).codec(id), id.toString());
        }

        List<ItemStack> tab = new ArrayList<>();
        // Fires the functional-blocks tab event into a list, capturing the stacks the mod adds.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS).invoker().modifyOutput(tab::add);
        assertTrue(tab.stream().anyMatch(stack -> stack.getItem() == Broadcat2Blocks.SCREEN_ITEM));

        // With nobody casting, the server command answers with exactly this one line.
        assertEquals(List.of("Nobody is streaming."), server.runCommand("broadcat2admin"));
        client.input("/broadcat2 help");
        assertTrue(client.chat().stream().anyMatch(line -> line.contains("Broadcat2 — click any line to run it")), client.chat().toString());
    }

    @Test
    void payloadsSurviveTheirCodecsAndLongTitlesNeedTrimming() {
        // Negative ids and a negative byte check that the codec keeps signs.
        CastChunk chunk = roundTrip(CastChunk.CODEC, new CastChunk(-3, 2, 5, 1, new byte[] {1, -2, 3}));
        assertEquals(List.of(-3, 2, 5, 1), List.of(chunk.frameId(), chunk.chunk(), chunk.chunks(), chunk.layer()));
        assertArrayEquals(new byte[] {1, -2, 3}, chunk.data());
        // The dash and umlaut check that non-ASCII text survives the string encoding.
        CastState state = new CastState(true, "Alice", 1280, 720, "Notepad — ü");
        assertEquals(state, roundTrip(CastState.CODEC, state));

        String title = "t".repeat(121);
        // The codec refuses a 121-character title, while Broadcat2Payloads.title shortens it to
        // 119 characters plus an ellipsis, 120 in all.
        assertThrows(RuntimeException.class, () -> roundTrip(CastState.CODEC, new CastState(true, "Alice", 16, 16, title)));
        String trimmed = roundTrip(CastState.CODEC, new CastState(true, "Alice", 16, 16, Broadcat2Payloads.title(title))).title();
        assertEquals("t".repeat(119) + "…", trimmed);
    }

    /**
     * Decodes from a new buffer built from the written bytes, so the result depends only on what
     * was encoded.
     */
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, value);
        return codec.decode(new RegistryFriendlyByteBuf(buffer.toByteArray()));
    }

    @Test
    void clientStartWritesTheConfigAndClampsWhatItReads() throws Exception {
        // The file start-up wrote holds fps 20.
        JsonObject written = JsonParser.parseString(Files.readString(configFile)).getAsJsonObject();
        assertEquals(20, written.get("fps").getAsInt());

        // fps 99 is above its range and maxWidth 10 below it; load clamps them to 30 and 128 and
        // writes the clamped values back to the file.
        Files.writeString(configFile, "{\"fps\": 99, \"maxWidth\": 10}");
        Broadcat2Config.load();
        assertEquals(30, Broadcat2Config.get().fps);
        assertEquals(128, Broadcat2Config.get().maxWidth);
        JsonObject rewritten = JsonParser.parseString(Files.readString(configFile)).getAsJsonObject();
        assertEquals(List.of(30, 128), List.of(rewritten.get("fps").getAsInt(), rewritten.get("maxWidth").getAsInt()));
    }

    @Test
    void jAndKOpenTheirScreensAndNoKeyBroadcasts() {
        // J opens the panel and ESCAPE closes it; K opens the theater screen and a second K closes
        // it, leaving no screen.
        client.input("key J");
        assertInstanceOf(Broadcat2Panel.class, client.client().screen);
        client.input("key ESCAPE");
        client.input("key K");
        assertInstanceOf(TheaterScreen.class, client.client().screen);
        client.input("key K");
        assertNull(client.client().screen);

        // Chat size before the key presses, so any line a key adds is caught.
        int chat = client.chat().size();
        // Letters other than J and K, digits, space, editing and arrow keys and F1 must neither
        // start the broadcaster nor add chat.
        for (String key : "A B C D E F G H I L M N O P Q R S T U V W X Y Z 0 1 2 3 4 5 6 7 8 9 SPACE ENTER TAB BACKSPACE UP DOWN LEFT RIGHT F1".split(" ")) {
            client.input("key " + key);
        }
        assertFalse(Broadcat2Client.broadcaster().isRunning());
        assertEquals(chat, client.chat().size(), client.chat().toString());
    }
}
