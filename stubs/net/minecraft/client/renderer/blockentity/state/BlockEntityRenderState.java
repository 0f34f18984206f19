// Stand-in for Minecraft's BlockEntityRenderState, written for this project's build and host programs; not the real class.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;

/** What a block entity renderer took from its block entity for one frame. */
public class BlockEntityRenderState {
    public BlockPos blockPos;
}
