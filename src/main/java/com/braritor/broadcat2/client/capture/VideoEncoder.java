package com.braritor.broadcat2.client.capture;

import com.braritor.broadcat2.Broadcat2;
import com.braritor.broadcat2.client.Broadcat2Config;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Encodes frames as H.264 through OpenH264 when it is available, and as JPEG otherwise.
 */
public final class VideoEncoder implements AutoCloseable {
    /** Seconds between the keyframes the H.264 encoder is asked to produce. */
    private static final int KEYFRAME_SECONDS = 5;

    /** The layer reported for frames that stand on their own, such as JPEG frames. */
    public static final int INDEPENDENT = -1;

    /**
     * Used both to scale frames for H.264 and as the JPEG fallback.
     */
    private final FrameCodec jpeg = new FrameCodec();

    private OpenH264.Encoder encoder;
    private int encoderWidth;
    private int encoderHeight;
    private int encoderBitrate;

    /**
     * Volatile because wantKeyframe() may be called from another thread than encode().
     */
    private volatile boolean keyframeWanted;
    /**
     * Once set, every later frame from this instance is JPEG.
     */
    private boolean fellBack;

    public record Encoded(byte[] data, boolean keyframe, int layer) {
    }

    public boolean keyframesMatter() {
        return encoder != null;
    }

    /** The word the operator reads when asking what this source is sending. */
    public String codecName() {
        return encoder != null ? "H.264" : "JPEG";
    }

    /** Makes the next H.264 frame a keyframe. */
    public void wantKeyframe() {
        keyframeWanted = true;
    }

    /** @return null when no frame came out of the encoder. */
    public Encoded encode(BufferedImage source, Broadcat2Config c) {
        BufferedImage scaled = jpeg.scale(source, c.maxWidth, c.maxHeight);

        if (!fellBack && OpenH264.available()) {
            byte[] data = null;
            boolean keyframe = false;
            int temporal = 0;

            int[] pixels = pixelsOf(scaled);
            if (pixels != null) {
                OpenH264.Encoder enc = encoderFor(scaled.getWidth(), scaled.getHeight(), c);
                if (enc != null) {
                    // Cleared before forcing, so a request made during this encode is kept for the
                    // next frame.
                    if (keyframeWanted) {
                        keyframeWanted = false;
                        enc.forceKeyframe();
                    }
                    OpenH264.Packet packet = enc.encode(pixels);
                    // No output for this frame; skip it without falling back to JPEG.
                    if (packet == null) return null;
                    data = packet.data();
                    keyframe = packet.keyframe();
                    temporal = packet.temporal();
                }
            }
            if (data != null) return new Encoded(data, keyframe, temporal);

            // No encoder could be used, so stay on JPEG for the rest of the broadcast.
            if (encoder == null) {
                fellBack = true;
                Broadcat2.LOGGER.warn("Falling back to JPEG frames for this broadcast.");
            }
        }

        byte[] jpegBytes = jpeg.encode(source, c.maxWidth, c.maxHeight, c.quality);
        // JPEG frames always count as keyframes, since each stands alone.
        return jpegBytes == null ? null : new Encoded(jpegBytes, true, INDEPENDENT);
    }

    private OpenH264.Encoder encoderFor(int width, int height, Broadcat2Config c) {
        // For example, 2500 kbit/s becomes 2,500,000 bit/s.
        int bps = c.bitrateKbps * 1000;
        // A size change recreates the encoder, but a bitrate change is applied in place.
        if (encoder != null && encoderWidth == width && encoderHeight == height) {
            if (bps != encoderBitrate) {
                encoder.setBitrate(bps);
                encoderBitrate = bps;
            }
            return encoder;
        }

        close();
        encoder = OpenH264.newEncoder(width, height, bps, c.fps,
                Math.max(1, c.fps * KEYFRAME_SECONDS));
        // Returning null leaves encoder null, so the caller falls back to JPEG.
        if (encoder == null) return null;

        encoderWidth = width;
        encoderHeight = height;
        encoderBitrate = bps;
        Broadcat2.LOGGER.info("Encoding {}x{} H.264 at {} kbit/s, {} fps.",
                width, height, c.bitrateKbps, c.fps);
        return encoder;
    }

    public FrameCodec.Pixels lastScaled() {
        return jpeg.lastScaled();
    }

    /** The pixels of an int-backed image, read directly from its buffer; null for other images. */
    private static int[] pixelsOf(BufferedImage image) {
        if (image.getRaster().getDataBuffer() instanceof DataBufferInt buffer) {
            // The image's own backing array, not a copy.
            return buffer.getData();
        }
        return null;
    }

    @Override
    public void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
