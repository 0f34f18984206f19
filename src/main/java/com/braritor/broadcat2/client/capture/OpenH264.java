package com.braritor.broadcat2.client.capture;

import com.braritor.broadcat2.Broadcat2;
import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Cisco's OpenH264 library, reached through JNA.
 *
 * <p>If the library does not load, the mod falls back to whole JPEG frames
 * and says so in the log.</p>
 */
public final class OpenH264 {
	// Only a Windows x64 build is bundled; elsewhere streams fall back to whole
	// frames.
	private static final String RESOURCE = "/natives/windows-x86_64/openh264.dll";

	// Slots in the encoder's and decoder's vtables.
	private static final int ENC_INITIALIZE = 0;
	private static final int ENC_INITIALIZE_EXT = 1;
	private static final int ENC_GET_DEFAULT_PARAMS = 2;
	private static final int ENC_UNINITIALIZE = 3;
	private static final int ENC_ENCODE_FRAME = 4;
	private static final int ENC_FORCE_INTRA_FRAME = 6;
	private static final int ENC_SET_OPTION = 7;

	private static final int DEC_INITIALIZE = 0;
	private static final int DEC_UNINITIALIZE = 1;
	private static final int DEC_DECODE_FRAME_NO_DELAY = 3;
	private static final int DEC_SET_OPTION = 8;

	private static final int SCREEN_CONTENT_REAL_TIME = 1;
	private static final int VIDEO_FORMAT_I420 = 23;
	private static final int RC_BITRATE_MODE = 1;

	private static final int ENCODER_OPTION_IDR_INTERVAL = 1;
	private static final int ENCODER_OPTION_TRACE_LEVEL = 25;

	// Error concealment: a damaged slice is filled from the last good picture
	// rather than left broken.
	private static final int DECODER_OPTION_ERROR_CON_IDC = 8;
	private static final int DECODER_OPTION_TRACE_LEVEL = 9;
	private static final int DECODER_OPTION_NUM_OF_THREADS = 19;
	private static final int ERROR_CON_SLICE_COPY = 2;

	// Trace level that silences the library's own logging.
	private static final int WELS_LOG_QUIET = 0;

	// EVideoFrameType and friends, as Cisco numbers them.
	private static final int VIDEO_FRAME_TYPE_IDR = 1;
	private static final int VIDEO_FRAME_TYPE_I = 2;

	private static final int BUFFER_READY = 1;

	// The one library handle for the whole client. Loading a DLL is not free, so
	// it happens once and every decoder and encoder is created from it.
	private static volatile Wels library;

	// Once it has failed, it has failed. Retrying on every stream would spam the
	// log.
	private static volatile boolean unavailable;
	private static volatile String failure;

	private OpenH264() {}

	/** Whether the library loaded. */
	public static boolean available() {
		return load() != null;
	}

	/** Why it is not available. {@code null} if it is. */
	public static String problem() {
		return available() ? null : failure;
	}

	private static Wels load() {
		// Checked before anything else, so a failure or a switch-off holds for the rest of the
		// process.
		if (unavailable) return null;

		// An off switch: -Dbroadcat2.h264=false. Once off, it stays off.
		if ("false".equalsIgnoreCase(System.getProperty("broadcat2.h264"))) {
			unavailable = true;
			failure = "turned off with -Dbroadcat2.h264=false";
			Broadcat2.LOGGER.info("H.264 turned off by hand; sending whole JPEG frames.");
			return null;
		}

		Wels loaded = library;
		if (loaded != null) return loaded;

		// library is volatile, so a thread that sees it set sees a loaded handle. The lock keeps
		// two threads from loading at once, and the second check inside catches a load that
		// finished while this thread waited.
		synchronized (OpenH264.class) {
			if (library != null) return library;
			try {
				library = Native.load(extract().toString(), Wels.class);
				Broadcat2.LOGGER.info("openh264 loaded; streams will use H.264.");
			} catch (Throwable t) {
				unavailable = true;
				failure = t.getClass().getSimpleName() + ": " + t.getMessage();
				Broadcat2.LOGGER.warn("openh264 could not be loaded; falling back to sending whole JPEG frames, which costs several times the bandwidth.", t);
			}
			return library;
		}
	}

	/**
	 * JNA loads by path, and a dll inside a jar has no path. So it is
	 * copied to the temporary folder and loaded from there.
	 *
	 * <p>The file is named by its size, and an existing copy of that size is
	 * reused rather than written over, since another running client may have
	 * it loaded.</p>
	 *
	 * <p>The temporary file is named by process, so it is ours alone. Two
	 * clients starting at once each write their own and move it into place; a
	 * move that fails is fine as long as the target is there.</p>
	 */
	private static Path extract() throws Exception {
		if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows"))
			throw new UnsupportedOperationException("Windows only");

		byte[] bytes;
		try (InputStream in = OpenH264.class.getResourceAsStream(RESOURCE)) {
			if (in == null) throw new IllegalStateException("openh264.dll is missing from the mod jar");
			bytes = in.readAllBytes();
		}

		Path folder = Paths.get(System.getProperty("java.io.tmpdir"), "broadcat2-natives");
		Files.createDirectories(folder);

		Path target = folder.resolve("openh264-" + bytes.length + ".dll");
		// A copy of the same size is taken as the same dll and used as is, with no comparison of
		// content.
		if (Files.exists(target) && Files.size(target) == bytes.length) return target;

		// The pid keeps two processes from writing the same temporary file.
		Path partial = folder.resolve("openh264-" + bytes.length + "." + ProcessHandle.current().pid() + ".tmp");
		Files.write(partial, bytes);
		try {
			Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			Files.deleteIfExists(partial);
			// A failed move is harmless if the target is already in place. Otherwise the error
			// propagates, and load() marks H.264 unavailable.
			if (!Files.exists(target)) throw e;
		}
		return target;
	}

