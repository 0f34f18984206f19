/*
 * Runs the relay end to end: one server program started for the whole class, and bare test players
 * that connect, send cast payloads and record everything sent back to them. Each test joins its
 * players through join, so leave can close them all and stop any cast, and the next test starts
 * with nobody streaming. Checks that a player received nothing are made only after sync, which
 * waits for a status reply to each player's own command, so the server has handled all that player
 * sent before. Several tests sleep first to begin fresh time windows for frame requests, bandwidth
 * or audio, because those windows belong to the server and outlive a test.
 */
package com.braritor.broadcat2;

import com.braritor.broadcat2.net.Broadcat2Payloads.*;
import host.ServerMain;
import host.TestPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The relay (Broadcat2) run by the server program, with bare test players connected. */
class RelayTest {
    /**
     * Shared by every test; it is started with port 0, and players connect to whatever port()
     * reports.
     */
    private static ServerMain server;
    /**
     * Only the players of the current test, cleared of meaning once leave has closed them.
     */
    private final List<TestPlayer> players = new ArrayList<>();

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        server = ServerMain.start(0, dir);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @AfterEach
    void leave() throws Exception {
        // Players are closed before the stop, and the stop only answers "Nobody is streaming."
        // when no cast is left, as admin shows, so it is harmless after a test that ended its own
        // cast.
        for (TestPlayer p : players) p.close();
        server.runCommand("/broadcat2admin stop");
    }

    private TestPlayer join(String name) throws Exception {
        // Every player goes through here so that leave can close it.
        TestPlayer p = new TestPlayer(server.port(), name);
        players.add(p);
        return p;
    }

    /** Joins a player and makes it the caster. */
    private TestPlayer live(String name) throws Exception {
        TestPlayer p = join(name);
        p.send(new StartCast(640, 360, "Cats"));
        // Waits for the live state that names this caster, so that chunks sent afterwards arrive
        // at a cast the server has already accepted.
        p.await(CastState.class, s -> s.live() && s.caster().equals(name));
        return p;
    }

    /** Runs the status command as each player in turn and waits for its reply, so all they sent before is handled. */
    private static void sync(TestPlayer... ps) {
        for (TestPlayer p : ps) {
            // Any chat line past this count is taken as the reply to the command below.
            int n = p.chat.size();
            p.command("/broadcat2admin");
            TestPlayer.await(() -> p.chat.size() > n, "status for " + p.name);
        }
    }

    private static void chunk(TestPlayer caster, int frame, int layer, int bytes) {
        // A single-chunk frame of zero bytes; the relay tests look only at its frame id, layer and
        // size.
        caster.send(new CastChunk(frame, 0, 1, layer, new byte[bytes]));
    }

    private static List<Integer> frames(TestPlayer p) {
        // Frame ids in arrival order, one entry per chunk, so a two-chunk frame 1 appears as 1, 1.
        return p.received(ViewChunk.class).stream().map(ViewChunk::frameId).toList();
    }

    private static CastState lastState(TestPlayer p) {
        List<CastState> states = p.received(CastState.class);
        // Null before any state has arrived, which the offline checks treat as not yet offline.
        return states.isEmpty() ? null : states.getLast();
    }

    private static String status() {
        return String.join("\n", server.runCommand("/broadcat2admin"));
    }

    @Test
    void goLive() throws Exception {
        TestPlayer ann = join("Ann"), ben = join("Ben"), cid = join("Cid");
        ann.send(new StartCast(4000, 0, "  "));
        // The state the server sends back for 4000x0 and a blank title: width brought down to
        // 1920, height raised to 16, and the blank title replaced by "a browser window".
        CastState live = new CastState(true, "Ann", 1920, 16, "a browser window");
        for (TestPlayer p : List.of(ann, ben, cid)) {
            p.await(CastState.class, live::equals);
            p.awaitChat("Ann is now streaming a browser window. Press K to watch.");
        }
        // A second player cannot start while one is live; Cid's last state stays Ann's.
        ben.send(new StartCast(640, 480, "Mine"));
        ben.awaitChat("Ann is already streaming.");
        assertEquals(live, lastState(cid));
        assertTrue(status().startsWith("Ann is streaming a browser window at 1920x16"), status());
        // The caster itself may start again with new settings, and watchers get the new state
        // without the cast ending in between.
        ann.send(new StartCast(800, 600, "Second"));
        cid.await(CastState.class, new CastState(true, "Ann", 800, 600, "Second")::equals);
    }

    @Test
    void endCast() throws Exception {
        TestPlayer dee = live("Dee"), eve = join("Eve");
        // A StopCast from a player who is not casting changes nothing; sync makes sure it was
        // handled before the status is read.
        eve.send(new StopCast());
        sync(eve);
        assertTrue(status().startsWith("Dee is streaming"), status());
        dee.send(new StopCast());
        eve.awaitChat("Dee ended the stream.");
        TestPlayer.await(() -> CastState.OFFLINE.equals(lastState(eve)), "offline");
        // The same player may cast again after ending, and closing its connection ends that cast
        // for everyone else.
        dee.send(new StartCast(64, 64, "Again"));
        eve.awaitChat("Dee is now streaming Again.");
        dee.close();
        eve.awaitChat("Dee disconnected; the stream is over.");
        TestPlayer.await(() -> CastState.OFFLINE.equals(lastState(eve)), "offline");
        assertEquals("Nobody is streaming.", status());
    }

