package com.braritor.broadcat2.client;

import com.braritor.broadcat2.Broadcat2;
import com.braritor.broadcat2.client.audio.SoundSource;
import com.braritor.broadcat2.client.capture.CaptureSource;
import com.braritor.broadcat2.client.capture.GameCapture;
import com.braritor.broadcat2.client.capture.ScreenCapture;
import com.braritor.broadcat2.client.capture.VideoEncoder;
import com.braritor.broadcat2.client.capture.WindowCapture;
import com.braritor.broadcat2.net.Broadcat2Payloads;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** Captures pictures and encodes them on a worker thread, so the game keeps
 *  running. The encoded chunks are queued back out and sent from the client
 *  tick. */
public final class Broadcaster {
    /** Even when nothing changes, send a frame this often — a player who turns
     *  up next to the screen would otherwise wait forever for one. */
    private static final long KEEPALIVE_MS = 2000L;

    /** Capture can fail for ordinary reasons — the window minimizes, another
     *  app takes the screen. Failures marked retryable get this many tries
     *  in a row before giving up. */
    private static final int MISSES_ALLOWED = 10;

    /** Number of encoder threads and encoding slots. */
    private static final int ENCODER_THREADS = 1;

    /** Captured audio chunks waiting to be sent from the tick. */
    private final BlockingQueue<byte[]> outgoingAudio = new ArrayBlockingQueue<>(16);

    private volatile boolean running;
    private volatile String sourceName = "";
    private volatile String error;

    private Thread thread;

    /** Bumped every time we start or stop. A thread that started for one
     *  stream must not send anything after that stream has gone. */
    private volatile int generation;

    private ExecutorService encoders;
    /** The encoder for the current stream; only called while holding a slot.
     *  Replaced when we start a new stream. */
    private volatile VideoEncoder video;
    private Semaphore encoderSlots;

    /** The sound source currently being read. */
    private volatile SoundSource audio;
    private Thread audioThread;
    private volatile String audioDeviceName = "";
    private volatile String audioProblem;

    private volatile boolean usingMicrophone;
    private int frameId;

    private record Encoded(int id, byte[] data, boolean keyframe, int layer) {}

    /** Frames we have encoded but not yet sent. Encoding can finish out of
     *  order, so the frame numbers decide which to send. */
    private final Queue<Encoded> encoded = new ConcurrentLinkedQueue<>();
    private int lastSentId = -1;

    /** "Send a frame" was pressed: queue the next capture even if it has not
     *  changed. */
    private volatile boolean sendNextFrameRegardless;

    private volatile int framesPerSecond;
    private volatile int bytesPerSecond;
    private long statsWindowStart;
    private int statsFrames;
    private int statsBytes;

    public boolean isRunning() { return this.running; }

    public String sourceName() { return this.sourceName; }

    /** Non-null if we stopped by ourselves, so the screen can say why. */
    public String error() { return this.error; }

    public String audioDeviceName() { return this.audioDeviceName; }

    public String audioProblem() { return this.audioProblem; }

    /** The audio source being streamed is a microphone. */
    public boolean usingMicrophone() { return this.usingMicrophone; }

    public int framesPerSecond() { return this.framesPerSecond; }

    public int bytesPerSecond() { return this.bytesPerSecond; }

    public int captured() { return this.frameId; }

    public int queuedForSending() { return this.encoded.size(); }

    public int lastSent() { return this.lastSentId; }

