// Stand-in for Minecraft's BlockStateProperties, written for this project's build and host programs; not the real class.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    /** The first value, north, is the default. */
    public static final EnumProperty<Direction> HORIZONTAL_FACING =
        EnumProperty.create("facing", List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));

    private BlockStateProperties() {
    }
}
