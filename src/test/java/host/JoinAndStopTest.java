/*
 * Drives a real server through TestPlayer connections to check cast bookkeeping. A player who
 * joins after a cast went live is sent its CastState and then gets the caster's chunks as
 * ViewChunks. A server restarted over the same folder reports that nobody is streaming. goLive
 * connects a player, sends StartCast and returns only once a live CastState comes back.
 */
package host;

import com.braritor.broadcat2.net.Broadcat2Payloads.CastChunk;
import com.braritor.broadcat2.net.Broadcat2Payloads.CastState;
import com.braritor.broadcat2.net.Broadcat2Payloads.StartCast;
import com.braritor.broadcat2.net.Broadcat2Payloads.ViewChunk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Join and stop bookkeeping, through the server program. */
class JoinAndStopTest {
    @TempDir
    Path dir;

    private static TestPlayer goLive(ServerMain server, String name) throws Exception {
        TestPlayer caster = new TestPlayer(server.port(), name);
        caster.send(new StartCast(640, 360, "Notepad"));
        // Waiting for the live state makes sure the server has registered the cast before anyone
        // else joins or chunks are sent.
        caster.await(CastState.class, CastState::live);
        return caster;
    }

    @Test
    void aLateJoinerIsToldTheCastAndWatchesIt() throws Exception {
        ServerMain server = ServerMain.start(0, dir);
        try (TestPlayer alice = goLive(server, "Alice"); TestPlayer bob = new TestPlayer(server.port(), "Bob")) {
            // The first CastState Bob receives must already describe Alice's cast.
            CastState told = bob.await(CastState.class, s -> true);
            assertEquals(new CastState(true, "Alice", 640, 360, "Notepad"), told);
            // A single-chunk frame with id 7 must reach Bob with the same two bytes.
            alice.send(new CastChunk(7, 0, 1, 0, new byte[] {9, 8}));
            ViewChunk chunk = bob.await(ViewChunk.class, c -> c.frameId() == 7);
            assertArrayEquals(new byte[] {9, 8}, chunk.data());
        } finally {
            server.stop();
        }
    }

    @Test
    void aRestartedServerForgetsTheCaster() throws Exception {
        ServerMain server = ServerMain.start(0, dir);
        try (TestPlayer carol = goLive(server, "Carol")) {
            assertTrue(server.runCommand("broadcat2admin").get(0).startsWith("Carol is streaming Notepad"));
            // The server stops while Carol is still connected, so nothing ends her cast before the
            // stop.
            server.stop();
        }
        // Restarts over the same folder: whatever was saved must not bring the caster back.
        server = ServerMain.start(0, dir);
        try {
            assertEquals(List.of("Nobody is streaming."), server.runCommand("broadcat2admin"));
        } finally {
            server.stop();
        }
    }
}