	/** Calls one of the library's functions by slot in its vtable. openh264's
	 *  interface is C++, so its methods are reached as function pointers rather
	 *  than by exported name. */
	private static Function method(Pointer object, int index) {
		// The object's first word points at its vtable, and each slot is one pointer wide. Slot 4
		// therefore sits 32 bytes in on a 64-bit JVM.
		Pointer vtable = object.getPointer(0);
		return Function.getFunction(vtable.getPointer((long) index * Native.POINTER_SIZE));
	}

	/** The library's exported functions; everything else is reached through
	 *  the created objects' vtables. */
	interface Wels extends Library {
		int WelsCreateSVCEncoder(PointerByReference encoder);

		void WelsDestroySVCEncoder(Pointer encoder);

		int WelsCreateDecoder(PointerByReference decoder);

		void WelsDestroyDecoder(Pointer decoder);
	}

	// ==========================================================================
	// Structures
	//
	// Field order and type must match openh264's headers; JNA lays them out
	// with the platform's natural alignment.
	// ==========================================================================

	/** SEncParamBase. Bitrate mode asks for a budget and the encoder stays
	 *  inside it. */
	@Structure.FieldOrder({"iUsageType", "iPicWidth", "iPicHeight", "iTargetBitrate", "iRCMode", "fMaxFrameRate"})
	public static class EncParamBase extends Structure {
		public int iUsageType;
		public int iPicWidth;
		public int iPicHeight;
		public int iTargetBitrate;
		public int iRCMode;
		public float fMaxFrameRate;
	}

	@Structure.FieldOrder({"uiSliceMode", "uiSliceNum", "uiSliceMbNum", "uiSliceSizeConstraint"})
	public static class SliceArgument extends Structure {
		public int uiSliceMode;
		public int uiSliceNum;
		public int[] uiSliceMbNum = new int[MAX_SLICES_NUM];
		public int uiSliceSizeConstraint;
	}

	@Structure.FieldOrder({"iVideoWidth", "iVideoHeight", "fFrameRate", "iSpatialBitrate", "iMaxSpatialBitrate",
			"uiProfileIdc", "uiLevelIdc", "iDLayerQp", "sSliceArgument", "bVideoSignalTypePresent",
			"uiVideoFormat", "bFullRange", "bColorDescriptionPresent", "uiColorPrimaries",
			"uiTransferCharacteristics", "uiColorMatrix", "bAspectRatioPresent", "eAspectRatio",
			"sAspectRatioExtWidth", "sAspectRatioExtHeight"})
	public static class SpatialLayerConfig extends Structure {
		public int iVideoWidth;
		public int iVideoHeight;
		public float fFrameRate;
		public int iSpatialBitrate;
		public int iMaxSpatialBitrate;
		public int uiProfileIdc;
		public int uiLevelIdc;
		public int iDLayerQp;
		public SliceArgument sSliceArgument = new SliceArgument();
		// C bools are one byte, so they map to byte here. JNA lays a Java boolean out as a
		// four-byte int, which would shift every later field.
		public byte bVideoSignalTypePresent;
		public byte uiVideoFormat;
		public byte bFullRange;
		public byte bColorDescriptionPresent;
		public byte uiColorPrimaries;
		public byte uiTransferCharacteristics;
		public byte uiColorMatrix;
		public byte bAspectRatioPresent;
		public int eAspectRatio;
		public short sAspectRatioExtWidth;
		public short sAspectRatioExtHeight;
	}