    @Test
    void relayVideo() throws Exception {
        TestPlayer fay = live("Fay"), gus = join("Gus"), hal = join("Hal");
        // Hal opts out before any chunk is sent, and sync makes sure the opt-out is in force.
        hal.send(new Watching(false));
        sync(hal);
        fay.send(new CastChunk(7, 0, 2, 0, new byte[] {1, 2, 3}));
        fay.send(new CastChunk(7, 1, 2, 0, new byte[] {4}));
        ViewChunk first = gus.await(ViewChunk.class, c -> c.chunk() == 0);
        assertEquals(List.of(7, 0, 2, 0), List.of(first.frameId(), first.chunk(), first.chunks(), first.layer()));
        assertArrayEquals(new byte[] {1, 2, 3}, first.data());
        gus.await(ViewChunk.class, c -> c.chunk() == 1);
        // The caster never gets its own chunks back, and a player not watching gets none.
        sync(fay, hal);
        assertEquals(List.of(), fay.received(ViewChunk.class));
        assertEquals(List.of(), hal.received(ViewChunk.class));
    }

    @Test
    void relayAudio() throws Exception {
        TestPlayer ida = live("Ida"), jon = join("Jon"), kim = join("Kim");
        ida.send(new CastAudio(new byte[] {9, 8, 7}));
        assertArrayEquals(new byte[] {9, 8, 7}, jon.await(ViewAudio.class, a -> true).pcm());
        // Audio from a player who is not casting is dropped, so Kim ends with only Ida's one
        // packet, and Ida hears none of her own.
        jon.send(new CastAudio(new byte[] {5}));
        sync(jon, ida, kim);
        assertEquals(1, kim.received(ViewAudio.class).size());
        assertEquals(List.of(), ida.received(ViewAudio.class));
    }

    @Test
    void watchingAsksForAFrame() throws Exception {
        Thread.sleep(550); // a fresh half-second slot for frame requests
        TestPlayer lea = live("Lea"), max = join("Max");
        max.send(new Watching(false));
        sync(max);
        chunk(lea, 1, 0, 10);
        sync(lea, max);
        assertEquals(List.of(), frames(max));
        // Turning watching back on makes the server ask the caster for a frame; frame 1, sent
        // while Max was not watching, never reached him.
        max.send(new Watching(true));
        lea.await(SendAFrame.class, f -> true);
        chunk(lea, 2, 0, 10);
        assertEquals(2, max.await(ViewChunk.class, c -> true).frameId());
    }

    @Test
    void admin() throws Exception {
        assertEquals(List.of("Nobody is streaming."), server.runCommand("/broadcat2admin"));
        assertEquals(List.of("Nobody is streaming."), server.runCommand("/broadcat2admin stop"));
        TestPlayer ned = live("Ned"), ola = join("Ola");
        // sync waits for Ola's own status reply, which is then the last chat line and shows the
        // new cap.
        assertEquals(List.of("Broadcat2 is now capped at 500 kB/s."), server.runCommand("/broadcat2admin bitrate 500"));
        sync(ola);
        assertEquals("Ned is streaming Cats at 640x360; cap 500 kB/s", ola.chat.getLast());
        // An operator's stop ends the cast for the caster and every viewer with the same message.
        server.runCommand("/broadcat2admin stop");
        for (TestPlayer p : List.of(ned, ola)) p.awaitChat("Ned was cut off by an operator.");
        TestPlayer.await(() -> CastState.OFFLINE.equals(lastState(ola)), "offline");
    }

    /** Cap 50 kB/s = 51,200 bytes: layer >= 2 shed past 38,400, layer >= 1 past 46,080, anything past 51,200. */
    @Test
    void sheddingThresholds() throws Exception {
        server.runCommand("/broadcat2admin bitrate 50");
        TestPlayer pam = live("Pam"), quin = join("Quin");
        Thread.sleep(1000); // the window StartCast opened and the frame-request slot run out
        // One quick burst inside the window its first chunk opens.
        pam.send(new CastChunk(1, 0, 2, 0, new byte[19_200]));
        pam.send(new CastChunk(1, 1, 2, 0, new byte[19_200]));
        // The running total is 38,400 when this chunk arrives, so not yet past 3/4; it is 38,410
        // after.
        chunk(pam, 2, 2, 10); // at 3/4 exactly: kept
        pam.send(new CastChunk(3, 0, 2, 2, new byte[10])); // past 3/4: shed
        // Frame 3 is missing from the expected list, so once its layer-2 chunk is shed this
        // layer-0 chunk goes too.
        pam.send(new CastChunk(3, 1, 2, 0, new byte[10])); // the rest of frame 3 follows
        // 38,410 + 7,670 = 46,080, counting none of frame 3's bytes.
        chunk(pam, 4, 1, 7_670); // up to 9/10 exactly: kept
        chunk(pam, 5, 1, 10);
        // The total is already 46,090 before this chunk, past 46,080, so this layer-1 frame is
        // shed.
        chunk(pam, 6, 1, 10); // past 9/10: shed
        // 46,090 + 5,110 = 51,200, the cap exactly.
        chunk(pam, 7, -1, 5_110); // up to the cap exactly: kept
        chunk(pam, 8, 0, 1); // past the cap: shed, and the caster is asked for a frame
        // Frames 8 and 9 both land past the cap, yet only one SendAFrame is expected below.
        chunk(pam, 9, -1, 1);
        pam.await(SendAFrame.class, f -> true);
        Thread.sleep(1000); // the window rolls
        chunk(pam, 10, 2, 10);
        quin.await(ViewChunk.class, c -> c.frameId() == 10);
        assertEquals(List.of(1, 1, 2, 4, 5, 7, 10), frames(quin));
        assertEquals(1, pam.received(SendAFrame.class).size());
    }

