// Stand-in for Minecraft's BlockHitResult, written for this project's build and host programs; not the real class.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** The block a player clicked. */
public class BlockHitResult {
    private final BlockPos blockPos;

    public BlockHitResult(BlockPos blockPos) {
        this.blockPos = blockPos;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}
