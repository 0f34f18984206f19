/*
 * Types /broadcat2 commands into a client program connected to a server program, both started once
 * for the class, and checks the printed replies and the saved config file. The config file is
 * written before the client starts with only receiveEvery set, so the status can show a reception
 * no subcommand produces. run returns just the lines printed after its command by comparing the
 * output size before and after, so it counts on the reply being printed by the time input returns.
 * All tests share one client and one config, so a setting one test leaves in place is still there
 * for the next.
 */
package com.braritor.broadcat2.client;

import com.braritor.broadcat2.client.capture.FrameCodec;
import com.braritor.broadcat2.net.Broadcat2Payloads.CastChunk;
import com.braritor.broadcat2.net.Broadcat2Payloads.CastState;
import com.braritor.broadcat2.net.Broadcat2Payloads.StartCast;
import com.braritor.broadcat2.net.Broadcat2Payloads.StopCast;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.ClientMain;
import host.ServerMain;
import host.TestPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** /broadcat2 typed into the client program, connected to the server program. */
class Broadcat2CommandsTest {
    /**
     * Device names passed in audio commands and expected back in replies.
     */
    private static final String MIC = "Microphone (stand-in)";
    private static final String LOOPBACK = "Stereo Mix (stand-in)";
    @TempDir
    static Path dir;
    private static Path config;
    private static ServerMain server;
    private static ClientMain client;

    @BeforeAll
    static void start() throws Exception {
        // Under the same directory the client program is started in, so the client reads and
        // writes this file.
        config = dir.resolve("client/config/broadcat2.json");
        Files.createDirectories(config.getParent());
        // A reception no subcommand sets, to see status word it.
        Files.writeString(config, "{\"receiveEvery\": 8}");
        server = ServerMain.start(0, dir.resolve("server"));
        client = ClientMain.start(server.port(), "Kay", dir.resolve("client"));
    }

    @AfterAll
    static void stop() {
        client.quit();
        server.stop();
    }

    /** What the line printed. */
    private static String run(String line) {
        // Lines already printed are skipped, leaving only this command's output.
        int before = client.output().size();
        client.input(line);
        List<String> out = client.output();
        return String.join("\n", out.subList(before, out.size()));
    }

