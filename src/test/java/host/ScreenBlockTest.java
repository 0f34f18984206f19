/*
 * Checks screen blocks through the server program, reading the lines a player is sent, each giving
 * position, block state and data. A placed screen faces its placer and starts at Scale 5. Use
 * without sneaking grows Scale by one and use with sneaking shrinks it, capped at 32, and a use
 * that changes nothing sends no update. A second test saves a level, adds an old ScreenHeight
 * entry to level.json, and checks it loads as a clamped Scale.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Screens placed, resized, saved and loaded through the server program, as players see them. */
class ScreenBlockTest {
    @TempDir
    static Path dir;

    private static void awaitBlock(TestPlayer player, String message) {
        // blocks records each block update in the order received, which the size checks below rely
        // on.
        TestPlayer.await(() -> player.blocks.contains(message), message);
    }

    @Test
    void placedFacingThePlayerAndResizedWithinOneToThirtyTwo() throws Exception {
        ServerMain server = ServerMain.start(0, dir.resolve("resize"));
        try (TestPlayer alice = new TestPlayer(server.port(), "Alice"); TestPlayer bob = new TestPlayer(server.port(), "Bob")) {
            // Alice stands north of the first block and east of the second.
            alice.pos(0.5, 64, 0.5);
            alice.place(0, 64, 3);
            alice.place(-3, 64, 0);
            awaitBlock(bob, "0 64 3 broadcat2:screen|facing=north {\"Scale\":5}");
            awaitBlock(bob, "-3 64 0 broadcat2:screen|facing=east {\"Scale\":5}");

            alice.use(0, 64, 3, false);
            awaitBlock(bob, "0 64 3 broadcat2:screen|facing=north {\"Scale\":6}");
            // true means sneaking, which shrinks Scale back from 6 to 5.
            alice.use(0, 64, 3, true);
            // Four updates so far: two placements, one grow and one shrink.
            TestPlayer.await(() -> bob.blocks.size() == 4, "the shrink");
            assertEquals("0 64 3 broadcat2:screen|facing=north {\"Scale\":5}", bob.blocks.get(3));

            // 28 uses reach 32 in 27 steps; the last changes nothing and sends nothing.
            for (int i = 0; i < 28; i++) alice.use(0, 64, 3, false);
            alice.use(0, 64, 3, true);
            awaitBlock(bob, "0 64 3 broadcat2:screen|facing=north {\"Scale\":31}");
            assertEquals("0 64 3 broadcat2:screen|facing=north {\"Scale\":32}", bob.blocks.get(bob.blocks.size() - 2));
            // 4 earlier updates, plus 27 grows from 5 to 32, plus 1 shrink to 31; the 28th grow at
            // 32 sends nothing.
            assertEquals(4 + 27 + 1, bob.blocks.size());
        } finally {
            server.stop();
        }
    }

    @Test
    void scaleIsSavedAndAnOldScreenHeightTagLoadsClamped() throws Exception {
        Path folder = dir.resolve("save");
        ServerMain first = ServerMain.start(0, folder);
        try (TestPlayer player = new TestPlayer(first.port(), "Saver")) {
            player.place(0, 64, 3);
            player.use(0, 64, 3, false);
            // Waiting for Scale 6 to be reported makes sure the server holds it before it stops
            // and saves.
            awaitBlock(player, "0 64 3 broadcat2:screen|facing=north {\"Scale\":6}");
        } finally {
            first.stop();
        }
        // A screen from an older save keeps its size as ScreenHeight.
        Path file = folder.resolve("level.json");
        JsonObject level = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // ScreenHeight 40 is above the cap, so this entry must load as Scale 32.
        level.getAsJsonArray("blocks").add(JsonParser.parseString(
            "{\"x\": 5, \"y\": 64, \"z\": 0, \"state\": \"broadcat2:screen|facing=west\", \"data\": {\"ScreenHeight\": 40}}"));
        Files.writeString(file, level.toString());

        ServerMain second = ServerMain.start(0, folder);
        try (TestPlayer player = new TestPlayer(second.port(), "Loader")) {
            // The grown screen keeps Scale 6 across the restart.
            awaitBlock(player, "0 64 3 broadcat2:screen|facing=north {\"Scale\":6}");
            awaitBlock(player, "5 64 0 broadcat2:screen|facing=west {\"Scale\":32}");
        } finally {
            second.stop();
        }
    }
}