	/** SEncParamExt, written out in full. */
	@Structure.FieldOrder({"iUsageType", "iPicWidth", "iPicHeight", "iTargetBitrate", "iRCMode", "fMaxFrameRate",
			"iTemporalLayerNum", "iSpatialLayerNum", "sSpatialLayers", "iComplexityMode", "uiIntraPeriod",
			"iNumRefFrame", "eSpsPpsIdStrategy", "bPrefixNalAddingCtrl", "bEnableSSEI", "bSimulcastAVC",
			"iPaddingFlag", "iEntropyCodingModeFlag", "bEnableFrameSkip", "iMaxBitrate", "iMaxQp", "iMinQp",
			"uiMaxNalSize", "bEnableLongTermReference", "iLTRRefNum", "iLtrMarkPeriod", "iMultipleThreadIdc",
			"bUseLoadBalancing", "iLoopFilterDisableIdc", "iLoopFilterAlphaC0Offset", "iLoopFilterBetaOffset",
			"bEnableDenoise", "bEnableBackgroundDetection", "bEnableAdaptiveQuant", "bEnableFrameCroppingFlag",
			"bEnableSceneChangeDetect", "bIsLosslessLink", "bFixRCOverShoot", "iIdrBitrateRatio"})
	public static class EncParamExt extends Structure {
		public int iUsageType;
		public int iPicWidth;
		public int iPicHeight;
		public int iTargetBitrate;
		public int iRCMode;
		public float fMaxFrameRate;
		public int iTemporalLayerNum;
		public int iSpatialLayerNum;
		// Four entries, the same bound the defaults check applies to iSpatialLayerNum. Only the
		// first entry is configured.
		public SpatialLayerConfig[] sSpatialLayers = new SpatialLayerConfig[4];
		public int iComplexityMode;
		public int uiIntraPeriod;
		public int iNumRefFrame;
		public int eSpsPpsIdStrategy;
		public byte bPrefixNalAddingCtrl;
		public byte bEnableSSEI;
		public byte bSimulcastAVC;
		public int iPaddingFlag;
		public int iEntropyCodingModeFlag;
		public byte bEnableFrameSkip;
		public int iMaxBitrate;
		public int iMaxQp;
		public int iMinQp;
		public int uiMaxNalSize;
		public byte bEnableLongTermReference;
		public int iLTRRefNum;
		public int iLtrMarkPeriod;
		public short iMultipleThreadIdc;
		public byte bUseLoadBalancing;
		public int iLoopFilterDisableIdc;
		public int iLoopFilterAlphaC0Offset;
		public int iLoopFilterBetaOffset;
		public byte bEnableDenoise;
		public byte bEnableBackgroundDetection;
		public byte bEnableAdaptiveQuant;
		public byte bEnableFrameCroppingFlag;
		public byte bEnableSceneChangeDetect;
		public byte bIsLosslessLink;
		public byte bFixRCOverShoot;
		public int iIdrBitrateRatio;
	}

	@Structure.FieldOrder({"iColorFormat", "iStride", "pData", "iPicWidth", "iPicHeight", "uiTimeStamp"})
	public static class SourcePicture extends Structure {
		public int iColorFormat;
		public int[] iStride = new int[4];
		public Pointer[] pData = new Pointer[4];
		public int iPicWidth;
		public int iPicHeight;
		public long uiTimeStamp;
	}

	@Structure.FieldOrder({"uiTemporalId", "uiSpatialId", "uiQualityId", "eFrameType", "uiLayerType", "iSubSeqId",
			"iNalCount", "pNalLengthInByte", "pBsBuf"})
	public static class LayerBSInfo extends Structure {
		public byte uiTemporalId;
		public byte uiSpatialId;
		public byte uiQualityId;
		public int eFrameType;
		public byte uiLayerType;
		public int iSubSeqId;
		public int iNalCount;
		public Pointer pNalLengthInByte;
		public Pointer pBsBuf;
	}

	@Structure.FieldOrder({"iLayerNum", "sLayerInfo", "eFrameType", "iFrameSizeInBytes", "uiTimeStamp"})
	public static class FrameBSInfo extends Structure {
		public int iLayerNum;
		public LayerBSInfo[] sLayerInfo = new LayerBSInfo[MAX_LAYER_NUM_OF_FRAME];
		public int eFrameType;
		public int iFrameSizeInBytes;
		public long uiTimeStamp;
	}

	@Structure.FieldOrder({"size", "eVideoBsType"})
	public static class VideoProperty extends Structure {
		public int size;
		public int eVideoBsType;
	}

	/** SDecodingParam, and only the two things openh264 needs from it. */
	@Structure.FieldOrder({"pFileNameRestructed", "uiCpuLoad", "uiTargetDqLayer", "eEcActiveIdc", "bParseOnly", "sVideoProperty"})
	public static class DecodingParam extends Structure {
		public Pointer pFileNameRestructed;
		public int uiCpuLoad;
		public byte uiTargetDqLayer;
		public int eEcActiveIdc;
		public byte bParseOnly;
		public VideoProperty sVideoProperty = new VideoProperty();
	}

	@Structure.FieldOrder({"iWidth", "iHeight", "iFormat", "iStride"})
	public static class SysMemBuffer extends Structure {
		public int iWidth;
		public int iHeight;
		public int iFormat;
		public int[] iStride = new int[2];
	}

	@Structure.FieldOrder({"iBufferStatus", "uiInBsTimeStamp", "uiOutYuvTimeStamp", "sSystemBuffer", "pDst"})
	public static class BufferInfo extends Structure {
		public int iBufferStatus;
		public long uiInBsTimeStamp;
		public long uiOutYuvTimeStamp;
		public SysMemBuffer sSystemBuffer = new SysMemBuffer();
		public Pointer[] pDst = new Pointer[3];
	}

	// ==========================================================================
	// Encoder
	// ==========================================================================

	/** One encoded frame, its NAL units back to back. */
	public record Packet(byte[] data, boolean keyframe, int temporal) {}

	public static final class Encoder implements AutoCloseable {
		private final Wels wels;
		private final Pointer handle;
		private final int width;
		private final int height;
		private final float fps;

		// The I420 planes live in one buffer and the picture points into it, so
		// a frame costs a copy of the pixels and nothing else.
		private final SourcePicture picture = new SourcePicture();
		private final FrameBSInfo info = new FrameBSInfo();
		private final Memory planes;
		private final byte[] yuv;
		private long timestamp;
		private boolean closed;

		// How long the last frame took to become I420.
		private volatile long convertNanos;

		public long convertNanos() { return convertNanos; }

