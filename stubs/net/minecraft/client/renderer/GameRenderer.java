// Stand-in for Minecraft's GameRenderer, written for this project's build and host programs; not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

/** Draws each frame into the main render target. */
public class GameRenderer {
    private final RenderTarget mainRenderTarget;

    public GameRenderer(RenderTarget mainRenderTarget) {
        this.mainRenderTarget = mainRenderTarget;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
