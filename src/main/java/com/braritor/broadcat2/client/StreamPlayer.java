/*
 * Turns stream chunks into pictures on screen. accept gathers the chunks of one frame id, joins
 * them once every index has arrived and hands the bytes to decode, which sends H.264 frames to a
 * single ordered thread and other frames to a bounded JPEG pool. Decoded frames meet in publish,
 * which keeps only the highest frame id in the one-frame pending slot. upload, run on the render
 * thread, takes that slot, copies the pixels into the texture and updates the counters. Under
 * load, JPEG frames are dropped or decoded at coarser detail, and H.264 frames are shed by layer
 * or skipped until a keyframe.
 */
package com.braritor.broadcat2.client;

import com.braritor.broadcat2.Broadcat2;
import com.braritor.broadcat2.client.capture.FrameCodec;
import com.braritor.broadcat2.client.capture.OpenH264;
import com.braritor.broadcat2.net.Broadcat2Payloads;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayOutputStream;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Reassembles stream frames from chunks, decodes them (H.264 on one ordered
 * thread, JPEG on a small pool) and uploads the newest decoded frame to a
 * texture on the render thread.
 */
public final class StreamPlayer {
	/** Leaves a couple of cores to the game, and never uses more than three. */
	private static final int DECODE_THREADS = Math.clamp(Runtime.getRuntime().availableProcessors() - 2, 1, 3);
	private static final StreamPlayer LOCAL = new StreamPlayer();
	public static final Identifier TEXTURE_ID = Identifier.fromNamespaceAndPath("broadcat2", "stream");

	public static StreamPlayer local() {
		return LOCAL;
	}

	private record Frame(int width, int height, int[] pixels) {}

	/**
	 * Sizes both the JPEG pool and decodeSlots, so JPEG decodes queued or running never outnumber
	 * the threads; chooseDetail also divides the smoothed cost by it.
	 */
	private final int decodersInUse = Math.max(1, DECODE_THREADS);

	public int decodersInUse() {
		return decodersInUse;
	}

	/**
	 * Daemon threads do not keep the JVM alive, and priority 4 is just below Thread.NORM_PRIORITY.
	 */
	private final Executor decoder = Executors.newFixedThreadPool(decodersInUse, runnable -> {
		Thread thread = new Thread(runnable, "broadcat2-decode");
		thread.setDaemon(true);
		thread.setPriority(4);
		return thread;
	});
	private final Semaphore decodeSlots = new Semaphore(decodersInUse);
	/**
	 * Guarded by publishLock, since decode threads compare against it as they finish.
	 */
	private int newestDecodedId = Integer.MIN_VALUE;
	private final Object publishLock = new Object();
	/**
	 * Single-slot hand-off from decode threads to the render thread: publish overwrites it and
	 * upload empties it, so an unconsumed frame is replaced rather than queued.
	 */
	private final AtomicReference<Frame> pending = new AtomicReference<>();
	/** Queued H.264 frames past which everything is dropped until a keyframe. */
	private static final int H264_BACKLOG = 6;
	/** Backlog at which the top temporal layer is shed. */
	private static final int SHED_TOP = 2;
	/** Backlog at which every non-base layer is shed. */
	private static final int SHED_MORE = 4;

	public static int decodeThreads() {
		return Math.max(1, DECODE_THREADS);
	}