		private Encoder(Wels wels, Pointer handle, int width, int height, float fps) {
			this.wels = wels;
			this.handle = handle;
			this.width = width;
			this.height = height;
			this.fps = fps;

			// I420 is a full-size luma plane plus two quarter-size chroma planes. 1280x720 gives
			// 921600 + 2 * 230400 = 1382400 bytes, 1.5 per pixel.
			int luma = width * height;
			int chroma = (width / 2) * (height / 2);
			this.yuv = new byte[luma + 2 * chroma];
			this.planes = new Memory(yuv.length);

			picture.iColorFormat = VIDEO_FORMAT_I420;
			picture.iPicWidth = width;
			picture.iPicHeight = height;
			picture.iStride[0] = width;
			picture.iStride[1] = width / 2;
			picture.iStride[2] = width / 2;
			// share() gives views into the one native block, so the picture's plane pointers never
			// change and the whole structure is written only here.
			picture.pData[0] = planes.share(0, luma);
			picture.pData[1] = planes.share(luma, chroma);
			picture.pData[2] = planes.share(luma + chroma, chroma);
			picture.write();
		}

		public int width() { return width; }
		public int height() { return height; }

		public Packet encode(int[] argb) {
			if (closed) return null;

			long startedAt = System.nanoTime();
			// Conversion writes into the reused yuv array, then the whole array is copied to
			// native memory in one write.
			Yuv.fromArgb(argb, width, height, yuv);
			convertNanos = System.nanoTime() - startedAt;

			planes.write(0, yuv, 0, yuv.length);

			picture.uiTimeStamp = timestamp;
			// The timestamp counts frames, starting at 0 and rising by one per call.
			timestamp += 1L;
			// Only the timestamp changes between frames, so only that field is rewritten.
			picture.writeField("uiTimeStamp");

			// The handle goes first in every vtable call, standing in for the C++ this pointer.
			// The library fills info during the call.
			int result = method(handle, ENC_ENCODE_FRAME).invokeInt(new Object[]{handle, picture.getPointer(), info.getPointer()});
			if (result != 0) {
				Broadcat2.LOGGER.warn("openh264 refused a frame (code {})", result);
				return null;
			}

			// read() pulls the whole result, layer array included, back into Java.
			info.read();
			// Nothing to send for an invalid (0) or skipped (4) frame.
			if (info.eFrameType == 0 || info.eFrameType == 4 || info.iLayerNum <= 0) return null;

			// One stream for the whole frame, so every slice of every layer is
			// stitched together in the order openh264 laid them out. A frame can
			// be more than one NAL unit.
			byte[] frame = new byte[info.iFrameSizeInBytes];
			int at = 0;
			for (int layer = 0; layer < info.iLayerNum && layer < MAX_LAYER_NUM_OF_FRAME; layer++) {
				LayerBSInfo bits = info.sLayerInfo[layer];
				if (bits.pBsBuf == null || bits.iNalCount <= 0) continue;
				// A layer's NAL units sit back to back in pBsBuf, so their summed lengths are the
				// bytes to copy.
				int[] lengths = bits.pNalLengthInByte.getIntArray(0, bits.iNalCount);
				int size = 0;
				for (int length : lengths) size += length;
				if (size <= 0 || at + size > frame.length) continue;
				bits.pBsBuf.read(0, frame, at, size);
				at += size;
			}
			if (at == 0) return null;
			if (at != frame.length) {
				byte[] exact = new byte[at];
				System.arraycopy(frame, 0, exact, 0, at);
				frame = exact;
			}

			boolean key = info.eFrameType == VIDEO_FRAME_TYPE_IDR || info.eFrameType == VIDEO_FRAME_TYPE_I;
			// The frame's temporal layer; keyframes always count as layer 0.
			int temporal = info.sLayerInfo[0].uiTemporalId & 0xff;
			return new Packet(frame, key, key ? 0 : temporal);
		}

		/** Next frame out will be an IDR. */
		public void forceKeyframe() {
			if (!closed) method(handle, ENC_FORCE_INTRA_FRAME).invokeInt(new Object[]{handle, 1});
		}

		/** Retunes the rate control live, without reinitialising. */
		public void setBitrate(int bitsPerSecond) {
			if (closed) return;
			EncParamBase param = new EncParamBase();
			param.iUsageType = SCREEN_CONTENT_REAL_TIME;
			param.iPicWidth = width;
			param.iPicHeight = height;
			param.iTargetBitrate = bitsPerSecond;
			param.iRCMode = RC_BITRATE_MODE;
			param.fMaxFrameRate = fps;
			param.write();
			// The frame rate is the one the encoder was started with, so the rate control budgets
			// each frame for the rate frames really come at.
			method(handle, ENC_SET_OPTION).invokeInt(new Object[]{handle, 2, param.getPointer()});
		}

		@Override
		public void close() {
			if (closed) return;
			// A second close does nothing, and encode, forceKeyframe and setBitrate do nothing
			// once closed. The encoder is uninitialised before its handle is destroyed.
			closed = true;
			method(handle, ENC_UNINITIALIZE).invokeInt(new Object[]{handle});
			wels.WelsDestroySVCEncoder(handle);
		}
	}

