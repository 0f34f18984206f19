// Stand-in for Minecraft's DynamicTexture, written for this project's build and host programs; not the real class.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

/** A texture whose pixels live in a {@link NativeImage} and reach the GPU texture on {@link #upload()}. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(String label, int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
        this.texture = RenderSystem.getDevice().createTexture(label, 5, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        this.textureView = RenderSystem.getDevice().createTextureView(texture);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /** Copies the image into the GPU texture, ABGR to the texture's ARGB. */
    public void upload() {
        if (pixels == null || texture == null) throw new IllegalStateException("Texture is closed");
        int width = pixels.getWidth();
        int[] out = texture.pixels();
        for (int y = 0; y < pixels.getHeight(); y++) {
            for (int x = 0; x < width; x++) {
                out[y * width + x] = pixels.getPixel(x, y);
            }
        }
        texture.changed();
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
