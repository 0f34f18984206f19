/*
 * Drives the client program's screens through typed key names, chat commands and clicks at widget
 * coordinates, while a bare test player, Bob, casts a solid magenta JPEG. What is drawn is checked
 * in screenshots: magenta() reads the last frame at a GUI position doubled, the GUI spanning 480
 * by 270. Each test starts from reset, which closes every screen, ends any cast and puts back the
 * preview and watch settings that tests change. until advances the client one step per poll with
 * an empty input, and awaitPicture sends a fresh frame on each poll so a picture arrives whenever
 * the client begins showing one.
 */
package com.braritor.broadcat2.client;

import static org.junit.jupiter.api.Assertions.*;

import com.braritor.broadcat2.client.Broadcat2Config.Corner;
import com.braritor.broadcat2.net.Broadcat2Payloads.CastChunk;
import com.braritor.broadcat2.net.Broadcat2Payloads.StartCast;
import com.braritor.broadcat2.net.Broadcat2Payloads.StopCast;
import host.ClientMain;
import host.ServerMain;
import host.TestPlayer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.swing.JFrame;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 16-18 through the client program's keys and clicks; Bob is a bare caster of a magenta picture. */
class ScreensTest {
    @TempDir
    static Path dir;
    static ServerMain server;
    static ClientMain client;
    static TestPlayer bob;
    /**
     * Encoded once and sent as the single chunk of every frame Bob casts.
     */
    static byte[] jpeg;
    /**
     * Counter so that each frame awaitPicture sends has a new id.
     */
    static int frame;