	/**
	 * Starts an encoder, with the full settings if openh264 takes them and the
	 * basic ones otherwise.
	 *
	 * @return an encoder, or {@code null} with a reason logged.
	 */
	public static Encoder newEncoder(int width, int height, int bitsPerSecond, int fps, int keyframeEvery) {
		Wels wels = load();
		if (wels == null) return null;
		// The chroma planes are sized at half the width and half the height, so even dimensions
		// keep them exact.
		if (width < 16 || height < 16 || (width & 1) != 0 || (height & 1) != 0) {
			Broadcat2.LOGGER.warn("H.264 needs even dimensions of at least 16; {}x{} is not.", width, height);
			return null;
		}

		PointerByReference out = new PointerByReference();
		if (wels.WelsCreateSVCEncoder(out) != 0 || out.getValue() == null) {
			Broadcat2.LOGGER.warn("openh264 would not create an encoder.");
			return null;
		}
		Pointer handle = out.getValue();

		try {
			Function set = method(handle, ENC_SET_OPTION);

			// Silence the encoder's tracing.
			set.invokeInt(new Object[]{handle, ENCODER_OPTION_TRACE_LEVEL, new IntByReference(WELS_LOG_QUIET)});

			// The extended initialiser first: it is the one that sets up threads
			// and slices. If it is refused, fall back to the basic one.
			int result = startExt(handle, width, height, bitsPerSecond, fps, keyframeEvery);
			// Any non-zero result, including startExt's -1, drops to the basic initialiser.
			if (result != 0) {
				EncParamBase param = new EncParamBase();
				param.iUsageType = SCREEN_CONTENT_REAL_TIME;
				param.iPicWidth = width;
				param.iPicHeight = height;
				param.iTargetBitrate = bitsPerSecond;
				param.iRCMode = RC_BITRATE_MODE;
				// Both paths hold the frame rate to 1..30.
				param.fMaxFrameRate = Math.clamp(fps, 1, 30);
				param.write();
				result = method(handle, ENC_INITIALIZE).invokeInt(new Object[]{handle, param.getPointer()});
				if (result != 0) {
					Broadcat2.LOGGER.warn("openh264 would not start an encoder for {}x{} (code {})", width, height, result);
					// The encoder was created but never started here, so it is only destroyed.
					wels.WelsDestroySVCEncoder(handle);
					return null;
				}
			}

			// The keyframe interval, set once the encoder is started.
			set.invokeInt(new Object[]{handle, ENCODER_OPTION_IDR_INTERVAL, new IntByReference(keyframePeriod(keyframeEvery))});
			return new Encoder(wels, handle, width, height, Math.clamp(fps, 1, 30));
		} catch (Throwable t) {
			Broadcat2.LOGGER.warn("Setting up the H.264 encoder failed", t);
			// The encoder was created, so it has to be destroyed on any failure.
			try { wels.WelsDestroySVCEncoder(handle); } catch (Throwable ignored) {}
			return null;
		}
	}

	// Size of SliceArgument's per-slice array in openh264's headers.
	private static final int MAX_SLICES_NUM = 35;

	// Size of FrameBSInfo's layer array in openh264's headers.
	private static final int MAX_LAYER_NUM_OF_FRAME = 128;

	/**
	 * How many threads openh264 spends on a frame, and so how many slices each
	 * frame is cut into: half the cores less one, between one and four.
	 */
	private static int encoderThreads() {
		// 8 cores give 8 / 2 - 1 = 3. 2 cores give 0, raised to 1. 16 cores give 7, held to 4.
		return Math.clamp(Runtime.getRuntime().availableProcessors() / 2 - 1, 1, 4);
	}

	/** Temporal layers in the stream; each packet says which layer its frame
	 *  is in. */
	public static final int TEMPORAL_LAYERS = 3;

	/** The IDR interval: keyframeEvery rounded up to a whole number of
	 *  8-frame groups, and at least 8. */
	private static int keyframePeriod(int keyframeEvery) {
		int period = 8;
		// A keyframeEvery of 30 gives (30 + 7) / 8 * 8 = 32, and 9 gives 16. Zero or less is
		// treated as 1 and gives 8.
		return Math.max(period, (Math.max(1, keyframeEvery) + period - 1) / period * period);
	}

	// SM_FIXEDSLCNUM_SLICE: cut each frame into a fixed number of slices.
	private static final int SM_FIXEDSLCNUM_SLICE = 1;