    private static JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(config)).getAsJsonObject();
    }

    @Test
    void aTypedSettingIsSavedAndTheReplySaysTheStoredValue() throws Exception {
        // The reply, the saved file and the status line all show the stored value 15.
        assertTrue(run("/broadcat2 fps 15").contains("[chat] Streaming at 15 frames per second."));
        assertEquals(15, saved().get("fps").getAsInt());
        assertTrue(run("/broadcat2 fps").contains("[chat] frame rate: 15 per second"));
    }

    @Test
    void startAndStopNeverToggleTheWrongWay() {
        Broadcaster broadcaster = Broadcat2Client.broadcaster();
        // Stop while not streaming only says so, and start while streaming only says it is already
        // streaming; neither toggles the broadcaster.
        assertTrue(run("/broadcat2 stop").contains("[chat] You are not streaming."));
        assertFalse(broadcaster.isRunning());
        run("/broadcat2 monitor 0");
        run("/broadcat2 start");
        // The server reports the cast with "monitor 0" as its title, set by the monitor command
        // above.
        TestPlayer.await(() -> server.runCommand("broadcat2admin").toString().contains("Kay is streaming monitor 0"),
                "the server to see the cast");
        assertTrue(run("/broadcat2 start").contains("[chat] Already streaming monitor 0."));
        assertTrue(broadcaster.isRunning());
        run("/broadcat2 stop");
        assertFalse(broadcaster.isRunning());
    }

    @Test
    void refusedInputsChangeNothing() throws Exception {
        String before = Files.readString(config);
        assertTrue(run("/broadcat2 preset nonsense")
                .contains("[chat] No preset called \"nonsense\". Try: low, medium, high, max"));
        for (String args : List.of("fps 99", "fps 0", "size 100 900", "size 1600 2000", "quality 1.5",
                "volume 3", "range 2", "bitrate 100", "bitrate 9000", "monitor 9", "crop 0 -1 0 0")) {
            String reply = run("/broadcat2 " + args);
            assertTrue(reply.contains("must be at"), args + ": " + reply);
        }
        assertEquals(before, Files.readString(config));
    }

    @Test
    void aMicrophoneNeedsItsOwnCommandAndEveryOtherAudioSettingWithdrawsIt() throws Exception {
        run("/broadcat2 audio system");
        String before = Files.readString(config);
        // Naming the microphone through audio device is refused with a clickable hint to the
        // microphone subcommand; the file stays as it was and the sound stays "system".
        assertTrue(run("/broadcat2 audio device " + MIC).contains("[chat]   /broadcat2 audio microphone " + MIC
                + " [run: /broadcat2 audio microphone " + MIC + "]"));
        assertEquals(before, Files.readString(config));
        assertTrue(run("/broadcat2").contains("sound: everything, including voice chat,"));

        assertTrue(run("/broadcat2 audio microphone " + MIC)
                .contains("[chat] Your MICROPHONE (" + MIC + ") will now go out to everyone"));
        assertTrue(run("/broadcat2").contains("[chat]   MICROPHONE streaming is allowed."));
        Map<String, String> described = Map.of("off", "off", "auto", "system sound (auto)",
                "system", "everything, including voice chat", "window", "just the streamed program",
                "device " + LOOPBACK, LOOPBACK);
        for (Map.Entry<String, String> setting : described.entrySet()) {
            // Each setting is tried from a state where the microphone is allowed, so its
            // withdrawal is seen every time.
            run("/broadcat2 audio microphone " + MIC);
            assertTrue(saved().get("allowMicrophone").getAsBoolean());
            run("/broadcat2 audio " + setting.getKey());
            assertFalse(saved().get("allowMicrophone").getAsBoolean(), setting.getKey());
            // A later setting that clamps the config keeps the sound setting as it is.
            run("/broadcat2 range 64");
            String status = run("/broadcat2");
            assertTrue(status.contains("[chat]   sound: " + setting.getValue() + ", audible within 64 blocks"), status);
            assertFalse(status.contains("MICROPHONE"), setting.getKey());
        }
    }

    @Test
    void receiveTellsTheServerAtOnce() throws Exception {
        // "one frame in 8" comes from the receiveEvery written before the client started.
        assertTrue(run("/broadcat2").contains("[chat]   watch streams: on, one frame in 8"));
        String full = run("/broadcat2 receive full");
        assertTrue(full.contains("[chat] Receiving every frame."));
        assertFalse(full.contains("Less to download"));
        assertTrue(run("/broadcat2 receive half").contains("[chat] Receiving half the frames.\n[chat]   Less to download"));
        assertTrue(run("/broadcat2 receive quarter").contains("[chat] Receiving a quarter of the frames."));
        assertTrue(run("/broadcat2").contains("[chat]   watch streams: on, a quarter of the frames"));

        // A real JPEG, so the client can decode each relayed frame and count it.
        byte[] jpeg = new FrameCodec().encode(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), 64, 36, 0.8f);
        // K opens the stream view, so the client is watching while Cat casts.
        client.input("key K");
        try (TestPlayer cat = new TestPlayer(server.port(), "Cat")) {
            cat.send(new StartCast(64, 36, "a test"));
            cat.await(CastState.class, CastState::live);
            long before = StreamPlayer.local().received();
            // Nine layer-less frames, ids 0 to 8; with a quarter only ids whose id mod 4 is 0
            // reach the client: 0, 4 and 8.
            for (int id = 0; id <= 8; id++) cat.send(new CastChunk(id, 0, 1, -1, jpeg));
            // The end of the cast reaches the client after every frame relayed before it.
            cat.send(new StopCast());
            TestPlayer.await(() -> client.output().contains("[chat] Cat ended the stream."), "the end of the cast");
            assertEquals(before + 3, StreamPlayer.local().received(), "frames 0, 4 and 8");
        }
    }
}