    /** @return null if streaming started, otherwise what stopped it */
    public synchronized String start() {
        if (this.running) return "Already streaming.";
        if (!ClientPlayNetworking.canSend(Broadcat2Payloads.StartCast.TYPE)) {
            return "This server does not have Broadcat2 installed.";
        }

        CaptureSource source;
        try {
            source = openSource();
        } catch (Exception e) {
            Broadcat2.LOGGER.warn("Could not open a capture source", e);
            return "Could not open a capture source: " + e.getMessage();
        }
        if (source == null) {
            var cfg = Broadcat2Config.get();
            // The same marker openSource checks for the streaming browser.
            if (Broadcat2Config.STREAM_BROWSER.equals(cfg.window)) {
                return "The streaming browser is not open. Press J and click Launch browser.";
            }
            return cfg.window.isBlank()
                    ? "No monitor " + cfg.monitor + "."
                    : "No window with \"" + cfg.window + "\" in its title. Try /broadcat2 windows.";
        }
        this.error = null;
        this.sourceName = Broadcat2Payloads.title(source.describe());
        this.encoded.clear();
        this.outgoing.clear();
        this.lastSentId = -1;
        this.keyframesSent = 0;
        this.video = new VideoEncoder();
        StreamPlayer.local().reset();
        this.running = true;
        // Each thread keeps its own generation number and stops sending once the field moves past
        // it.
        var gen = ++this.generation;
        // One permit per encoder thread, so at most ENCODER_THREADS frames are being encoded at
        // once.
        var slots = this.encoderSlots = new Semaphore(ENCODER_THREADS);
        var pool = this.encoders = Executors.newFixedThreadPool(ENCODER_THREADS, r -> {
            var t = new Thread(r, "broadcat2-encode");
            t.setDaemon(true);
            return t;
        });
        // The pool and slots are passed as locals so that a later start replacing the fields
        // cannot change what this capture thread uses.
        this.thread = new Thread(() -> pump(source, gen, pool, slots), "broadcat2-capture");
        this.thread.setDaemon(true);
        this.thread.start();
        startAudio(gen, source.processId());
        var cfg = Broadcat2Config.get();
        ClientPlayNetworking.send(new Broadcat2Payloads.StartCast(
                cfg.maxWidth, cfg.maxHeight, this.sourceName));
        return null;
    }

    /** "I have changed the screen, please look". Takes a key frame so it opens
     *  cleanly even with the codec set to send changes only. */
    public void sendAFrame() {
        this.sendNextFrameRegardless = true;
        var enc = this.video;
        if (enc != null) enc.wantKeyframe();
    }

    public synchronized void stop() {
        if (!this.running) return;
        this.running = false;
        // Bumped before anything is torn down, so capture, encode and audio work still in flight
        // sees the change and sends nothing more.
        this.generation++;
        if (this.thread != null) {
            this.thread.interrupt();
            this.thread = null;
        }
        if (this.encoders != null) {
            this.encoders.shutdownNow();
            this.encoders = null;
        }
        var enc = this.video;
        // Cleared before closing, so an encode task that reads the field afterwards finds null and
        // returns.
        this.video = null;
        if (enc != null) enc.close();
        this.encoded.clear();
        this.outgoing.clear();
        this.framesPerSecond = 0;
        this.bytesPerSecond = 0;
        this.statsFrames = 0;
        this.statsBytes = 0;
        stopAudio();
        // The channel can already be gone, for example after a disconnect.
        if (ClientPlayNetworking.canSend(Broadcat2Payloads.StopCast.TYPE)) {
            ClientPlayNetworking.send(new Broadcat2Payloads.StopCast());
        }
    }

    private CaptureSource openSource() throws Exception {
        var cfg = Broadcat2Config.get();
        if (!cfg.window.isBlank() && WindowCapture.supported()) {
            var entry = Broadcat2Config.STREAM_BROWSER.equals(cfg.window)
                    ? WindowCapture.findStreamBrowser()
                    : WindowCapture.find(cfg.window);
            if (entry == null) return null;
            // The game's own window is captured from the game itself rather
            // than as a window.
            if (GameCapture.isOurs(entry.pid())) return GameCapture.open();
            return WindowCapture.of(entry, cfg.cropLeft, cfg.cropTop, cfg.cropRight, cfg.cropBottom);
        }
        return ScreenCapture.ofMonitor(cfg.monitor);
    }