	/**
	 * Starts the encoder with the extended parameters, built on top of the
	 * defaults openh264 reports rather than from nothing.
	 *
	 * @return 0, the code openh264 refused with, or -1 if the defaults looked
	 *         wrong or anything threw.
	 */
	private static int startExt(Pointer handle, int width, int height, int bitsPerSecond, int fps, int keyframeEvery) {
		try {
			EncParamExt param = new EncParamExt();
			int read = method(handle, ENC_GET_DEFAULT_PARAMS).invokeInt(new Object[]{handle, param.getPointer()});
			if (read != 0) return read;
			// The structure now holds the library's defaults, and every field not set below is
			// written back as it came.
			param.read();
			// Defaults outside sane bounds mean the structure does not match the
			// loaded library's layout, so it is not written back.
			if (param.iSpatialLayerNum < 1 || param.iSpatialLayerNum > 4
					|| param.iTemporalLayerNum < 1 || param.iTemporalLayerNum > 4
					|| param.fMaxFrameRate <= 0 || param.fMaxFrameRate > 240) {
				Broadcat2.LOGGER.warn("openh264's default settings came back as nonsense ({} layers, {} fps), so the full settings are not being used and the encoder will run on one thread.",
						param.iSpatialLayerNum, param.fMaxFrameRate);
				return -1;
			}
			int threads = encoderThreads();
			float rate = Math.clamp(fps, 1, 30);

			param.iUsageType = SCREEN_CONTENT_REAL_TIME;
			param.iPicWidth = width;
			param.iPicHeight = height;
			param.iTargetBitrate = bitsPerSecond;
			param.iMaxBitrate = bitsPerSecond;
			param.iRCMode = RC_BITRATE_MODE;
			param.fMaxFrameRate = rate;
			// Temporal layers, one spatial layer, a periodic keyframe and one
			// slice per thread.
			param.iTemporalLayerNum = TEMPORAL_LAYERS;
			param.iSpatialLayerNum = 1;
			param.uiIntraPeriod = keyframePeriod(keyframeEvery);
			param.iMultipleThreadIdc = (short) threads;
			// Denoising off; it only costs CPU here.
			param.bEnableDenoise = 0;

			SpatialLayerConfig layer = param.sSpatialLayers[0];
			layer.iVideoWidth = width;
			layer.iVideoHeight = height;
			layer.fFrameRate = rate;
			layer.iSpatialBitrate = bitsPerSecond;
			layer.iMaxSpatialBitrate = bitsPerSecond;
			layer.sSliceArgument.uiSliceMode = SM_FIXEDSLCNUM_SLICE;
			// One slice per encoder thread, the same count as iMultipleThreadIdc.
			layer.sSliceArgument.uiSliceNum = threads;

			param.write();
			int result = method(handle, ENC_INITIALIZE_EXT).invokeInt(new Object[]{handle, param.getPointer()});
			if (result == 0)
				Broadcat2.LOGGER.info("H.264 encoder running on {} threads.", threads);
			return result;
		} catch (Throwable t) {
			Broadcat2.LOGGER.warn("Could not apply the full encoder settings", t);
			return -1;
		}
	}

	// ==========================================================================
	// Decoder
	// ==========================================================================

	public static final class Decoder implements AutoCloseable {
		private final Wels wels;
		private final Pointer handle;
		private final BufferInfo info = new BufferInfo();
		/**
		 * Space for the three plane pointers the decoder hands back: Y, U, then V.
		 */
		private final Memory outputs = new Memory(3L * Native.POINTER_SIZE);

		// Input is copied into native memory per frame; the buffer only grows.
		private Memory input = new Memory(64 * 1024);
		private int[] pixels = new int[0];
		private byte[] plane = new byte[0];
		private boolean closed;
		private long damaged;

		/** How long the last frame took to become pixels. Volatile so another
		 *  thread can read it without a lock. */
		private volatile long convertNanos;
		// Set by Yuv.toAbgr: how long the planes took to copy out of native
		// memory.
		volatile long copyNanos;

		private Decoder(Wels wels, Pointer handle) {
			this.wels = wels;
			this.handle = handle;
		}

		/**
		 * @return the frame, or {@code null} if there is not one yet. A null
		 *         return is normal: openh264 withholds output until it has seen
		 *         enough.
		 */
		public FrameCodec.Pixels decode(byte[] frame) {
			if (closed || frame == null || frame.length == 0) return null;

			// The native buffer grows to fit the largest frame seen and never shrinks. The call is
			// given frame.length, not the buffer's size.
			if (input.size() < frame.length) input = new Memory(frame.length);
			input.write(0, frame, 0, frame.length);
			// Cleared before each call so plane pointers from an earlier frame are never read
			// back.
			outputs.clear();

			// Reset and written before the call, so a ready status left from the last frame is not
			// taken for a new one.
			info.iBufferStatus = 0;
			info.write();
			// A non-zero return means the frame decoded with errors; it is
			// counted, not fatal, as long as a picture came out.
			int state = method(handle, DEC_DECODE_FRAME_NO_DELAY).invokeInt(new Object[]{handle, input, frame.length, outputs, info.getPointer()});
			info.read();
			if (info.iBufferStatus != BUFFER_READY) return null;

			int width = info.sSystemBuffer.iWidth;
			int height = info.sSystemBuffer.iHeight;
			if (width <= 0 || height <= 0) return null;

			Pointer y = outputs.getPointer(0);
			Pointer u = outputs.getPointer(Native.POINTER_SIZE);
			Pointer v = outputs.getPointer(2L * Native.POINTER_SIZE);
			if (y == null || u == null || v == null) return null;

			int lumaStride = info.sSystemBuffer.iStride[0];
			int chromaStride = info.sSystemBuffer.iStride[1];

			// The pixel buffer is reused for every frame.
			if (pixels.length != width * height) pixels = new int[width * height];
			long startedAt = System.nanoTime();
			Yuv.toAbgr(this, y, u, v, lumaStride, chromaStride, width, height, pixels);
			convertNanos = System.nanoTime() - startedAt;
			// Drawn anyway; damage is only counted.
			if (state != 0) damaged++;
			return new FrameCodec.Pixels(width, height, pixels);
		}

		/** Nanoseconds the last frame spent copying its planes out of the
		 *  decoder. */
		public long copyNanos() { return copyNanos; }

