// Stand-in for Minecraft's BlockPlaceContext, written for this project's build and host programs; not the real class.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** A player placing a block at a position. */
public class BlockPlaceContext {
    private final Player player;
    private final BlockPos pos;

    public BlockPlaceContext(Player player, BlockPos pos) {
        this.player = player;
        this.pos = pos;
    }

    /**
     * The horizontal way the player looks while aiming at the block; this host has no head
     * rotation, so it is taken as the way from the player to the block's centre.
     */
    public Direction getHorizontalDirection() {
        Vec3 at = player.position();
        double dx = pos.getX() + 0.5 - at.x;
        double dz = pos.getZ() + 0.5 - at.z;
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx > 0 ? Direction.EAST : Direction.WEST;
        }
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