    /** Capture at the configured rate, and only encode frames that differ from
     *  the previous one, are due for a keepalive, or were asked for. */
    private void pump(CaptureSource source, int gen, ExecutorService pool, Semaphore slots) {
        int[] previous = null;
        long lastQueued = 0;
        var misses = 0;
        try {
            while (this.running && gen == this.generation) {
                var cfg = Broadcat2Config.get();
                var started = System.nanoTime();
                var frame = source.grab();
                if (frame == null) {
                    // Only consecutive failures count. The tenth null grab in a row ends the
                    // stream, and a non-retryable failure ends it on the first.
                    if (source.retryable() && ++misses < MISSES_ALLOWED) {
                        sleepToRate(cfg, started);
                        continue;
                    }
                    // A stream that has already been replaced must not set an error on the new
                    // one.
                    if (gen == this.generation) {
                        var why = source.problem();
                        this.error = why != null ? why : "Lost the capture source.";
                    }
                    break;
                }
                misses = 0;

                int[] probe = pixelsOf(frame);
                var now = System.currentTimeMillis();
                // Even a perfectly still image goes out now and then, so
                // someone who looks in later still gets a picture.
                boolean changed = previous == null || probe == null
                        || !Arrays.equals(previous, probe);
                boolean keepalive = now - lastQueued >= KEEPALIVE_MS;
                boolean forced = this.sendNextFrameRegardless;
                if (forced) this.sendNextFrameRegardless = false;
                if (!changed && !keepalive && !forced) {
                    sleepToRate(cfg, started);
                    continue;
                }
                // Clone, because the source is free to reuse the array it
                // gave us last time.
                var queuedBefore = previous;
                previous = probe == null ? null : probe.clone();
                // Set before the slot wait, so a frame skipped for lack of a slot still resets the
                // keepalive timer.
                lastQueued = now;

                // Wait only briefly for a free encoder slot; otherwise skip
                // this frame rather than queue it up, and compare the next one with the last
                // frame queued.
                if (!slots.tryAcquire(200, TimeUnit.MILLISECONDS)) { previous = queuedBefore; continue; }
                // The stream may have stopped during the wait. Hand the permit back so it is not
                // lost.
                if (gen != this.generation) { slots.release(); return; }

                // Ids are handed out only on this thread, in capture order. The tick relies on
                // them because encoding may finish out of order.
                var id = this.frameId++;
                var img = copyOf(frame, probe);
                pool.execute(() -> {
                    try {
                        var encoder = this.video;
                        // A stale task drops its frame, but the finally still returns the permit.
                        if (encoder == null || gen != this.generation) { return; }
                        var out = encoder.encode(img, cfg);
                        if (out != null) {
                            this.encoded.add(new Encoded(id, out.data(), out.keyframe(), out.layer()));
                            // Show ourselves the encoder's scaled picture, the
                            // same one people will get.
                            showOurselves(id, encoder);
                        }
                    } catch (Exception e) {
                        Broadcat2.LOGGER.warn("Encoding a frame failed", e);
                    } finally {
                        // Always returned. A leaked permit would make every later tryAcquire time
                        // out, and no frame would ever be encoded.
                        slots.release();
                    }
                });

                sleepToRate(cfg, started);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Broadcat2.LOGGER.error("Capture thread died", e);
            if (gen == this.generation) this.error = e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            source.close();
            // If a newer stream has started, its running flag must stay as it is. After an error it
            // stays set too, so the client tick calls stop(), which tells the server, and says why.
            if (gen == this.generation && this.error == null) this.running = false;
        }
    }

    private void sleepToRate(Broadcat2Config cfg, long started) throws InterruptedException {
        // At 30 fps the period is 33,333,333 ns. A rate of zero or below counts as 1 fps, and a
        // grab slower than the period gets no sleep.
        var period = 1_000_000_000L / Math.max(1, cfg.fps);
        var remaining = period - (System.nanoTime() - started);
        if (remaining > 0) TimeUnit.NANOSECONDS.sleep(remaining);
    }

    /** Feed our own stream player the same scaled frame everyone else will get. */
    private void showOurselves(int id, VideoEncoder encoder) {
        if (!Broadcat2Client.wantsLocalPreview()) return;
        var pixels = encoder.lastScaled();
        if (pixels != null) StreamPlayer.local().submit(id, pixels);
    }

    /** The frame's own pixels, if it is backed by an int-per-pixel buffer. */
    private static int[] pixelsOf(BufferedImage frame) {
        // This is the live backing array, not a copy, which is why pump clones it before keeping
        // it.
        return frame.getRaster().getDataBuffer() instanceof DataBufferInt buffer
                ? buffer.getData() : null;
    }

    /** A copy we can keep and hand to another thread, independent of the
     *  capture source's buffer. */
    private static BufferedImage copyOf(BufferedImage frame, int[] pixels) {
        var out = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
        if (pixels != null) {
            var dst = ((DataBufferInt) out.getRaster().getDataBuffer()).getData();
            // The lengths are capped so that a buffer larger than width × height cannot overrun
            // the copy.
            System.arraycopy(pixels, 0, dst, 0, Math.min(pixels.length, dst.length));
        } else {
            // Other pixel formats are converted by drawing onto the RGB image.
            out.createGraphics().drawImage(frame, 0, 0, null);
        }
        return out;
    }

    // --- Audio ---

    private void startAudio(int gen, long capturedPid) {
        this.audioProblem = null;
        this.audioDeviceName = "";
        this.usingMicrophone = false;
        this.outgoingAudio.clear();
        // The sound source is opened on this thread, so start does not wait on it.
        this.audioThread = new Thread(() -> pumpAudio(gen, capturedPid), "broadcat2-audio-in");
        this.audioThread.setDaemon(true);
        this.audioThread.start();
    }

    private void stopAudio() {
        if (this.audioThread != null) { this.audioThread.interrupt(); this.audioThread = null; }
        this.outgoingAudio.clear();
        this.audioDeviceName = "";
        this.usingMicrophone = false;
    }

    private void pumpAudio(int gen, long capturedPid) {
        var result = SoundSource.open(Broadcat2Config.get(), capturedPid);
        // Opening can take a while, and stop or a new start may have happened meanwhile.
        if (gen != this.generation) {
            // Stopped while we were opening the line.
            if (result.source() != null) result.source().close();
            return;
        }
        var source = this.audio = result.source();
        this.audioProblem = result.problem();
        if (source == null) return;
        this.audioDeviceName = source.describe();
        this.usingMicrophone = source.isMicrophone();
        if (this.usingMicrophone) {
            Broadcat2Client.say(Component.literal(
                    "Streaming your MICROPHONE (" + this.audioDeviceName + ").")
                    .withStyle(ChatFormatting.RED));
        }
        try {
            while (this.running && gen == this.generation) {
                var chunk = source.read();
                if (chunk == null) { Thread.sleep(5); continue; }
                // Drop the oldest chunk if we are behind rather than queue up.
                while (!this.outgoingAudio.offer(chunk)) this.outgoingAudio.poll();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Broadcat2.LOGGER.warn("Audio capture stopped", e);
            this.audioProblem = e.getClass().getSimpleName();
        } finally {
            // Clear only if a newer stream has not already installed its own source.
            if (this.audio == source) { this.audio = null; this.audioDeviceName = ""; }
            source.close();
        }
    }

    /** Sends queued audio and drains the encoded frames onto the wire, paced.
     *  Runs once a client tick. */
    public void tick() {
        // Once an error is set, nothing more is sent; the capture thread is already leaving.
        if (!this.running || this.error != null) return;
        if (ClientPlayNetworking.canSend(Broadcat2Payloads.CastAudio.TYPE)) {
            for (byte[] pcm; (pcm = this.outgoingAudio.poll()) != null; ) {
                ClientPlayNetworking.send(new Broadcat2Payloads.CastAudio(pcm));
            }
        }
        // Without a channel everything is discarded, so the queues cannot grow while sending is
        // impossible.
        if (!ClientPlayNetworking.canSend(Broadcat2Payloads.CastChunk.TYPE)) {
            this.encoded.clear();
            this.outgoing.clear();
            return;
        }

        var enc = this.video;
        boolean everyFrame = enc != null && enc.keyframesMatter();
        if (everyFrame) {
            // Delta codecs cannot skip: a frame the server never hears about
            // leaves it decoding differences against something that is not
            // there. Send each one in order.
            for (Encoded frame; (frame = this.encoded.poll()) != null; ) {
                // Ids at or below lastSentId are stale or repeated and are dropped.
                if (frame.id() <= this.lastSentId) continue;
                this.lastSentId = frame.id();
                queue(frame);
            }
            drain(Broadcat2Config.get());
            return;
        }

        // Otherwise only the newest frame is worth anything, so send the most
        // recent one and forget the rest.
        Encoded newest = null;
        for (Encoded frame; (frame = this.encoded.poll()) != null; ) {
            // Every frame older than the newest is discarded unsent.
            if (frame.id() <= this.lastSentId) continue;
            if (newest == null || frame.id() > newest.id()) newest = frame;
        }
        if (newest == null) return;
        this.lastSentId = newest.id();
        queue(newest);
        drain(Broadcat2Config.get());
    }

    private void drain(Broadcat2Config cfg) {
        int budget = perTickBytes(cfg);
        int queued = 0;
        // The total includes the frame that tick just queued.
        for (var c : this.outgoing) queued += c.data().length;

        // When more than half a second of the configured bitrate is waiting,
        // drop layer 2 and up; past a full second, drop layer 1 and up too.
        int limit = cfg.bitrateKbps * 1000 / 8;
        if (queued > limit / 2) queued -= shed(2);
        if (queued > limit) queued -= shed(1);
        // Even layer 0 goes. The keyframe request lets receivers start over from a complete
        // picture.
        if (queued > limit) {
            // Still too much: throw away the whole queue and start the picture
            // again from a keyframe.
            this.outgoing.clear();
            var enc = this.video;
            if (enc != null) enc.wantKeyframe();
            Broadcat2.LOGGER.info(
                    "The connection is not keeping up with {} kbit/s even after dropping every droppable frame; starting again from a keyframe.",
                    cfg.bitrateKbps);
            return;
        }

        // The budget is checked before each send, so the last chunk can overshoot it. Because the
        // budget is at least CHUNK_SIZE, any non-empty queue sends at least one chunk per tick.
        for (Broadcat2Payloads.CastChunk chunk; budget > 0 && (chunk = this.outgoing.poll()) != null; ) {
            ClientPlayNetworking.send(chunk);
            budget -= chunk.data().length;
        }
    }

    private void queue(Encoded frame) {
        var data = frame.data();
        // Counted when queued rather than when sent, so chunks shed later still show in the rates.
        countSent(data.length);
        if (frame.keyframe()) this.keyframesSent++;
        // Ceiling division. 75,000 bytes become chunks of 30,000, 30,000 and 15,000, and empty
        // data makes no chunks.
        int chunks = (data.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
        for (int i = 0; i < chunks; i++) {
            int from = i * CHUNK_SIZE;
            int to = Math.min(data.length, from + CHUNK_SIZE);
            this.outgoing.add(new Broadcat2Payloads.CastChunk(frame.id(), i, chunks, frame.layer(),
                    Arrays.copyOfRange(data, from, to)));
        }
    }

    /** Largest payload of a single CastChunk. */
    private static final int CHUNK_SIZE = Broadcat2Payloads.MAX_CHUNK_BYTES;

    /**
     * Filled by queue and emptied by drain and shed, all from the tick.
     */
    private final ArrayDeque<Broadcat2Payloads.CastChunk> outgoing = new ArrayDeque<>();

    private volatile int shedChunks;
    private volatile int keyframesSent;

    /** About 4 ticks' worth of stream, but never less than one chunk. */
    private static int perTickBytes(Broadcat2Config cfg) {
        // `bitrateKbps` is kilobits per second => bytes per second is kbps*1000/8.
        var bytesPerSecond = cfg.bitrateKbps * 1000 / 8;
        // 4000 kbps is 500,000 B/s, which is 25,000 per twentieth of a second, times 4 gives
        // 100,000. At 1000 kbps the 25,000 result is raised to 30,000.
        return Math.max(CHUNK_SIZE, bytesPerSecond / 20 * 4);
    }

    /** Drops every queued chunk whose layer is at least {@code fromLayer}.
     *  Layer 0 is never shed.
     *  @return how many bytes were freed */
    private int shed(int fromLayer) {
        // shed(1) removes every layer from 1 up, so layer 0 survives any call.
        if (fromLayer <= 0) return 0;
        int freed = 0;
        var it = this.outgoing.iterator();
        while (it.hasNext()) {
            var chunk = it.next();
            if (chunk.layer() >= fromLayer) {
                freed += chunk.data().length;
                it.remove();
                // Counted per removed chunk.
                this.shedChunks++;
            }
        }
        return freed;
    }

    public int shedChunks() { return this.shedChunks; }

    public int queuedChunks() { return this.outgoing.size(); }

    public int keyframesSent() { return this.keyframesSent; }

    public String codecName() {
        var enc = this.video;
        return enc == null ? "-" : enc.codecName();
    }

    /** Updates the per-second frame and byte counts. Only called from the
     *  tick. */
    private void countSent(int bytes) {
        var now = System.currentTimeMillis();
        // The window rolls only when a frame is queued, so the rates keep their last values while
        // nothing is sent. The first call starts from zero and rolls at once.
        if (now - this.statsWindowStart >= 1000) {
            this.framesPerSecond = this.statsFrames;
            this.bytesPerSecond = this.statsBytes;
            this.statsFrames = 0;
            this.statsBytes = 0;
            this.statsWindowStart = now;
        }
        this.statsFrames++;
        this.statsBytes += bytes;
    }
}