		/** Nanoseconds the last frame spent being turned into pixels. */
		public long convertNanos() { return convertNanos; }

		public long damagedFrames() { return damaged; }

		/** A reusable buffer of at least {@code size} bytes for the decoded
		 *  planes. */
		byte[] scratch(int size) {
			if (plane.length < size) plane = new byte[size];
			return plane;
		}

		@Override
		public void close() {
			if (closed) return;
			closed = true;
			method(handle, DEC_UNINITIALIZE).invokeInt(new Object[]{handle});
			wels.WelsDestroyDecoder(handle);
		}
	}

	/**
	 * @return a decoder, or {@code null} with a reason logged.
	 */
	public static Decoder newDecoder() {
		Wels wels = load();
		if (wels == null) return null;

		PointerByReference out = new PointerByReference();
		if (wels.WelsCreateDecoder(out) != 0 || out.getValue() == null) {
			Broadcat2.LOGGER.warn("openh264 would not create a decoder.");
			return null;
		}
		Pointer handle = out.getValue();

		try {
			method(handle, DEC_SET_OPTION).invokeInt(new Object[]{handle, DECODER_OPTION_TRACE_LEVEL, new IntByReference(WELS_LOG_QUIET)});

			DecodingParam param = new DecodingParam();
			// Error concealment on.
			param.eEcActiveIdc = ERROR_CON_SLICE_COPY;
			param.sVideoProperty.size = param.sVideoProperty.size();
			param.write();

			int result = method(handle, DEC_INITIALIZE).invokeInt(new Object[]{handle, param.getPointer()});
			if (result != 0) {
				Broadcat2.LOGGER.warn("openh264 would not start a decoder (code {})", result);
				wels.WelsDestroyDecoder(handle);
				return null;
			}

			// Error concealment by slice copy, set again as an option.
			method(handle, DEC_SET_OPTION).invokeInt(new Object[]{handle, DECODER_OPTION_ERROR_CON_IDC, new IntByReference(ERROR_CON_SLICE_COPY)});
			// Decoder threads, sized as for the encoder.
			method(handle, DEC_SET_OPTION).invokeInt(new Object[]{handle, DECODER_OPTION_NUM_OF_THREADS, new IntByReference(encoderThreads())});

			return new Decoder(wels, handle);
		} catch (Throwable t) {
			Broadcat2.LOGGER.warn("Setting up the H.264 decoder failed", t);
			try { wels.WelsDestroyDecoder(handle); } catch (Throwable ignored) {}
			return null;
		}
	}

	/** Looks at a frame's first bytes for an H.264 start code. */
	public static boolean isH264(byte[] frame) {
		// Accepts either start code form: 00 00 01 or 00 00 00 01.
		return frame != null && frame.length >= 4
				&& frame[0] == 0 && frame[1] == 0
				&& (frame[2] == 1 || (frame[2] == 0 && frame[3] == 1));
	}

	/**
	 * Whether the frame contains an IDR slice or an SPS.
	 */
	public static boolean isKeyframe(byte[] frame) {
		if (frame == null) return false;
		// i + 3 < length keeps frame[i + 3] in range. The four-byte form also checks i + 4 before
		// reading its header.
		for (int i = 0; i + 3 < frame.length; i++) {
			if (frame[i] != 0 || frame[i + 1] != 0) continue;
			int header;
			if (frame[i + 2] == 1) header = frame[i + 3];
			else if (frame[i + 2] == 0 && frame[i + 3] == 1 && i + 4 < frame.length) header = frame[i + 4];
			else continue;
			// The low five bits of the NAL header byte are its type.
			int type = header & 0x1f;
			// 5 is an IDR slice, 7 an SPS.
			if (type == 5 || type == 7) return true;
		}
		return false;
	}

	// ==========================================================================
	// BT.601, limited range
	// ==========================================================================

	/** BT.601 conversions, split by rows across a small pool of daemon
	 *  threads. */
	static final class Yuv {
		private Yuv() {}

		// The same count as the encoder's threads.
		private static final int BANDS = encoderThreads();
		/**
		 * BANDS - 1 threads, since the caller always takes the first band itself. The threads are
		 * daemons so the pool never keeps the JVM running, and they run one step below normal
		 * priority.
		 */
		private static final ExecutorService POOL = Executors.newFixedThreadPool(
			Math.max(1, BANDS - 1),
			r -> { Thread t = new Thread(r, "broadcat2-yuv"); t.setDaemon(true); t.setPriority(Thread.NORM_PRIORITY - 1); return t; });

		/** Frames shorter than this are converted on the calling thread. */
		private static final int WORTH_SHARING = 360;

		/** Converts rows {@code from} (inclusive) to {@code to} (exclusive). */
		private interface Band {
			void rows(int from, int to);
		}

