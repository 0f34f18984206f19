// Stand-in for Minecraft's BlockEntityRendererProvider, written for this project's build and host programs; not the real class.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Makes a renderer once the client's resources are ready. */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    BlockEntityRenderer<T, S> create(Context context);

    /** What a renderer may need while being made. */
    record Context() {
    }
}
