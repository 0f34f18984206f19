// Stand-in for Minecraft's GpuDevice, written for this project's build and host programs; not the real class.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Makes textures, views and command encoders, all held in memory. */
public class GpuDevice {
    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers,
            int mipLevels) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Texture size " + width + "x" + height);
        return new GpuTexture(width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }
}
