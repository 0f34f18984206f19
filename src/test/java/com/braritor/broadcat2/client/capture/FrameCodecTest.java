/*
 * Checks four things in FrameCodec: scaling a picture into a bounding box, the JPEG encode/decode
 * round trip including subsampled decoding, returning null for bytes that are not JPEG, and
 * converting ARGB to opaque ABGR. Test pictures are solid fills of one colour, so lossy
 * compression can be checked with a per-channel tolerance of 8.
 */
package com.braritor.broadcat2.client.capture;

import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class FrameCodecTest {
    private static final Color COLOUR = new Color(0x30, 0x70, 0xC0);

    private static BufferedImage solid(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(COLOUR);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    /**
     * Every pixel's red, green and blue must each be within 8 of the fill colour, which allows for
     * JPEG loss.
     */
    private static void assertColour(FrameCodec.Pixels pixels) {
        for (int p : pixels.argb()) {
            assertEquals(COLOUR.getRed(), p >> 16 & 0xFF, 8);
            assertEquals(COLOUR.getGreen(), p >> 8 & 0xFF, 8);
            assertEquals(COLOUR.getBlue(), p & 0xFF, 8);
        }
    }

    @Test
    void scaleFitsTheBoxKeepsTheAspectNeverEnlargesAndGivesEvenSizes() {
        // Each case is source width, source height, box width and box height. For example,
        // 1920x1080 in 1280x720 shrinks exactly, 100x50 must not grow, and 101x51 must drop to
        // even sizes.
        int[][] cases = {{1920, 1080, 1280, 720}, {1000, 500, 300, 300}, {500, 1000, 300, 300},
                {3840, 1600, 854, 480}, {333, 333, 201, 201}, {100, 50, 1280, 720}, {101, 51, 1280, 720}};
        for (int[] c : cases) {
            BufferedImage out = new FrameCodec().scale(solid(c[0], c[1]), c[2], c[3]);
            int w = out.getWidth(), h = out.getHeight();
            String what = c[0] + "x" + c[1] + " in " + c[2] + "x" + c[3] + " gave " + w + "x" + h;
            assertTrue(w <= c[2] && h <= c[3], what);
            assertTrue(w <= c[0] && h <= c[1], what);
            assertTrue(w % 2 == 0 && h % 2 == 0, what);
            // The aspect must hold within 2 pixels of the shorter side, since rounding to even
            // sizes can shave a pixel. For example, 333x333 in 201x201 gives 200x200.
            assertEquals((double) w / c[0], (double) h / c[1], 2.0 / Math.min(c[0], c[1]), what);
            // One side reaches the box, or the picture keeps its own size (less the odd pixel).
            assertTrue(w >= Math.min(c[2], c[0]) - 2 || h >= Math.min(c[3], c[1]) - 2, what);
        }
    }

    @Test
    void jpegRoundTripKeepsTheColourAndDetailSubsamples() throws Exception {
        byte[] jpeg = new FrameCodec().encode(solid(64, 48), 1280, 720, 0.9f);
        FrameCodec.Pixels full = FrameCodec.decodePixels(jpeg, 1);
        assertEquals(64, full.width());
        assertEquals(48, full.height());
        assertColour(full);

        ByteArrayOutputStream odd = new ByteArrayOutputStream();
        ImageIO.write(solid(63, 47), "jpeg", odd);
        // ImageIO writes the odd-sized image directly, because encode would make its sizes even.
        // Decoding at detail 2 rounds up: 63x47 gives 32x24.
        FrameCodec.Pixels half = FrameCodec.decodePixels(odd.toByteArray(), 2);
        assertEquals(32, half.width());
        assertEquals(24, half.height());
        assertEquals(32 * 24, half.argb().length);
        assertColour(half);
    }

    @Test
    void nonJpegBytesGiveNull() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(solid(8, 8), "png", png);
        // PNG data, arbitrary bytes and empty input all give null rather than an exception.
        assertNull(FrameCodec.decodePixels(png.toByteArray(), 1));
        assertNull(FrameCodec.decodePixels(new byte[]{1, 2, 3, 4}, 1));
        assertNull(FrameCodec.decodePixels(new byte[0], 1));
    }

    @Test
    void toOpaqueAbgrSwapsRedAndBlueAndSetsAlpha() {
        int[] argb = {0x00112233, 0x80AABBCC};
        // Alpha becomes 0xFF even for inputs with alpha 0x00 or 0x80; red and blue swap places and
        // green stays.
        assertArrayEquals(new int[]{0xFF332211, 0xFFCCBBAA}, FrameCodec.toOpaqueAbgr(argb));
        // The input array is unchanged, so the result must be a separate array.
        assertArrayEquals(new int[]{0x00112233, 0x80AABBCC}, argb);
    }
}
