/*
 * Runs a server, a caster in its own JVM driven through standard input, and an in-process watcher,
 * then checks how loud and how high the sound is in the raw PCM file the watcher's speakers
 * property points at, as the watcher stands at three distances. listen cuts one second of newly
 * appended little-endian 16-bit samples, rms measures their level and hertz estimates pitch from
 * sign changes. The watcher places a block at (0, 64, 3) and stands beside it before the caster
 * starts, then steps away twice. Teardown waits for the caster process before stopping the watcher
 * and the server.
 */
package host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 13 and 14: the caster's sound reaches a watcher's speakers, by how far the nearest screen is. */
class SoundJobTest {
    /**
     * Samples per second of the PCM file; hertz multiplies crossings per sample by this to get
     * cycles per second.
     */
    private static final int RATE = 48_000;

    @Test
    void castersToneIsHeardByTheScreenAndFadesWithDistance(@TempDir Path dir) throws Exception {
        // Port 0 lets the server pick a free port, which both clients read back through
        // server.port().
        ServerMain server = ServerMain.start(0, dir.resolve("server"));
        // The caster streams monitor 0 with automatic sound, as '/broadcat2 monitor 0' and 'audio auto' leave it.
        Path casterDir = dir.resolve("caster");
        Files.createDirectories(casterDir.resolve("config"));
        Files.writeString(casterDir.resolve("config/broadcat2.json"), "{\"window\": \"\", \"audioDevice\": \"\"}");
        // The caster gets its own JVM with this classpath because StartTest allows only one client
        // per JVM; its output goes to caster.log.
        Process caster = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "host.ClientMain", "--port", "" + server.port(),
                "--name", "Alice", "--dir", casterDir.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("caster.log").toFile()).start();
        Path pcm = dir.resolve("speakers.pcm");
        // Set in this JVM after the caster has been launched without it, so only the in-process
        // watcher sees the path.
        System.setProperty("broadcat2.speakers", pcm.toString());
        ClientMain watcher = ClientMain.start(server.port(), "Bob", dir.resolve("watcher"));
        try (OutputStream stdin = caster.getOutputStream()) {
            // The block sits 3 along z from where the watcher stands, so the first listen is close
            // to it.
            watcher.input("place 0 64 3");
            watcher.input("pos 0 64 0");
            stdin.write("/broadcat2 start\n".getBytes(StandardCharsets.UTF_8));
            stdin.flush();

            // By the screen: the 440 Hz tone at full volume (amplitude 16,000, so RMS 11,314).
            long end = System.currentTimeMillis() + 30_000;
            short[] near;
            // Each listen takes about one and a half seconds; polling stops once the level passes
            // 10,000 and fails after 30 seconds.
            while (rms(near = listen(pcm)) < 10_000) {
                assertTrue(System.currentTimeMillis() < end, "no sound reached the watcher");
            }
            // Counting zero crossings over one second is coarse, so 10 Hz either way is allowed.
            assertEquals(440, hertz(near), 10);

            // At z = -27 the watcher is 30 blocks from the block at z = 3.
            watcher.input("pos 0 64 -27");
            double between = rms(listen(pcm));
            // The level must drop below 90% of the near level but stay above 2,000, showing fading
            // rather than silence.
            assertTrue(between > 2_000 && between < 0.9 * rms(near), "between a quarter of the range and it: " + between);

            // At z = -60 the distance is 63, where the test expects an RMS within 1 of zero.
            watcher.input("pos 0 64 -60");
            assertEquals(0, rms(listen(pcm)), 1, "past the range");
            stdin.write("quit\n".getBytes(StandardCharsets.UTF_8));
        } finally {
            // If the caster has not exited within ten seconds of quit it is killed, so a hung
            // child cannot outlive the test.
            if (!caster.waitFor(10, TimeUnit.SECONDS)) caster.destroyForcibly();
            watcher.quit();
            server.stop();
        }
    }

    /** Lets half a second settle, then returns what the speakers played in the next second. */
    private static short[] listen(Path pcm) throws Exception {
        Thread.sleep(500);
        // The size before the window, or 0 if the file does not exist yet; only bytes appended
        // after this point are returned.
        long from = Files.exists(pcm) ? Files.size(pcm) : 0;
        Thread.sleep(1000);
        byte[] bytes = Files.exists(pcm) ? Files.readAllBytes(pcm) : new byte[0];
        // Subtraction binds tighter than &, so the new byte count is rounded down to even,
        // dropping a trailing half sample; 96,001 new bytes give 48,000 shorts.
        ShortBuffer in = ByteBuffer.wrap(bytes, (int) from, bytes.length - (int) from & ~1)
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] out = new short[in.remaining()];
        in.get(out);
        return out;
    }

    private static double rms(short[] samples) {
        double sum = 0;
        for (short s : samples) sum += s * (double) s;
        // An empty window gives 0 instead of NaN, which the silence check relies on.
        return samples.length == 0 ? 0 : Math.sqrt(sum / samples.length);
    }

    /** The tone's frequency from its zero crossings, leaving out gaps of silence. */
    private static double hertz(short[] samples) {
        int crossings = 0;
        int sounding = 0;
        for (int i = 1; i < samples.length; i++) {
            // A sign change between neighbours is one crossing; zero counts as non-negative.
            if ((samples[i - 1] < 0) != (samples[i] < 0)) crossings++;
            if (samples[i] != 0) sounding++;
        }
        // A cycle has two crossings, and dividing by sounding samples ignores silent gaps: 880
        // crossings over 48,000 non-zero samples give 440 Hz.
        return crossings / 2.0 / sounding * RATE;
    }
}
