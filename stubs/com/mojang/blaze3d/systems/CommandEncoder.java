// Stand-in for Minecraft's CommandEncoder, written for this project's build and host programs; not the real class.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;

/** Records GPU commands; the stand-in carries them out at once. */
public class CommandEncoder {
    /** Copies a width x height block of texels from (srcX, srcY) of one texture to (dstX, dstY) of another. */
    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int dstX, int dstY,
            int srcX, int srcY, int width, int height) {
        if (source.isClosed() || destination.isClosed()) throw new IllegalStateException("Texture is closed");
        int sw = source.getWidth(mipLevel);
        int dw = destination.getWidth(mipLevel);
        if (srcX < 0 || srcY < 0 || dstX < 0 || dstY < 0 || srcX + width > sw || srcY + height > source.getHeight(mipLevel)
                || dstX + width > dw || dstY + height > destination.getHeight(mipLevel)) {
            throw new IllegalArgumentException("Copy region out of bounds");
        }
        for (int row = 0; row < height; row++) {
            System.arraycopy(source.pixels(), (srcY + row) * sw + srcX, destination.pixels(), (dstY + row) * dw + dstX, width);
        }
        destination.changed();
    }
}
