/*
 * Checks how StreamPlayer rebuilds a JPEG frame from three ViewChunk slices. A frame counts as
 * received only once every distinct chunk index has arrived, in any order. Frame ids older than a
 * completed frame are ignored, and a newer id throws away a partial frame. setUp encodes one small
 * image and splits it into three slices that every test shares. send feeds the chosen slices, and
 * awaitSubmitted polls until the decoded frame has been passed on.
 */
package com.braritor.broadcat2.client;

import com.braritor.broadcat2.client.capture.FrameCodec;
import com.braritor.broadcat2.net.Broadcat2Payloads.ViewChunk;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class StreamPlayerTest {
    @TempDir
    static Path config;
    private static byte[][] parts;

    @BeforeAll
    static void setUp() {
        FabricLoader.getInstance().setConfigDir(config);
        byte[] jpeg = new FrameCodec().encode(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), 1280, 720, 0.8f);
        // This is the ceiling of length/3, so three slices cover every byte and the last one may
        // be shorter. For example, 100 bytes give a size of 34 and slices of 34, 34 and 32.
        int size = (jpeg.length + 2) / 3;
        parts = new byte[3][];
        for (int i = 0; i < 3; i++) parts[i] = Arrays.copyOfRange(jpeg, i * size, Math.min(jpeg.length, (i + 1) * size));
    }

    private static void send(StreamPlayer player, int frame, int... chunks) {
        // The chunk index also picks the slice, and every chunk states a total of three chunks.
        for (int c : chunks) player.accept(new ViewChunk(frame, c, 3, 0, parts[c]));
    }

    private static void awaitSubmitted(StreamPlayer player, long count) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, because submitted can lag behind
        // received; received is checked straight after accept.
        for (int i = 0; i < 250 && player.submitted() < count; i++) Thread.sleep(20);
        assertEquals(count, player.submitted());
        assertTrue(player.hasPending());
    }

    @Test
    void chunksOutOfOrderCompleteAFrame() throws Exception {
        StreamPlayer player = new StreamPlayer();
        send(player, 5, 2, 0);
        assertEquals(0, player.received());
        send(player, 5, 1);
        assertEquals(1, player.received());
        // Joined by index, not arrival, or the bytes would not decode.
        awaitSubmitted(player, 1);
    }

    @Test
    void aRepeatedChunkDoesNotCompleteAFrameEarly() throws Exception {
        StreamPlayer player = new StreamPlayer();
        // Chunk 1 arrives twice: that is three arrivals but only two distinct indices, so the
        // frame is still incomplete.
        send(player, 1, 0, 1, 1);
        assertEquals(0, player.received());
        send(player, 1, 2);
        assertEquals(1, player.received());
        awaitSubmitted(player, 1);
    }

    @Test
    void olderFramesAreIgnoredAndNewerOnesAbandonAPartialFrame() throws Exception {
        StreamPlayer player = new StreamPlayer();
        send(player, 7, 0, 1, 2);
        awaitSubmitted(player, 1);
        // Frame 6 is older than the completed frame 7, so all three of its chunks are ignored.
        send(player, 6, 0, 1, 2);
        assertEquals(1, player.received());

        send(player, 8, 0, 1);
        send(player, 9, 2);
        send(player, 8, 2);
        // Frame 9 dropped frame 8's first chunks; frame 8's last one starts it over.
        assertEquals(1, player.received());
        send(player, 8, 0, 1);
        assertEquals(2, player.received());
        awaitSubmitted(player, 2);
    }
}
