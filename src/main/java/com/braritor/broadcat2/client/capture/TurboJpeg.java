package com.braritor.broadcat2.client.capture;

import com.braritor.broadcat2.Broadcat2;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Decodes JPEG frames through libjpeg-turbo, loaded from inside the jar.
 *
 * <p>{@code turbojpeg.dll} is bundled as a resource and extracted on first use.
 *
 * <p>Loading is optional. If anything goes wrong {@link #available()} returns false and callers
 * use the JDK reader, so a damaged native library degrades performance rather than breaking
 * playback.
 */
public final class TurboJpeg {
    /**
     * Only a Windows x86_64 build is bundled.
     */
    private static final String RESOURCE = "/natives/windows-x86_64/turbojpeg.dll";

    /** libjpeg-turbo ABI pixel-format enum value TJPF_BGRA. */
    private static final int TJPF_BGRA = 8;

    /** Fast integer DCT. */
    private static final int TJFLAG_FASTDCT = 2048;

    private static volatile Turbo library;
    /**
     * Sticky: after one failed load the library is never retried in this process.
     */
    private static volatile boolean unavailable;

    private TurboJpeg() {
    }

    public static boolean available() {
        return load() != null;
    }

    private static Turbo load() {
        // Double-checked locking. Both fields are volatile so other threads see a fully published
        // library or the failure flag.
        if (unavailable) return null;
        Turbo loaded = library;
        if (loaded != null) return loaded;

        synchronized (TurboJpeg.class) {
            if (library != null) return library;
            try {
                library = Native.load(extract().toString(), Turbo.class);
                Broadcat2.LOGGER.info("Decoding frames with libjpeg-turbo.");
            } catch (Throwable t) {
                unavailable = true;
                Broadcat2.LOGGER.warn("libjpeg-turbo could not be loaded; falling back to the JDK decoder, which is several times slower.", t);
            }
            return library;
        }
    }

    private static Path extract() throws Exception {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            throw new UnsupportedOperationException("Windows only");
        }

        byte[] data;
        try (InputStream in = TurboJpeg.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("turbojpeg.dll is missing from the mod jar");
            }
            data = in.readAllBytes();
        }

        // Suffixed by size so a different bundled library gets its own file.
        Path folder = Paths.get(System.getProperty("java.io.tmpdir"), "broadcat2-natives");
        Files.createDirectories(folder);
        // The name is keyed by byte length. For example, a 600000-byte resource becomes
        // turbojpeg-600000.dll.
        Path target = folder.resolve("turbojpeg-" + data.length + ".dll");

        // An existing file of the same size is reused without comparing contents.
        if (Files.exists(target) && Files.size(target) == data.length) {
            return target;
        }

        // Write to a file nobody reads yet, then rename it into place, since another process may
        // be reading the real file.
        Path partial = folder.resolve("turbojpeg-" + data.length + "." + ProcessHandle.current().pid() + ".tmp");
        Files.write(partial, data);
        try {
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            Files.deleteIfExists(partial);
            // If the move failed but the target now exists, another process finished first and its
            // file is used.
            if (!Files.exists(target)) throw e;
        }
        return target;
    }

    /** The parts of the libjpeg-turbo ABI we use. Named after the real entry points. */
    interface Turbo extends Library {
        Pointer tjInitDecompress();

        int tjDecompressHeader3(Pointer handle, byte[] jpeg, int jpegSize,
                                IntByReference width, IntByReference height,
                                IntByReference subsamp, IntByReference colorspace);

        int tjDecompress2(Pointer handle, byte[] jpeg, int jpegSize, Pointer dstBuf,
                          int width, int pitch, int height, int pixelFormat, int flags);

        int tjDestroy(Pointer handle);

        String tjGetErrorStr2(Pointer handle);
    }

    /** One decompressor and the scratch buffers it decodes into. Reused across frames. */
    private static final class Decoder {
        private final Pointer handle;
        private Memory buffer;
        /**
         * The array length must equal the pixel count, since it is handed out whole in Pixels.
         */
        private int[] pixels = new int[0];

        Decoder(Pointer handle) {
            this.handle = handle;
        }

        Memory buffer(int bytes) {
            // The native buffer only grows, so after a large frame smaller frames reuse it.
            if (buffer == null || buffer.size() < bytes) buffer = new Memory(bytes);
            return buffer;
        }

        int[] pixels(int count) {
            if (pixels.length != count) pixels = new int[count];
            return pixels;
        }
    }

    /**
     * One decompressor per thread, created on first use, so no locking is needed here.
     */
    private static final ThreadLocal<Decoder> DECODERS = ThreadLocal.withInitial(() -> {
        // Yields null when the library or a decompress handle is unavailable, and decode() then
        // returns null.
        Turbo turbo = load();
        if (turbo == null) return null;
        Pointer handle = turbo.tjInitDecompress();
        return handle == null ? null : new Decoder(handle);
    });

    /**
     * Decodes a JPEG into BGRA, optionally reduced by {@code divisor}.
     *
     * @return {@code null} if the frame could not be decoded
     */
    public static FrameCodec.Pixels decode(byte[] jpeg, int divisor) {
        Turbo turbo = load();
        if (turbo == null || jpeg == null || jpeg.length == 0) return null;
        Decoder decoder = DECODERS.get();
        if (decoder == null) return null;

        IntByReference fullWidth = new IntByReference();
        IntByReference fullHeight = new IntByReference();
        IntByReference subsamp = new IntByReference();
        IntByReference colorspace = new IntByReference();

        if (turbo.tjDecompressHeader3(decoder.handle, jpeg, jpeg.length,
                fullWidth, fullHeight, subsamp, colorspace) != 0) {
            return null;
        }

        // Ceiling, to match the reduced block IDCT and keep width * height equal to the output.
        int stride = Math.max(1, divisor);
        // Rounds up, so 1366x768 with divisor 8 becomes 171x96. A divisor of 0 or less is treated
        // as 1.
        int width = (fullWidth.getValue() + stride - 1) / stride;
        int height = (fullHeight.getValue() + stride - 1) / stride;
        if (width <= 0 || height <= 0) return null;

        long area = (long) width * height;
        // Four bytes per pixel must fit in an int, which limits a frame to about 536 million
        // pixels.
        if (area > Integer.MAX_VALUE / 4) return null;

        int pixelCount = (int) area;
        Memory out = decoder.buffer(pixelCount * 4);

        if (turbo.tjDecompress2(decoder.handle, jpeg, jpeg.length, out,
                width, width * 4, height, TJPF_BGRA, TJFLAG_FASTDCT) != 0) {
            Broadcat2.LOGGER.debug("libjpeg-turbo refused a frame: {}", turbo.tjGetErrorStr2(decoder.handle));
            return null;
        }

        // The array is reused by this thread's next decode, so callers must finish with or copy
        // the pixels first.
        int[] pixels = decoder.pixels(pixelCount);
        // Read as native-order ints on little-endian x86, BGRA bytes become 0xAARRGGBB values.
        out.read(0, pixels, 0, pixelCount);
        return new FrameCodec.Pixels(width, height, pixels);
    }
}
