package com.braritor.broadcat2.client.render;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.Direction;

/**
 * Per-frame data for drawing a screen block, filled in by {@link ScreenBlockRenderer}.
 */
public class ScreenRenderState extends BlockEntityRenderState {
    /** The direction the screen faces, from the block state. */
    public Direction facing = Direction.NORTH;

    /** Panel height in blocks, from the block entity's scale. */
    public float height = 1.0F;

    /** Panel width in blocks, following the picture's aspect ratio. */
    public float width = 1.0F;

    /**
     * Set from the player each frame; when false the blank side texture is drawn instead of the
     * stream.
     */
    public boolean showPicture;
}
