package com.braritor.broadcat2.client.render;

import com.braritor.broadcat2.block.ScreenBlock;
import com.braritor.broadcat2.block.ScreenBlockEntity;
import com.braritor.broadcat2.client.StreamPlayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws the {@link com.braritor.broadcat2.block.ScreenBlock ScreenBlock}'s picture panel
 * as a BER. Every screen samples the same {@link StreamPlayer} texture.
 */
public class ScreenBlockRenderer implements BlockEntityRenderer<ScreenBlockEntity, ScreenRenderState> {
    /** Pushes the quad off the face so it never z-fights the casing block. */
    private static final float STANDOFF = 0.02F;

    /**
     * In blocks.
     */
    private static final int VIEW_DISTANCE = 256;

    /**
     * Used until the player reports a picture height.
     */
    private static final float DEFAULT_ASPECT = 16F / 9F;

    private static final Identifier BLANK_PANEL = Identifier.fromNamespaceAndPath("broadcat2",
        "textures/block/screen_side.png");

    @Override
    public ScreenRenderState createRenderState() {
        return new ScreenRenderState();
    }

    @Override
    public void extractRenderState(final ScreenBlockEntity blockEntity,
                                   final ScreenRenderState state,
                                   final float partialTicks,
                                   final Vec3 cameraPosition,
                                   final ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTicks, cameraPosition, breakProgress);
        state.facing = blockEntity.getBlockState().getValue(ScreenBlock.FACING);

        StreamPlayer player = StreamPlayer.local();
        // Uploads the latest decoded frame before the quad samples it.
        player.upload();
        state.showPicture = player.hasPicture();

        // Width follows the picture's aspect ratio.
        float aspect = player.height() > 0 ? (float) player.width() / player.height() : DEFAULT_ASPECT;
        state.height = blockEntity.getScale();
        state.width = state.height * aspect;

        // Roughly the distance to the panel's nearest edge rather than its centre.
        double distance = cameraPosition.distanceTo(Vec3.atCenterOf(state.blockPos));
        ScreenPresence.seen(Math.max(0.0, distance - state.width * 0.5));
    }

    @Override
    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // The panel can reach well past its own block, so it must not be culled just because the
        // block itself is out of view.
        return true;
    }

    @Override
    public void submit(final ScreenRenderState state,
                       final PoseStack poseStack,
                       final SubmitNodeCollector collector,
                       final CameraRenderState camera) {
        Direction facing = state.facing;
        Direction right = facing.getCounterClockWise();

        /*
         * Face-local basis: the facing normal and the direction running along the face.
         */
        float fx = facing.getStepX();
        float fy = facing.getStepY();
        float fz = facing.getStepZ();
        float rx = right.getStepX();
        float rz = right.getStepZ();

        /*
         * Start just off the face (STANDOFF past the block edge) at one corner, growing along the
         * face and upwards with the panel size.
         */
        float x0 = 0.5F + fx * (0.5F + STANDOFF) - rx * 0.5F;
        float z0 = 0.5F + fz * (0.5F + STANDOFF) - rz * 0.5F;
        // The panel's bottom sits at the block's base and grows upwards, past the block once
        // height exceeds 1.
        float y0 = 0.0F;
        float x1 = x0 + rx * state.width;
        float z1 = z0 + rz * state.width;
        float y1 = y0 + state.height;

        // Opaque white leaves the stream texture untinted; the blank panel is tinted dark grey.
        int colour = state.showPicture ? 0xFFFFFFFF : 0xFF23232A;
        RenderType renderType = RenderTypes.entityCutout(
            state.showPicture ? StreamPlayer.TEXTURE_ID : BLANK_PANEL);

        collector.submitCustomGeometry(poseStack, renderType, (pose, buffer) -> {
            // Corners: bottom-start, bottom-end, top-end, top-start.
            vertex(buffer, pose, x0, y0, z0, 0.0F, 1.0F, fx, fy, fz, colour);
            vertex(buffer, pose, x1, y0, z1, 1.0F, 1.0F, fx, fy, fz, colour);
            vertex(buffer, pose, x1, y1, z1, 1.0F, 0.0F, fx, fy, fz, colour);
            vertex(buffer, pose, x0, y1, z0, 0.0F, 0.0F, fx, fy, fz, colour);
        });
    }

    /**
     * Full-bright vertex with no overlay.
     */
    private static void vertex(final VertexConsumer buffer,
                               final PoseStack.Pose pose,
                               final float x,
                               final float y,
                               final float z,
                               final float u,
                               final float v,
                               final float nx,
                               final float ny,
                               final float nz,
                               final int colour) {
        // 0xF000F0 packs full block light and full sky light, so the panel is never shaded by its
        // surroundings.
        buffer.addVertex(pose, x, y, z).setColor(colour).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(pose, nx, ny, nz);
    }
}
