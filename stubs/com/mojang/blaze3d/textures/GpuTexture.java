// Stand-in for Minecraft's GpuTexture, written for this project's build and host programs; not the real class.
package com.mojang.blaze3d.textures;

/**
 * A "GPU" texture held in memory: ARGB ints, row 0 first in memory as a GL texture keeps them
 * (so a render target's row 0 is the bottom of the picture).
 */
public class GpuTexture implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;
    private boolean closed;
    private int version;

    public GpuTexture(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    /** The texels, row by row; after writing them call {@link #changed()}. */
    public int[] pixels() {
        return pixels;
    }

    public void changed() {
        version++;
    }

    /** Goes up on every change, so a drawer can keep a copy until it is stale. */
    public int version() {
        return version;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