    @BeforeAll
    static void start() throws Exception {
        server = ServerMain.start(0, dir.resolve("server"));
        client = ClientMain.start(server.port(), "Alice", dir.resolve("client"));
        bob = new TestPlayer(server.port(), "Bob");
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        // A 4:3 picture, which the theater test needs for its side bars; 0xFF00FF is magenta.
        for (int i = 0; i < 320 * 240; i++) image.setRGB(i % 320, i / 320, 0xFF00FF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        jpeg = out.toByteArray();
    }

    @AfterAll
    static void stop() throws Exception {
        bob.close();
        client.quit();
        server.stop();
    }

    @BeforeEach
    void reset() {
        while (screen() != null) in("key ESCAPE");
        // Alice's own cast is stopped by command, Bob's by payload.
        if (Broadcat2Client.broadcaster().isRunning()) in("/broadcat2 stop");
        bob.send(new StopCast());
        // The test only starts once the client sees no cast at all.
        until(() -> !Broadcat2Client.isLive(), "no cast");
        Broadcat2Config c = Broadcat2Config.get();
        // Settings the tests switch or move are put back before each one.
        c.pictureInPicture = false;
        c.watch = true;
        c.previewCorner = Corner.TOP_LEFT.name;
        c.previewLabel = true;
        c.liveBadge = true;
        c.splitSqueeze = true;
    }

    @Test
    void panel() throws Exception {
        Broadcat2Config c = Broadcat2Config.get();
        in("key J");
        assertInstanceOf(Broadcat2Panel.class, screen());
        // The first Source row leaves no window chosen and closes the dropdown.
        row(widget("Source"), 1);
        assertEquals("", c.window);
        assertFalse(((DropdownWidget<?>) widget("Source")).isExpanded());

        // Rows: window, system, off, Stereo Mix, then the microphone only once allowed.
        row(widget("Audio"), 3);
        assertEquals("Stereo Mix (stand-in)", c.audioDevice);
        // Row 4 does nothing yet, as the microphone is not allowed, so the device stays.
        row(widget("Audio"), 4);
        assertEquals("Stereo Mix (stand-in)", c.audioDevice);
        // Row 2 is "off", which turns audio off.
        row(widget("Audio"), 2);
        assertFalse(c.audio);

        for (Broadcat2Config.Preset next : List.of(Broadcat2Config.Preset.HIGH, Broadcat2Config.Preset.MAX,
                Broadcat2Config.Preset.LOW, Broadcat2Config.Preset.MEDIUM)) {
            // A click in the middle steps to the next preset, wrapping from MAX back to LOW.
            click(widget("Quality"), 0.5);
            assertEquals(next, c.currentPreset());
        }
        // A click a quarter across sets 8 fps; one at the right end sets 30.
        click(widget("Frame rate"), 0.25);
        assertEquals(8, c.fps);
        click(widget("Frame rate"), 1);
        assertEquals(30, c.fps);

        int said = client.chat().size();
        // With no Chrome found the reply is an error in chat, and the chosen window stays empty.
        click(widget("Launch browser"), 0.5);
        assertTrue(client.chat().get(said).contains("Could not find chrome"), client.chat().toString());
        assertEquals("", c.window);

        click(widget("Corner preview"), 0.5);
        assertTrue(c.pictureInPicture);
        click(widget("Watch streams"), 0.5);
        assertFalse(c.watch);
        click(widget("Watch streams"), 0.5);
        assertTrue(c.watch);

        // Something to stream: the monitor shows a magenta window.
        JFrame shown = new JFrame();
        shown.setUndecorated(true);
        shown.getContentPane().setBackground(Color.MAGENTA);
        shown.setBounds(0, 0, 2000, 2000);
        shown.setVisible(true);
        try {
            click(widget("Start streaming"), 0.5);
            assertTrue(Broadcat2Client.broadcaster().isRunning());
            until(() -> magentaPixels() > 5000, "the live picture in the panel");
            assertTrue(client.texts().contains("Alice: monitor 0"), client.texts().toString());
            assertTrue(client.texts().contains("\u25CF LIVE"), "badge");
            AbstractWidget watch = widget("Watch streams");
            // While Alice streams, Watch streams is greyed, says why in its tooltip, and a click
            // on it changes nothing.
            assertFalse(watch.active);
            assertTrue(watch.getTooltip().message().getString().startsWith("You are streaming"));
            click(watch, 0.5);
            assertTrue(c.watch);

            // Full screen opens the theater, whose lines include the "sending ..." status; K
            // closes it.
            click(widget("Full screen"), 0.5);
            assertInstanceOf(TheaterScreen.class, screen());
            assertTrue(client.texts().stream().anyMatch(t -> t.startsWith("sending ")), client.texts().toString());
            in("key K");
            assertNull(screen());

            in("key J");
            click(widget("Stop streaming"), 0.5);
            assertFalse(Broadcat2Client.broadcaster().isRunning());
            widget("Start streaming");

            c.allowMicrophone = true;
            // The first J closes the open panel and the second builds a new one, whose Audio
            // dropdown now has the microphone row.
            in("key J");
            in("key J");
            row(widget("Audio"), 4);
            assertEquals("Microphone (stand-in)", c.audioDevice);
            click(widget("Start streaming"), 0.5);
            until(() -> client.texts().contains("\u25CF LIVE + MIC"), "the MIC badge");
            click(widget("Stop streaming"), 0.5);
        } finally {
            // Runs even when an assertion fails, so the window and the microphone permission never
            // leak into other tests.
            shown.dispose();
            c.allowMicrophone = false;
        }

        // Done and J close the panel and save what is set meanwhile.
        Path file = dir.resolve("client/config/broadcat2.json");
        // Changed while the panel is open, to see that closing it saves the change.
        c.audioVolume = 0.5f;
        click(widget("Done"), 0.5);
        assertNull(screen());
        assertTrue(Files.readString(file).contains("\"audioVolume\": 0.5"));
        in("key J");
        c.audioVolume = 0.25f;
        in("key J");
        assertNull(screen());
        assertTrue(Files.readString(file).contains("\"audioVolume\": 0.25"));
    }

    @Test
    void theater() {
        in("key K");
        assertInstanceOf(TheaterScreen.class, screen());
        // With nobody casting the theater says so and shows Offline.
        assertTrue(client.texts().containsAll(List.of("Nobody is streaming right now.", "Offline")));
        bob.send(new StartCast(320, 240, "cat video"));
        until(() -> client.texts().contains("Waiting for the first frame from Bob..."), "waiting line");
        // Opting out replaces the waiting line with the opt-out line; opting back in lets the
        // picture through.
        in("/broadcat2 watch false");
        until(() -> client.texts().contains("You have opted out of watching streams. /broadcat2 watch true"), "opt-out");
        in("/broadcat2 watch true");
        awaitPicture(240, 120);
        // 4:3 in a wide box: bars at the sides, the status bar below.
        assertFalse(magenta(40, 120));
        assertFalse(magenta(240, 262));
        assertTrue(client.texts().contains("Bob \u2014 cat video"), client.texts().toString());
        assertTrue(client.texts().stream().anyMatch(t -> t.matches("\\d+x\\d+ at \\d+ fps")));
        in("key K");
        assertNull(screen());
    }

    @Test
    void cornerPreview() {
        Broadcat2Config c = Broadcat2Config.get();
        // In GUI units; splitSqueeze off for the split checks below.
        c.previewWidth = 160;
        c.splitSqueeze = false;
        bob.send(new StartCast(320, 240, "cat video"));
        in("/broadcat2 pip true");
        assertTrue(c.pictureInPicture);
        awaitPicture(84, 64);
        assertTrue(client.texts().contains("Bob"));
        c.previewCorner = Corner.BOTTOM_RIGHT.name;
        // An empty input only advances a frame, so the moved corner is drawn.
        in("");
        assertTrue(magenta(396, 194) && !magenta(84, 64));
        // The stream takes 30% of the window at its side; the rest is the game.
        c.splitPercent = 30;
        // A point inside the stream's 30% and one in the game's part, per half: 30% of 480 is 144,
        // so the left half runs to 144 (70 in, 300 out) and the right from 336 (410 in, 180 out);
        // 30% of 270 is 81, so the top runs to 81 (40 in, 180 out) and the bottom from 189 (230
        // in, 90 out).
        int[][] inOut = {{70, 135, 300, 135}, {410, 135, 180, 135}, {240, 40, 240, 180}, {240, 230, 240, 90}};
        Corner[] halves = {Corner.LEFT_HALF, Corner.RIGHT_HALF, Corner.TOP_HALF, Corner.BOTTOM_HALF};
        for (int i = 0; i < 4; i++) {
            c.previewCorner = halves[i].name;
            in("");
            int[] p = inOut[i];
            assertTrue(magenta(p[0], p[1]) && !magenta(p[2], p[3]), halves[i].name);
        }
    }

    @Test
    void previewSettings() {
        Broadcat2Config c = Broadcat2Config.get();
        in("/broadcat2 preview");
        assertInstanceOf(PreviewSettingsScreen.class, screen());
        assertTrue(client.texts().contains("The corner preview is switched off, so nothing is showing."));
        c.pictureInPicture = true;
        in("");
        assertTrue(client.texts().stream().anyMatch(t -> t.startsWith("Nobody is streaming, so")));

        List<String> seen = new ArrayList<>();
        // Eight clicks go round every position back to top-left; Size works only in the corners,
        // Split and Shrink only in the halves.
        for (int i = 0; i < 8; i++) {
            click(widget("Position"), 0.5);
            seen.add(c.previewCorner);
            boolean half = c.previewCornerValue().isHalf();
            assertEquals(!half, widget("Size").active);
            assertEquals(half, widget("Split").active);
            assertEquals(half, widget("Shrink").active);
        }
        assertEquals(List.of("top-right", "bottom-left", "bottom-right", "left-half", "right-half", "top-half",
                "bottom-half", "top-left"), seen);

        // The Size slider spans 120 at its left end to 960 at its right.
        click(widget("Size"), 1);
        assertEquals(960, c.previewWidth);
        click(widget("Size"), 0);
        assertEquals(120, c.previewWidth);
        click(widget("Label size"), 0.3);
        assertEquals(1.5f, c.previewLabelScale);
        int split = c.splitPercent;
        click(widget("Split"), 1);
        assertEquals(split, c.splitPercent, "greyed outside a split");
        click(widget("Label:"), 0.5);
        assertFalse(c.previewLabel);
        click(widget("LIVE badge"), 0.5);
        assertFalse(c.liveBadge);

        // Four clicks from top-left: top-right, bottom-left, bottom-right, then left-half.
        for (int i = 0; i < 4; i++) click(widget("Position"), 0.5);
        assertEquals(Corner.LEFT_HALF, c.previewCornerValue());
        assertTrue(client.texts().stream().anyMatch(t -> t.startsWith("Split view:")));
        // In a half, Split works, and its right end is 75.
        click(widget("Split"), 1);
        assertEquals(75, c.splitPercent);
        click(widget("Shrink"), 0.5);
        assertFalse(c.splitSqueeze);
        click(widget("Done"), 0.5);
        assertNull(screen());

        in("key J");
        // The gear button on the panel opens the preview settings, and their Done goes back to the
        // panel.
        click(widget("\u2699"), 0.5);
        assertInstanceOf(PreviewSettingsScreen.class, screen());
        click(widget("Done"), 0.5);
        assertInstanceOf(Broadcat2Panel.class, screen());
    }

    @Test
    void splitViewDrawsTheCapturedGame() {
        bob.send(new StartCast(320, 240, "cat video"));
        // The unsplit world, kept to compare with the shrunk copy later.
        BufferedImage world = client.shot();
        Broadcat2Config c = Broadcat2Config.get();
        c.splitPercent = 50;
        c.previewCorner = Corner.LEFT_HALF.name;
        c.pictureInPicture = true;
        awaitPicture(120, 135);
        BufferedImage split = client.shot();
        // The game is drawn into the right half, fitted and centred, with black around it.
        int x = 720;
        int top = 0;
        while (top < 540 && split.getRGB(x, top) == 0xFF000000) top++;
        int bottom = 539;
        while (bottom > top && split.getRGB(x, bottom) == 0xFF000000) bottom--;
        int height = bottom - top + 1;
        // The shrunk game keeps the 960:540 shape at a width of 464: 464 × 540 / 960 = 261 rows,
        // within 3.
        assertEquals(464 * 540 / 960.0, height, 3, "shrunk height");
        for (int i : new int[] {1, 2, 3, 4, 6, 7, 8, 9}) {
            // Row i tenths down the shrunk copy against row i tenths down the full frame at its
            // middle column 480.
            int shrunk = split.getRGB(x, top + height * i / 10);
            int full = world.getRGB(480, 540 * i / 10);
            // Shifts 0, 8 and 16 compare blue, green and red, each within 12.
            for (int shift = 0; shift <= 16; shift += 8) {
                assertEquals(full >> shift & 0xFF, shrunk >> shift & 0xFF, 12, "row " + i);
            }
        }
    }

    private static void awaitPicture(int x, int y) {
        until(() -> {
            // A new frame each poll, so a frame lands whenever the client starts showing the cast.
            bob.send(new CastChunk(++frame, 0, 1, 0, jpeg));
            return magenta(x, y);
        }, "the cast's picture at " + x + "," + y);
    }

    /** Whether the last frame is magenta at a GUI position. */
    private static boolean magenta(int x, int y) {
        // Screenshot pixels are twice the GUI's in each direction.
        Color p = new Color(client.shot().getRGB(x * 2, y * 2));
        return p.getRed() > 200 && p.getGreen() < 60 && p.getBlue() > 200;
    }

    private static int magentaPixels() {
        int n = 0;
        // Every GUI position of the 480 by 270 screen, row by row.
        for (int i = 0; i < 480 * 270; i++) if (magenta(i % 480, i / 480)) n++;
        return n;
    }

    /** Polls frame by frame for up to 15 seconds. */
    private static void until(BooleanSupplier condition, String what) {
        // Each failed check feeds one empty input, so the client moves on a frame before the next
        // check.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            in("");
        }
    }

    private static void in(String line) {
        client.input(line);
    }

    private static Screen screen() {
        return client.client().screen;
    }

    private static AbstractWidget widget(String prefix) {
        return screen().children().stream().filter(w -> w.getMessage().getString().startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("no widget " + prefix));
    }

    /** Clicks a widget at a fraction of its width, halfway down. */
    private static void click(AbstractWidget w, double across) {
        // Scaling by width − 1 puts across 1 on the widget's last pixel instead of just past it.
        in("click " + (w.getX() + across * (w.getWidth() - 1)) + " " + (w.getY() + w.getHeight() / 2));
    }

    /** Opens a dropdown and clicks its row: the rows hang below it, 12 high. */
    private static void row(AbstractWidget dropdown, int row) {
        click(dropdown, 0.5);
        assertTrue(((DropdownWidget<?>) dropdown).isExpanded());
        // Row n's middle: below the dropdown's bottom, 12 per row plus 6, and 5 in from its left
        // edge.
        in("click " + (dropdown.getX() + 5) + " " + (dropdown.getY() + dropdown.getHeight() + 12 * row + 6));
    }
}
