/*
 * Runs one server and one client program for the whole class, then reads back the quads the client
 * draws for screen blocks. One test checks that a quad is Scale high and Scale times the picture's
 * aspect wide, using the blank 16:9 default, a shrink, and a submitted 1920x1080 frame. The other
 * checks that a near screen subscribes to a live cast and unsubscribes only after more than three
 * seconds away. It also checks that returning near a screen asks the caster for a frame. Both
 * tests share the client's position and placed blocks.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braritor.broadcat2.client.Broadcat2Client;
import com.braritor.broadcat2.client.StreamPlayer;
import com.braritor.broadcat2.client.capture.FrameCodec;
import com.braritor.broadcat2.net.Broadcat2Payloads;

import java.nio.file.Path;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Screens as the client program draws them, and the subscription a near screen holds. */
class ScreenRenderTest {
    @TempDir
    static Path dir;
    static ServerMain server;
    static ClientMain client;

    @BeforeAll
    static void start() throws Exception {
        server = ServerMain.start(0, dir.resolve("server"));
        client = ClientMain.start(server.port(), "Viewer", dir.resolve("client"));
    }

    @AfterAll
    static void stop() {
        client.quit();
        server.stop();
    }

    /**
     * Polls client.drawn() until some quad at pos passes the test, keeping the last match from
     * that pass; the array lets the lambda store it.
     */
    private static ClientMain.Drawn awaitQuad(BlockPos pos, Predicate<ClientMain.Drawn> test) {
        ClientMain.Drawn[] found = new ClientMain.Drawn[1];
        TestPlayer.await(() -> {
            for (ClientMain.Drawn quad : client.drawn()) if (quad.pos().equals(pos) && test.test(quad)) found[0] = quad;
            return found[0] != null;
        }, "a quad at " + pos);
        return found[0];
    }

    /** A north-facing quad: 0.02 off the face at z 3, from the block's east edge westwards, from its base up. */
    private static void assertQuad(ClientMain.Drawn quad, double width, double height) {
        // Corners run east-bottom, west-bottom, west-top, east-top. For example, Scale 5 at 16:9
        // is 8.889 wide, so x runs from 1 to −7.889.
        double[][] expected = {{1, 64}, {1 - width, 64}, {1 - width, 64 + height}, {1, 64 + height}};
        for (int i = 0; i < 4; i++) {
            Vec3 corner = quad.corners().get(i);
            assertEquals(expected[i][0], corner.x, 1e-3, "x of corner " + i);
            assertEquals(expected[i][1], corner.y, 1e-3, "y of corner " + i);
            // 2.98 is the face at z 3 less 0.02.
            assertEquals(2.98, corner.z, 1e-3, "z of corner " + i);
        }
    }

    @Test
    void theQuadIsScaleHighAndScaleTimesThePictureAspectWide() {
        BlockPos pos = new BlockPos(0, 64, 3);
        client.input("pos 0.5 64 0.5");
        client.input("place 0 64 3");
        ClientMain.Drawn blank = awaitQuad(pos, quad -> true);
        assertEquals("broadcat2:textures/block/screen_side.png", blank.texture().toString());
        // A blank screen uses the side texture and a 16:9 aspect: 5 × 16/9 ≈ 8.889 wide and 5
        // high.
        assertQuad(blank, 5 * 16 / 9.0, 5);

        client.input("use 0 64 3 sneak");
        // Two sneaking uses shrink Scale from 5 to 3.
        client.input("use 0 64 3 sneak");
        // The client's copy of the block entity follows the server's.
        assertQuad(awaitQuad(pos, quad -> quad.corners().get(2).y < 68), 3 * 16 / 9.0, 3);

        StreamPlayer.local().submit(Integer.MAX_VALUE, new FrameCodec.Pixels(1920, 1080, new int[1920 * 1080]));
        ClientMain.Drawn picture = awaitQuad(pos, quad -> quad.texture().equals(StreamPlayer.TEXTURE_ID));
        // A 1920x1080 picture gives 3 × 1920/1080 ≈ 5.333 wide at Scale 3.
        assertQuad(picture, 5.333, 3);
    }

    @Test
    void aNearScreenSubscribesAndNoneUnsubscribesAfterTheGraceTime() throws Exception {
        try (TestPlayer caster = new TestPlayer(server.port(), "Caster")) {
            caster.send(new Broadcat2Payloads.StartCast(1920, 1080, "a test"));
            // The client must see the cast as live before a near screen can subscribe.
            TestPlayer.await(Broadcat2Client::isLive, "the cast");
            client.input("place 0 64 -3");
            TestPlayer.await(Broadcat2Client::isSubscribed, "a subscription");

            long far = System.currentTimeMillis();
            // No screen is anywhere near this position.
            client.input("pos 5000 64 5000");
            long subscribedAt = far;
            // Polls for up to 8 seconds, recording the last moment the subscription was still
            // held.
            for (long t = far; Broadcat2Client.isSubscribed() && t < far + 8000; t = System.currentTimeMillis()) {
                subscribedAt = t;
                Thread.sleep(10);
            }
            assertFalse(Broadcat2Client.isSubscribed(), "unsubscribed with no screen near");
            // The subscription must last more than 3 seconds after moving away.
            assertTrue(subscribedAt - far > 3000, "held for the grace time, not " + (subscribedAt - far) + " ms");

            // Back near a screen: the server takes the new Watching(true) and asks the caster for a frame.
            int asked = caster.received(Broadcat2Payloads.SendAFrame.class).size();
            client.input("pos 0.5 64 0.5");
            TestPlayer.await(() -> caster.received(Broadcat2Payloads.SendAFrame.class).size() > asked, "a frame asked for");
            // Stops the cast and waits for the client to see it end before the caster's connection
            // closes.
            caster.send(new Broadcat2Payloads.StopCast());
            TestPlayer.await(() -> !Broadcat2Client.isLive(), "the end of the cast");
        }
    }
}
