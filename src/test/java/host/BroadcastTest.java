/*
 * Streams between real processes from end to end. setUp covers the screen with a window of one
 * solid colour and starts a server on a free port. It then launches a caster client as a child
 * process: its stdin takes commands, and its merged output lines are collected in casterOut.
 * caster sends one command and waits for its exact chat reply. await polls a condition for up to
 * 30 seconds and prints the caster's output on timeout. All tests share the one server and caster,
 * so each test starts and stops the stream itself.
 */
package host;

import com.braritor.broadcat2.client.StreamPlayer;
import com.braritor.broadcat2.client.capture.FrameCodec;
import com.braritor.broadcat2.net.Broadcat2Payloads.ViewChunk;
import com.mojang.blaze3d.textures.GpuTexture;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A caster client (a child process) streams the Xvfb screen through the server to a watcher (this JVM). */
class BroadcastTest {
    /**
     * The fill colour is compared through near, so JPEG and scaling losses of up to 12 per channel
     * still match.
     */
    private static final int COLOUR = 0x3366CC;
    @TempDir
    static Path dir;
    private static JFrame fill;
    private static ServerMain server;
    private static Process caster;
    private static Writer casterIn;
    /**
     * A copy-on-write list, because the reader thread appends to it while test threads call
     * contains.
     */
    private static final List<String> casterOut = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void setUp() throws Exception {
        // invokeAndWait makes sure the window exists before the Robot samples a pixel.
        SwingUtilities.invokeAndWait(() -> {
            fill = new JFrame();
            fill.setUndecorated(true);
            fill.getContentPane().setBackground(new Color(COLOUR));
            fill.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .getDefaultConfiguration().getBounds());
            fill.setVisible(true);
        });
        Robot robot = new Robot();
        // Waits until the screen really shows the fill colour, so the caster captures it rather
        // than an empty screen.
        await(() -> near(robot.getPixelColor(100, 100).getRGB(), COLOUR), "the filled screen");
        // The JDK's JPEG reader loads once here, so its first use does not count as a slow decode.
        FrameCodec.decodePixels(new FrameCodec().encode(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), 64, 36, 0.6f), 1);
        // Port 0 lets the server choose a free port, which is read back through port().
        server = ServerMain.start(0, dir.resolve("server"));
        // The caster runs on the same Java installation and class path as this JVM.
        caster = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "host.ClientMain", "--port", "" + server.port(),
                "--name", "Caster", "--dir", dir.resolve("caster").toString()).redirectErrorStream(true).start();
        casterIn = caster.outputWriter();
        Thread reader = new Thread(() -> {
            try {
                // Each output line is kept so caster() and the timeout message can use it.
                caster.inputReader().lines().forEach(casterOut::add);
            } catch (UncheckedIOException e) {
                // The caster is gone.
            }
        });
        // A daemon thread, so a reader still blocked on the caster's output does not keep the JVM
        // alive.
        reader.setDaemon(true);
        reader.start();
        // Commands can only be sent once the caster is on the server's player list.
        await(() -> !server.server().getPlayerList().getPlayers().isEmpty(), "the caster to join");
    }

    @AfterAll
    static void tearDown() throws Exception {
        caster.destroy();
        server.stop();
        SwingUtilities.invokeAndWait(fill::dispose);
    }

    @Test
    void theCastersScreenReachesTheWatchersTextureThroughTheServer() throws Exception {
        ClientMain watcher = ClientMain.start(server.port(), "Watcher", dir.resolve("watcher"));
        try {
            // The watcher's StreamPlayer, which lives in this JVM.
            StreamPlayer player = StreamPlayer.local();
            TestPlayer other = new TestPlayer(server.port(), "Other");
            // Monitor 5 does not exist; the one there is is streamed.
            caster("/broadcat2 monitor 5", "Will stream monitor 5.");
            // The texture check below expects these 320x180 bounds divided by the decode detail.
            caster("/broadcat2 size 320 180", "Frames will be at most 320x180.");
            caster("/broadcat2 start", "Streaming monitor 5 — everyone on the server can see this window. J to stop.");
            // A second start only reports that streaming is already under way.
            caster("/broadcat2 start", "Already streaming monitor 5.");
            // Frames reach players who watch, not the watcher with nothing open.
            await(() -> !other.received(ViewChunk.class).isEmpty(), "a frame for a watching player");
            watcher.input("blocks");
            // The watcher has not asked to watch yet, so nothing has reached its player.
            assertEquals(0, player.received());
            other.close();

            watcher.input("key K");
            await(() -> {
                if (!player.hasPicture()) return false;
                GpuTexture texture = Minecraft.getInstance().getTextureManager().getTexture(StreamPlayer.TEXTURE_ID)
                        .getTextureView().texture();
                // The decode detail may thin the picture on a busy machine.
                int d = player.detail();
                // Size times detail must give 320x180; for example, detail 2 gives a 160x90
                // texture. The middle pixel must match the fill colour.
                return texture.getWidth(0) * d == 320 && texture.getHeight(0) * d == 180
                        && near(texture.pixels()[texture.pixels().length / 2], COLOUR);
            }, "the caster's screen in the watcher's stream texture");
            watcher.input("blocks");
            assertTrue(near(watcher.shot().getRGB(480, 240), COLOUR), "the theater draws it");

            caster("/broadcat2 stop", "Stopped streaming.");
            // The end needs both the chat notice and the picture being cleared.
            await(() -> watcher.chat().contains("[chat] Caster ended the stream.") && !player.hasPicture(), "the end");
        } finally {
            watcher.quit();
        }
    }

    @Test
    void aDetailedPictureGoesOutInChunksTheServerTakes() throws Exception {
        // Noise hardly compresses: each frame is larger than one payload from a client may be.
        BufferedImage noise = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        // A fixed seed makes the noise the same on every run.
        Random random = new Random(7);
        for (int y = 0; y < 720; y++) {
            for (int x = 0; x < 1280; x++) noise.setRGB(x, y, random.nextInt(0x1000000));
        }
        // A one-element array lets the lambda assign the window.
        JFrame[] shown = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            shown[0] = new JFrame();
            shown[0].setUndecorated(true);
            shown[0].add(new JLabel(new ImageIcon(noise)));
            // Uses the same bounds as the fill window, so the noise covers the streamed screen.
            shown[0].setBounds(fill.getBounds());
            shown[0].setVisible(true);
        });
        TestPlayer other = new TestPlayer(server.port(), "Noisy");
        try {
            caster("/broadcat2 monitor 0", "Will stream monitor 0.");
            caster("/broadcat2 size 640 360", "Frames will be at most 640x360.");
            caster("/broadcat2 start", "Streaming monitor 0 — everyone on the server can see this window. J to stop.");
            // chunks() > 1 shows the caster split a frame, and the Noisy player receiving these
            // chunks shows the server forwarded them.
            await(() -> other.received(ViewChunk.class).stream().anyMatch(chunk -> chunk.chunks() > 1), "a frame in several chunks");
            caster("/broadcat2 stop", "Stopped streaming.");
        } finally {
            other.close();
            SwingUtilities.invokeAndWait(shown[0]::dispose);
        }
    }

    @Test
    void noServerWithTheModMeansNoStream() throws Exception {
        // A server without the mod: it welcomes the player but receives none of the mod's payloads.
        try (ServerSocket bare = new ServerSocket(0)) {
            // A bare server that reads two UTF strings and a count-prefixed list of UTF strings,
            // then answers WELCOME followed by a zero count.
            Thread welcome = new Thread(() -> {
                try (Socket socket = bare.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    in.readUTF();
                    in.readUTF();
                    for (int n = in.readInt(); n > 0; n--) in.readUTF();
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeUTF(Wire.WELCOME);
                    out.writeInt(0);
                    out.flush();
                    // Reading until end of stream keeps the socket open for as long as the client
                    // stays connected.
                    while (in.read() >= 0) {
                        // Until the player leaves.
                    }
                } catch (Exception e) {
                    // Closed.
                }
            });
            welcome.setDaemon(true);
            welcome.start();
            ClientMain lone = ClientMain.start(bare.getLocalPort(), "Lone", dir.resolve("watcher"));
            try {
                lone.input("/broadcat2 start");
                // The supplier builds the failure message from the chat only if the assertion
                // fails.
                assertTrue(lone.chat().contains("[chat] This server does not have Broadcat2 installed."), lone.chat()::toString);
            } finally {
                lone.quit();
            }
        }
    }

    private static void caster(String line, String reply) throws Exception {
        casterIn.write(line + "\n");
        casterIn.flush();
        // Waits for the exact reply line, so a different reply times out and prints the caster's
        // output.
        await(() -> casterOut.contains("[chat] " + reply), reply);
    }

    private static boolean near(int argb, int rgb) {
        for (int shift = 0; shift < 24; shift += 8) {
            // Compares blue, green and red in turn; alpha is never compared, because the shift
            // stops below 24. For example, 0x3A6AC8 against 0x3366CC differs by 7, 4 and 2, so it
            // counts as near.
            if (Math.abs((argb >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 12) return false;
        }
        return true;
    }

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "\n" + String.join("\n", casterOut));
            Thread.sleep(20);
        }
    }
}
