// Stand-in for Minecraft's NativeImage, written for this project's build and host programs; not the real class.
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An RGBA image in a direct buffer: each pixel is one ABGR int in native byte order, so the bytes
 * lie R, G, B, A on a little-endian machine. Rows run top to bottom.
 */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private ByteBuffer pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Image size " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The whole pixel memory, from the first pixel, in native byte order. */
    public ByteBuffer getPixelBytes() {
        return open().duplicate().clear().order(ByteOrder.nativeOrder());
    }

    /** The pixel as ARGB. */
    public int getPixel(int x, int y) {
        int abgr = open().getInt(offset(x, y));
        return (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16) & 0xFF;
    }

    /** Sets the pixel from ARGB. */
    public void setPixel(int x, int y, int argb) {
        open().putInt(offset(x, y), (argb & 0xFF00FF00) | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF);
    }

    private int offset(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") is outside " + width + "x" + height);
        }
        return (y * width + x) * 4;
    }

    private ByteBuffer open() {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        return pixels;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
