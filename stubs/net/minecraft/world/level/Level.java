// Stand-in for Minecraft's Level, written for this project's build and host programs; not the real class.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The blocks that have been placed and their block entities; every other position is empty.
 * Hosts subclass it to pass {@link #sendBlockUpdated} on to their clients.
 */
public class Level {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };

    private final boolean clientSide;
    private final MinecraftServer server;
    private final Map<BlockPos, BlockState> states = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();

    public Level(boolean clientSide, MinecraftServer server) {
        this.clientSide = clientSide;
        this.server = server;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    /** The server running this level, null on a client. */
    public MinecraftServer getServer() {
        return server;
    }

    public HolderLookup.Provider registryAccess() {
        return REGISTRIES;
    }

    /** The state at pos, or null where nothing was placed. */
    public BlockState getBlockState(BlockPos pos) {
        return states.get(pos);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public List<BlockEntity> getBlockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    /** Every placed block, by position. */
    public Map<BlockPos, BlockState> getBlockStates() {
        return Map.copyOf(states);
    }

    /**
     * Puts the state at pos. A different block drops the old block entity and, when it is an
     * {@link EntityBlock}, gets a new one. Then {@link #sendBlockUpdated} is called.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = states.put(pos, state);
        BlockEntity existing = blockEntities.get(pos);
        if (existing != null && (old == null || old.getBlock() != state.getBlock())) {
            blockEntities.remove(pos);
            existing = null;
        }
        if (existing == null && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) {
                setBlockEntity(created);
            }
        } else if (existing != null) {
            existing.setBlockState(state);
        }
        sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    /** Adds a block entity at its own position and ties it to this level. */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    /** Tells whoever watches this level that the block at pos changed; nobody by default. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }
}