    @Test
    void receptionThinsPerViewer() throws Exception {
        TestPlayer rob = live("Rob"), sue = join("Sue"), tim = join("Tim"), uma = join("Uma");
        tim.send(new Reception(3));
        uma.send(new Reception(4));
        sync(tim, uma);
        chunk(rob, 100, 0, 10);
        chunk(rob, 101, 1, 10);
        chunk(rob, 102, 2, 10);
        for (int f = 0; f < 8; f++) chunk(rob, f, -1, 10); // no layers: whole frames, frameId mod every
        chunk(rob, 999, 0, 10);
        for (TestPlayer p : List.of(sue, tim, uma)) p.await(ViewChunk.class, c -> c.frameId() == 999);
        // Sue, with no Reception sent, gets every frame.
        assertEquals(List.of(100, 101, 102, 0, 1, 2, 3, 4, 5, 6, 7, 999), frames(sue));
        // Reception 3 drops the layer-2 chunk and keeps layer-less frames whose id mod 3 is 0: 0,
        // 3 and 6.
        assertEquals(List.of(100, 101, 0, 3, 6, 999), frames(tim));
        // Reception 4 keeps only layer 0, and of the layer-less frames only 0 and 4.
        assertEquals(List.of(100, 0, 4, 999), frames(uma));
        // Reception 1 lifts the thinning, so a layer-2 chunk reaches Uma again.
        uma.send(new Reception(1));
        sync(uma);
        chunk(rob, 1000, 2, 10);
        uma.await(ViewChunk.class, c -> c.frameId() == 1000);
    }

    @Test
    void audioCeiling() throws Exception {
        TestPlayer vic = live("Vic"), wes = join("Wes");
        Thread.sleep(1000); // a fresh audio window, whatever ran before
        for (int i = 0; i < 30; i++) vic.send(new CastAudio(new byte[4000])); // 120,000 exactly: all kept
        vic.send(new CastAudio(new byte[1])); // past it: dropped
        sync(vic);
        Thread.sleep(1000); // the window rolls
        vic.send(new CastAudio(new byte[2]));
        wes.await(ViewAudio.class, a -> a.pcm().length == 2);
        // In order: thirty packets of 4000 from the first window, nothing for the single byte past
        // the ceiling, then the 2-byte packet from the next window.
        List<Integer> sizes = wes.received(ViewAudio.class).stream().map(a -> a.pcm().length).toList();
        List<Integer> expected = new ArrayList<>(Collections.nCopies(30, 4000));
        expected.add(2);
        assertEquals(expected, sizes);
    }

    @Test
    void frameRequestsAtMostEveryHalfSecond() throws Exception {
        Thread.sleep(550); // a fresh half-second slot for frame requests
        TestPlayer xia = live("Xia"), yan = join("Yan"), zed = join("Zed");
        yan.send(new NeedKeyframe());
        zed.send(new NeedKeyframe());
        // Two viewers asking within the same half second give the caster one request.
        xia.await(SendAFrame.class, f -> true);
        sync(yan, zed, xia);
        assertEquals(1, xia.received(SendAFrame.class).size());
        // Once the half second has passed, a new request is passed on.
        Thread.sleep(550);
        zed.send(new NeedKeyframe());
        TestPlayer.await(() -> xia.received(SendAFrame.class).size() == 2, "a second SendAFrame");
    }

    @Test
    void onlyOperatorsStopOrSetTheCap() throws Exception {
        live("Ava");
        TestPlayer bo = join("Bo");
        String before = status();
        // A player's admin subcommands change nothing, as the unchanged status below shows.
        bo.command("/broadcat2admin stop");
        bo.command("/broadcat2admin bitrate 60");
        sync(bo);
        for (String value : List.of("49", "8001")) {
            // 49 and 8001 lie outside the 50 to 8000 the other tests set, and get no "capped"
            // reply.
            assertFalse(String.join("", server.runCommand("/broadcat2admin bitrate " + value)).contains("capped"), value);
        }
        assertEquals(before, status());
        assertEquals(List.of("Broadcat2 is now capped at 8000 kB/s."), server.runCommand("/broadcat2admin bitrate 8000"));
    }
}
