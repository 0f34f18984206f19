// Stand-in for Minecraft's GpuSampler, written for this project's build and host programs; not the real class.
package com.mojang.blaze3d.textures;

/** How a texture is sampled; the stand-in only keeps the filter. */
public record GpuSampler(FilterMode filter) {
}
