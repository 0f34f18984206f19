package com.braritor.broadcat2.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import net.minecraft.client.renderer.texture.DynamicTexture;

/** The texture stream frames are copied into, sampled with linear filtering. */
public final class StreamTexture extends DynamicTexture {
	public StreamTexture(int width, int height) {
		super("broadcat2 stream", width, height, false);
		// Clamping keeps linear filtering at the borders from blending in the opposite edge.
		this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
	}
}
