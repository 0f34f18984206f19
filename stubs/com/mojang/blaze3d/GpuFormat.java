// Stand-in for Minecraft's GpuFormat, written for this project's build and host programs; not the real class.
package com.mojang.blaze3d;

/** Pixel formats a texture can be made in; the stand-in keeps every texture as 8-bit RGBA. */
public enum GpuFormat {
    RGBA8_UNORM
}
