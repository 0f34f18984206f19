// Stand-in for Minecraft's GpuTextureView, written for this project's build and host programs; not the real class.
package com.mojang.blaze3d.textures;

/** A view of a whole texture, which is what drawing samples. */
public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private boolean closed;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }

    public boolean isClosed() {
        return closed || texture.isClosed();
    }

    @Override
    public void close() {
        closed = true;
    }
}