		private static void overRows(int height, Band work) {
			// Small frames are converted inline by the calling thread.
			if (height < WORTH_SHARING || BANDS == 1) { work.rows(0, height); return; }

			// Bands are an even number of rows, so chroma row pairs never
			// straddle two bands. The last band is whatever is left.
			int rows = (height / BANDS + 1) & ~1;
			List<Future<?>> pending = new ArrayList<>(BANDS);
			for (int at = rows; at < height; ) {
				final int from = at;
				at = Math.min(height, at + rows);
				final int to = at;
				pending.add(POOL.submit(() -> work.rows(from, to)));
			}
			// The first band runs on the calling thread while the pool takes the rest. That is why
			// the pool has one thread fewer than BANDS.
			work.rows(0, Math.min(rows, height));
			// Bands are waited on before returning, so the output is only handed back once filled.
			// A band that threw is rethrown on the caller wrapped in an IllegalStateException.
			for (Future<?> f : pending) {
				try { f.get(); } catch (Exception e) { throw new IllegalStateException("A colour conversion band failed", e); }
			}
		}

		static void fromArgb(int[] argb, int width, int height, byte[] out) {
			final int luma = width * height;
			final int half = width / 2;
			final int chromaPlane = half * (height / 2);

			overRows(height, (fromRow, toRow) -> {
			// Luma for every pixel, then one chroma sample per 2x2 block.
			for (int y = fromRow; y < toRow; y++) {
				int row = y * width;
				for (int x = 0; x < width; x++) {
					int pixel = argb[row + x];
					int r = (pixel >> 16) & 0xff;
					int g = (pixel >> 8) & 0xff;
					int b = pixel & 0xff;
					// White (255, 255, 255) gives ((220 * 255 + 128) >> 8) + 16 = 235, and black
					// gives 16, the limits of limited range.
					out[row + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				}
			}
			// Chroma is written once per row pair counted from fromRow, which is why bands must
			// start on even rows. With an odd height the last row has no partner and gets no
			// chroma, matching the height / 2 chroma rows the plane holds.
			for (int y = fromRow; y + 1 < toRow && y + 1 < height; y += 2) {
				int top = y * width;
				int bottom = (y + 1) * width;
				int chromaRow = (y / 2) * half;
				for (int x = 0; x + 1 < width; x += 2) {
					// Averaged over all four, not sampled at one corner, so thin
					// coloured UI does not lose its colour.
					int a = argb[top + x], b = argb[top + x + 1];
					int c = argb[bottom + x], d = argb[bottom + x + 1];
					int red = (((a >> 16) & 0xff) + ((b >> 16) & 0xff) + ((c >> 16) & 0xff) + ((d >> 16) & 0xff)) >> 2;
					int green = (((a >> 8) & 0xff) + ((b >> 8) & 0xff) + ((c >> 8) & 0xff) + ((d >> 8) & 0xff)) >> 2;
					int blue = ((a & 0xff) + (b & 0xff) + (c & 0xff) + (d & 0xff)) >> 2;

					int at = chromaRow + x / 2;
					// For any grey the weights cancel to zero, so both chroma samples come out as
					// 128.
					out[luma + at] = (byte) (((-38 * red - 74 * green + 112 * blue + 128) >> 8) + 128);
					out[luma + chromaPlane + at] = (byte) (((112 * red - 94 * green - 18 * blue + 128) >> 8) + 128);
				}
			}
			});
		}

		/** I420 planes to opaque ABGR pixels. */
		static void toAbgr(Decoder decoder, Pointer yPlane, Pointer uPlane, Pointer vPlane, int lumaStride, int chromaStride, int width, int height, int[] out) {
			final int half = (width + 1) / 2;
			// Rounded up, so an odd height still reads its last chroma row.
			int halfHeight = (height + 1) / 2;

			// Each plane is copied out in one read, padding and all, and the
			// padding is skipped below.
			int uAt = lumaStride * height;
			int vAt = uAt + chromaStride * halfHeight;
			// One scratch array holds all three planes back to back, starting at 0, uAt and vAt.
			// It belongs to the decoder and is reused across frames, so one decoder converts one
			// frame at a time.
			byte[] planes = decoder.scratch(uAt + 2 * chromaStride * halfHeight);
			long copyStart = System.nanoTime();
			yPlane.read(0, planes, 0, lumaStride * height);
			uPlane.read(0, planes, uAt, chromaStride * halfHeight);
			vPlane.read(0, planes, vAt, chromaStride * halfHeight);
			// Timed apart from the colour conversion.
			decoder.copyNanos = System.nanoTime() - copyStart;

			overRows(height, (fromRow, toRow) -> {
			for (int y = fromRow; y < toRow; y++) {
				int lumaRow = y * lumaStride;
				int chromaRow = (y / 2) * chromaStride;
				int outRow = y * width;
				for (int x = 0; x < width; x++) {
					// This inverts the encoder's matrix: luma 235 with neutral chroma gives (298 *
					// 219 + 128) >> 8 = 255 on every channel. clamp keeps sums past either end
					// inside 0..255.
					int c = (planes[lumaRow + x] & 0xff) - 16;
					int d = (planes[uAt + chromaRow + x / 2] & 0xff) - 128;
					int e = (planes[vAt + chromaRow + x / 2] & 0xff) - 128;
					int scaled = 298 * c + 128;

					int red = clamp((scaled + 409 * e) >> 8);
					int green = clamp((scaled - 100 * d - 208 * e) >> 8);
					int blue = clamp((scaled + 516 * d) >> 8);
					// Red goes in the lowest byte and blue in the third, with alpha always 0xff.
					out[outRow + x] = 0xff000000 | blue << 16 | green << 8 | red;
				}
			}
			});
		}

		private static int clamp(int value) {
			return value < 0 ? 0 : Math.min(value, 255);
		}
	}

}
