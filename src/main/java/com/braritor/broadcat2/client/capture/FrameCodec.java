package com.braritor.broadcat2.client.capture;

import com.braritor.broadcat2.Broadcat2;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Scales frames for sending, writes them as JPEG and reads JPEG frames back into pixels. */
public final class FrameCodec {
    /** A picture as one int per pixel, row by row. */
    public record Pixels(int width, int height, int[] argb) {
    }

    /** Cleared once the JDK reader refuses to decode into an int-per-pixel image. */
    private static volatile boolean straightToPixels = true;

    private volatile Pixels lastScaled;

    /**
     * Fits the image inside the box, keeping its shape and never enlarging it. Both sides come out
     * even, since the H.264 encoder refuses odd ones.
     */
    public BufferedImage scale(BufferedImage image, int maxWidth, int maxHeight) {
        double factor = Math.min(1.0, Math.min(
                (double) maxWidth / image.getWidth(),
                (double) maxHeight / image.getHeight()));
        // The cast drops the fraction and & ~1 the odd pixel: 1920x1080 into 854x480 gives
        // 852x480.
        int width = Math.max(2, (int) (image.getWidth() * factor) & ~1);
        int height = Math.max(2, (int) (image.getHeight() * factor) & ~1);
        BufferedImage out = image;
        if (width != image.getWidth() || height != image.getHeight()
                || image.getType() != BufferedImage.TYPE_INT_RGB) {
            out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, width, height, null);
            g.dispose();
        }
        lastScaled = new Pixels(width, height, ((DataBufferInt) out.getRaster().getDataBuffer()).getData());
        return out;
    }

    /** The picture the last {@link #scale} produced, or null before the first. */
    public Pixels lastScaled() {
        return lastScaled;
    }

    /** @return the scaled frame as JPEG at the given quality (0 - 1), or null on failure */
    public byte[] encode(BufferedImage image, int maxWidth, int maxHeight, float quality) {
        BufferedImage scaled = scale(image, maxWidth, maxHeight);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.setOutput(out);
            writer.write(null, new IIOImage(scaled, null, null), param);
            out.flush();
            return bytes.toByteArray();
        } catch (Exception e) {
            Broadcat2.LOGGER.warn("Could not encode a JPEG frame", e);
            return null;
        } finally {
            writer.dispose();
        }
    }

    /**
     * Decodes a JPEG, keeping every {@code detail}th pixel in each direction.
     *
     * @return the pixels, or null if the bytes are not a JPEG
     */
    public static Pixels decodePixels(byte[] jpeg, int detail) {
        // libjpeg-turbo is several times faster, where it loads.
        if (TurboJpeg.available()) return TurboJpeg.decode(jpeg, detail);
        if (jpeg == null || jpeg.length == 0) return null;
        int step = Math.max(1, detail);
        BufferedImage image = straightToPixels ? readJpeg(jpeg, step, true) : null;
        if (image == null) {
            BufferedImage read = readJpeg(jpeg, step, false);
            if (read == null) return null;
            // It reads, just not into int pixels: the reader refuses those, so stop asking.
            straightToPixels = false;
            image = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.drawImage(read, 0, 0, null);
            g.dispose();
        }
        return new Pixels(image.getWidth(), image.getHeight(),
                ((DataBufferInt) image.getRaster().getDataBuffer()).getData());
    }

    /** The JDK reader's picture, into an int-per-pixel image when {@code straight}; null if it fails. */
    private static BufferedImage readJpeg(byte[] jpeg, int step, boolean straight) {
        ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(jpeg))) {
            reader.setInput(in, true, true);
            ImageReadParam param = reader.getDefaultReadParam();
            param.setSourceSubsampling(step, step, 0, 0);
            // The subsampled size rounds up: 101 pixels at step 2 keep 51.
            if (straight) {
                param.setDestination(new BufferedImage((reader.getWidth(0) + step - 1) / step,
                        (reader.getHeight(0) + step - 1) / step, BufferedImage.TYPE_INT_RGB));
            }
            return reader.read(0, param);
        } catch (Exception e) {
            return null;
        } finally {
            reader.dispose();
        }
    }

    /** Whether the JDK reader decodes straight into int pixels, without a conversion. */
    public static boolean decodingStraightToPixels() {
        return straightToPixels;
    }

    /** ARGB to ABGR with full alpha, the order the stream texture takes; a new array. */
    public static int[] toOpaqueAbgr(int[] argb) {
        int[] out = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            out[i] = 0xFF000000 | (p & 0xFF) << 16 | (p & 0xFF00) | (p >> 16 & 0xFF);
        }
        return out;
    }
}
