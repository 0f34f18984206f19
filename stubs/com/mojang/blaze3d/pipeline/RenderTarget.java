// Stand-in for Minecraft's RenderTarget, written for this project's build and host programs; not the real class.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

/** Something drawn into: here just a colour texture, bottom row first as on a GPU. */
public class RenderTarget {
    private final GpuTexture colour;

    public RenderTarget(String label, int width, int height) {
        this.colour = RenderSystem.getDevice().createTexture(label, 0, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
    }

    public GpuTexture getColorTexture() {
        return colour;
    }
}