	/** H.264 frames depend on each other, so they are decoded strictly in order on one thread. */
	private final ExecutorService ordered = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "broadcat2-h264");
		thread.setDaemon(true);
		thread.setPriority(4);
		return thread;
	});
	private OpenH264.Decoder h264;
	/**
	 * H.264 frames handed to the ordered thread and not yet finished; incremented before execute
	 * and decremented in the task's finally, and read as the backlog by the shedding rules.
	 */
	private final AtomicInteger queued = new AtomicInteger();
	private volatile boolean resyncing;
	private volatile long droppedBehind;
	private volatile long shed;
	private volatile boolean askForKeyframe;
	private volatile boolean receivingH264;

	public long shedFrames() {
		return shed;
	}

	/** True, once, after the decoder has asked for a keyframe to resync on. */
	public boolean takeKeyframeRequest() {
		if (!askForKeyframe) {
			return false;
		}
		askForKeyframe = false;
		return true;
	}

	public String codecName() {
		return receivingH264 ? "H.264" : "JPEG";
	}

	public long droppedBehind() {
		return droppedBehind;
	}

	public int backlog() {
		return queued.get();
	}

	/**
	 * -1 means no frame is being assembled; the id, layer and chunk count of a frame come from
	 * whichever of its chunks arrives first.
	 */
	private int assemblingId = -1;
	private int assemblingLayer;
	private byte[][] parts;
	/** Chunks of the frame being assembled, by index, held until all have arrived. */
	private final Map<Integer, byte[]> held = new HashMap<>();
	private int assemblingChunks;
	private int partsHeld;
	/**
	 * Id of the last fully assembled frame; chunks with lower ids are ignored.
	 */
	private int newestSeenId = Integer.MIN_VALUE;
	/** The MC texture; touched only on the render thread. */
	private StreamTexture texture;
	private int textureWidth;
	private int textureHeight;
	private boolean hasPicture;
	private long lastFrameAt;
	private int framesThisSecond;
	private int framesPerSecond;
	private long secondStart;
	private volatile long received;
	private volatile long submitted;
	private volatile long uploaded;
	private volatile long decodeMicros;
	private volatile long uploadMicros;
	private volatile long reassembleMicros;
	private volatile int bytesPerSecond;
	private int bytesThisSecond;
	private long byteSecondStart;
	/**
	 * Above 20 ms a frame the detail is made coarser, below 3 ms finer; the gap between them keeps
	 * it from flipping every frame.
	 */
	private static final long TOO_SLOW_MICROS = 20000L;
	private static final long FAST_AGAIN_MICROS = 3000L;
	private static final int COARSEST = 4;
	/** A coarser step must cost less than this share of the previous cost to be kept. */
	private static final double WORTH_IT = 0.75;
	/**
	 * Number of chooseDetail calls after a coarser step before that step is judged, so the
	 * smoothed cost has time to reflect the new detail.
	 */
	private static final int FRAMES_TO_JUDGE = 15;

	/**
	 * Moving average giving each new sample a tenth of the weight, e.g. average 10000 and sample
	 * 20000 give 11000; an average of 0 means no sample yet, so the first sample is taken as is.
	 */
	private static long smooth(long average, long sample) {
		return average == 0 ? sample : (average * 9 + sample) / 10;
	}

	public long decodeMicros() {
		return decodeMicros;
	}

	public long uploadMicros() {
		return uploadMicros;
	}

	public long reassembleMicros() {
		return reassembleMicros;
	}

	public int bytesPerSecond() {
		return bytesPerSecond;
	}

	public int detail() {
		return subsample;
	}

	/**
	 * 1 is full detail; doubled on each coarser step up to coarsest.
	 */
	private volatile int subsample = 1;
	/**
	 * Lowered when a coarser step is judged not worthwhile, which stops further coarsening.
	 */
	private int coarsest = COARSEST;
	private long costBeforeStep;
	/**
	 * Integer.MAX_VALUE means no step is under judgement; 0 to FRAMES_TO_JUDGE counts calls since
	 * the last coarser step.
	 */
	private int framesSinceStep = Integer.MAX_VALUE;
	private boolean warned;

	/**
	 * Halves or doubles the JPEG decode detail based on the smoothed decode cost,
	 * and after each coarser step judges whether it actually made decoding cheaper.
	 */
	private void chooseDetail() {
		// Smoothed time per decode divided by the thread count, e.g. 60000 µs over 3 threads gives
		// 20000; 0 means nothing has been measured since start or reset.
		long micros = decodeMicros / decodersInUse;
		if (micros == 0) {
			return;
		}
		if (framesSinceStep < FRAMES_TO_JUDGE) {
			framesSinceStep++;
			return;
		}
		if (framesSinceStep == FRAMES_TO_JUDGE) {
			framesSinceStep = Integer.MAX_VALUE;
			// E.g. a step from 1/1 to 1/2 taken at 24000 µs must bring the cost under 18000; at
			// 19000 subsample falls back to 1 and coarsest becomes 1, and the log prints subsample
			// * 2 as the detail that was tried.
			if (micros > costBeforeStep * WORTH_IT) {
				coarsest = Math.max(1, subsample / 2);
				subsample = coarsest;
				Broadcat2.LOGGER.info("Decoding at 1/{} detail cost {} ms against {} ms at 1/{} \u2014 the picture is not what is slow here, so staying at 1/{}. Only a lower quality from the streamer will help.",
						subsample * 2, micros / 1000, costBeforeStep / 1000, subsample, subsample);
				warnCannotKeepUp(costBeforeStep);
				return;
			}
		}
		// Records the cost before the step so the judgement above can compare against it.
		if (micros > TOO_SLOW_MICROS && subsample < coarsest) {
			costBeforeStep = micros;
			framesSinceStep = 0;
			subsample *= 2;
			Broadcat2.LOGGER.info("Decoding is taking {} ms a frame here, so trying 1/{} detail.", micros / 1000, subsample);
		}
		else if (micros < FAST_AGAIN_MICROS && subsample > 1) {
			subsample /= 2;
			framesSinceStep = Integer.MAX_VALUE;
			Broadcat2.LOGGER.info("Decoding has room to spare again; back to 1/{} detail.", subsample);
		}
		else if (micros > TOO_SLOW_MICROS && subsample >= coarsest) {
			warnCannotKeepUp(micros);
		}
	}

	private void warnCannotKeepUp(long micros) {
		// warned is never cleared, so the chat message appears at most once per player; e.g. 50000
		// µs reads as 50 ms and about 20 frames a second.
		if (!warned && micros >= TOO_SLOW_MICROS) {
			warned = true;
			Broadcat2Client.say(Component.literal("This computer takes " + micros / 1000
					+ " ms to decode each frame of this stream, so it can only show about "
					+ Math.max(1L, 1000L / Math.max(1L, micros / 1000))
					+ " a second. Shrinking the picture further will not help \u2014 ask whoever is streaming to pick a lower quality.")
					.withStyle(ChatFormatting.YELLOW));
		}
	}

	public boolean hasPicture() {
		return hasPicture;
	}

	public long submitted() {
		return submitted;
	}

	public long uploaded() {
		return uploaded;
	}

	public long received() {
		return received;
	}

	public boolean hasPending() {
		return pending.get() != null;
	}

	public int framesPerSecond() {
		return framesPerSecond;
	}

	public long sinceLastFrame() {
		// Long.MAX_VALUE when no frame has been uploaded since start or reset.
		return lastFrameAt == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - lastFrameAt;
	}

	public int width() {
		return textureWidth;
	}

	public int height() {
		return textureHeight;
	}

	public void accept(Broadcat2Payloads.ViewChunk chunk) {
		// Malformed chunk counts or indices are dropped before any state changes.
		if (chunk.chunks() <= 0 || chunk.chunk() < 0 || chunk.chunk() >= chunk.chunks()) {
			return;
		}
		long on = System.nanoTime();
		if (chunk.frameId() < newestSeenId) {
			return;
		}
		// Any change of id restarts assembly, so chunks of two interleaved frames discard each
		// other's partial work.
		if (chunk.frameId() != assemblingId) {
			assemblingId = chunk.frameId();
			assemblingLayer = chunk.layer();
			assemblingChunks = chunk.chunks();
			held.clear();
			partsHeld = 0;
		}
		// Out-of-range or repeated indices are ignored, so partsHeld counts distinct indices and
		// reaching assemblingChunks means every index from 0 is present.
		if (chunk.chunk() >= assemblingChunks || held.containsKey(chunk.chunk())) {
			return;
		}
		held.put(chunk.chunk(), chunk.data());
		partsHeld++;
		if (partsHeld < assemblingChunks) {
			return;
		}
		parts = new byte[assemblingChunks][];
		for (int i = 0; i < parts.length; i++) {
			parts[i] = held.get(i);
		}
		byte[] whole = join(parts);
		received++;
		// assemblingLayer is not cleared below, so it still holds this frame's layer when decode
		// is called.
		newestSeenId = assemblingId;
		parts = null;
		held.clear();
		assemblingChunks = 0;
		assemblingId = -1;
		partsHeld = 0;
		countBytes(whole.length);
		decode(whole, newestSeenId, assemblingLayer);
		// Measured only for completed frames, and includes the time decode spends dispatching on
		// this thread.
		reassembleMicros = smooth(reassembleMicros, (System.nanoTime() - on) / 1000);
	}

	private void countBytes(int bytes) {
		long now = System.currentTimeMillis();
		// When a second has passed, the previous window's total is published and the current frame
		// starts the new window.
		if (now - byteSecondStart >= 1000) {
			bytesPerSecond = bytesThisSecond;
			bytesThisSecond = 0;
			byteSecondStart = now;
		}
		bytesThisSecond += bytes;
	}

	private static byte[] join(byte[][] parts) {
		// A single chunk is returned as is, without copying.
		if (parts.length == 1) {
			return parts[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	private void decode(byte[] frame, int id, int layer) {
		if (OpenH264.isH264(frame)) {
			decodeH264(frame, id, layer);
			return;
		}
		receivingH264 = false;
		decodeJpeg(frame, id);
	}

	private void decodeH264(byte[] frame, int id, int layer) {
		receivingH264 = true;
		boolean key = OpenH264.isKeyframe(frame);
		if (resyncing) {
			// Nothing can be decoded until a keyframe arrives.
			if (!key) {
				return;
			}
			resyncing = false;
		}
		else {
			// Shed droppable higher-layer frames first as the queue grows; only
			// when even that is not enough, give up and wait for a keyframe.
			int behind = queued.get();
			// E.g. with a backlog of 3, a non-key layer 2 frame is shed while layer 1 is still
			// queued; from a backlog of 4, layer 1 is shed too.
			if (!key && behind >= SHED_TOP && layer >= 2) {
				shed++;
				return;
			}
			if (!key && behind >= SHED_MORE && layer >= 1) {
				shed++;
				return;
			}
			// At this backlog any frame, keyframes included, is dropped and resync begins; the
			// keyframe wanted is signalled through takeKeyframeRequest.
			if (behind >= H264_BACKLOG) {
				resyncing = true;
				droppedBehind++;
				askForKeyframe = true;
				Broadcat2.LOGGER.info("Decoding has fallen {} frames behind even after dropping every droppable frame; waiting for a keyframe.",
						H264_BACKLOG);
				return;
			}
		}
		queued.incrementAndGet();
		ordered.execute(() -> {
			long on = System.nanoTime();
			try {
				// The decoder is created lazily on the ordered thread and used only there; if
				// creation yields null the frame is skipped and creation is tried again with the
				// next frame.
				if (h264 == null) {
					h264 = OpenH264.newDecoder();
					if (h264 == null) {
						return;
					}
				}
				FrameCodec.Pixels pixels = h264.decode(frame);
				if (pixels != null) {
					decodeMicros = smooth(decodeMicros, (System.nanoTime() - on) / 1000);
					submitAbgr(id, pixels);
				}
			}
			catch (Throwable t) {
				Broadcat2.LOGGER.warn("Decoding an H.264 frame failed", t);
				// A failure is handled like a backlog overflow: later non-key frames are dropped
				// until a keyframe.
				resyncing = true;
				askForKeyframe = true;
			}
			finally {
				queued.decrementAndGet();
			}
		});
	}

	private void decodeJpeg(byte[] jpeg, int id) {
		// Drop the frame outright when every decoder is busy.
		if (!decodeSlots.tryAcquire()) {
			return;
		}
		chooseDetail();
		// The coarser of the adaptive detail and the configured receiveEvery clamped to 1 through
		// 8, e.g. subsample 2 and receiveEvery 4 give 4; it is captured before the task runs.
		int detail = Math.max(subsample, Math.clamp(Broadcat2Config.get().receiveEvery, 1, 8));
		decoder.execute(() -> {
			long on = System.nanoTime();
			try {
				FrameCodec.Pixels pixels = FrameCodec.decodePixels(jpeg, detail);
				if (pixels != null) {
					decodeMicros = smooth(decodeMicros, (System.nanoTime() - on) / 1000);
					submit(id, pixels);
				}
			}
			finally {
				// Released in finally so a throwing decode does not lose a slot.
				decodeSlots.release();
			}
		});
	}

	public void submitAbgr(int id, FrameCodec.Pixels pixels) {
		// The array is cloned, so the published frame holds its own copy, separate from the array
		// the decoder returned.
		publish(id, new Frame(pixels.width(), pixels.height(), pixels.argb().clone()));
	}

	public void submit(int id, FrameCodec.Pixels pixels) {
		int[] abgr = FrameCodec.toOpaqueAbgr(pixels.argb());
		publish(id, new Frame(pixels.width(), pixels.height(), abgr));
	}

	/** Keeps only the newest decoded frame; older ones finishing late are discarded. */
	private void publish(int id, Frame frame) {
		synchronized (publishLock) {
			// Ordered by id, not by finishing time: JPEG frame 5 finishing after frame 6 was
			// published is dropped. The lock makes the compare and the update one step across
			// decode threads.
			if (id <= newestDecodedId) {
				return;
			}
			newestDecodedId = id;
			submitted++;
			pending.set(frame);
		}
	}

	public void upload() {
		// Taking and clearing in one step means a frame published during this upload waits for the
		// next call.
		Frame frame = pending.getAndSet(null);
		if (frame == null) {
			return;
		}
		long on = System.nanoTime();
		try {
			if (texture == null || textureWidth != frame.width() || textureHeight != frame.height()) {
				texture = new StreamTexture(frame.width(), frame.height());
				textureWidth = frame.width();
				textureHeight = frame.height();
				Minecraft.getInstance().getTextureManager().register(TEXTURE_ID, texture);
			}
			NativeImage image = texture.getPixels();
			IntBuffer buffer = image.getPixelBytes().asIntBuffer();
			// Copies no more ints than the texture buffer can hold.
			buffer.put(frame.pixels(), 0, Math.min(frame.pixels().length, buffer.remaining()));
			texture.upload();
			hasPicture = true;
			uploaded++;
			lastFrameAt = System.currentTimeMillis();
			countFrame();
			uploadMicros = smooth(uploadMicros, (System.nanoTime() - on) / 1000);
		}
		catch (Exception e) {
			Broadcat2.LOGGER.warn("Could not upload a frame", e);
			// After a failed upload, draw shows nothing until an upload succeeds.
			hasPicture = false;
		}
	}

	private void countFrame() {
		long now = System.currentTimeMillis();
		framesThisSecond++;
		if (now - secondStart >= 1000) {
			framesPerSecond = framesThisSecond;
			framesThisSecond = 0;
			secondStart = now;
		}
	}

	public void draw(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
		if (!hasPicture || texture == null) {
			return;
		}
		// Samples the whole texture stretched over the given box; callers keep the aspect ratio
		// with letterbox.
		graphics.blit(TEXTURE_ID, x, y, x + width, y + height, 0.0F, 1.0F, 0.0F, 1.0F);
	}

	public static int[] letterbox(int x, int y, int width, int height, int frameWidth, int frameHeight) {
		if (frameWidth <= 0 || frameHeight <= 0) {
			return new int[] { x, y, width, height };
		}
		// E.g. a 400x300 box and a 1920x1080 frame: scale min(0.208, 0.278) gives 400x225, offset
		// (300 - 225) / 2 = 37 down.
		double scale = Math.min((double) width / frameWidth, (double) height / frameHeight);
		int w = Math.max(1, (int) Math.round(frameWidth * scale));
		int h = Math.max(1, (int) Math.round(frameHeight * scale));
		return new int[] { x + (width - w) / 2, y + (height - h) / 2, w, h };
	}

	/**
	 * subsample, coarsest and warned are kept across resets.
	 */
	public void reset() {
		newestSeenId = Integer.MIN_VALUE;
		pending.set(null);
		parts = null;
		held.clear();
		assemblingChunks = 0;
		assemblingId = -1;
		partsHeld = 0;
		hasPicture = false;
		lastFrameAt = 0;
		framesPerSecond = 0;
		synchronized (publishLock) {
			newestDecodedId = Integer.MIN_VALUE;
		}
		decodeMicros = 0;
		framesSinceStep = Integer.MAX_VALUE;
		resyncing = false;
		receivingH264 = false;
		// The decoder belongs to the ordered thread, so it is closed there.
		ordered.execute(() -> {
			if (h264 != null) {
				h264.close();
				h264 = null;
			}
		});
		if (texture != null) {
			texture = null;
			textureWidth = 0;
			textureHeight = 0;
			Minecraft.getInstance().getTextureManager().release(TEXTURE_ID);
		}
	}
}
