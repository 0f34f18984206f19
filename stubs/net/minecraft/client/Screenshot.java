// Stand-in for Minecraft's Screenshot, written for this project's build and host programs; not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import java.util.function.Consumer;

/** Reads back what a render target shows. */
public final class Screenshot {
    private Screenshot() {
    }

    /**
     * Hands the callback an opaque, top-row-first copy of the target's colour. Only the render
     * thread may read a render target.
     */
    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        if (!RenderSystem.isOnRenderThread()) throw new IllegalStateException("Screenshot taken off the render thread");
        GpuTexture colour = target.getColorTexture();
        int w = colour.getWidth(0);
        int h = colour.getHeight(0);
        NativeImage image = new NativeImage(w, h, false);
        int[] texels = colour.pixels();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The texture's first row is the bottom of the picture.
                image.setPixel(x, y, 0xFF000000 | texels[(h - 1 - y) * w + x]);
            }
        }
        callback.accept(image);
    }
}
