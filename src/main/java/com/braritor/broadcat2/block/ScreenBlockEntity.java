/*
 * Keeps one scale value per screen block, held between 1 and 32, and saves it with the block.
 * setScale clamps the value and marks the block changed, and on the server it also triggers a
 * block update. That update's packet carries the saved tag, so clients read the new scale through
 * loadAdditional.
 */
package com.braritor.broadcat2.block;

import com.braritor.broadcat2.Broadcat2Blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ScreenBlockEntity extends BlockEntity {
    public static final int MIN_SCALE = 1;
    public static final int MAX_SCALE = 32;
    public static final int DEFAULT_SCALE = 5;

    private int scale = DEFAULT_SCALE;

    public ScreenBlockEntity(BlockPos pos, BlockState state) {
        super(Broadcat2Blocks.SCREEN_ENTITY, pos, state);
    }

    public int getScale() {
        return this.scale;
    }

    public boolean setScale(int scale) {
        // Out-of-range input is pulled in rather than rejected: setScale(40) stores 32 and
        // setScale(0) stores 1.
        int clamped = Math.clamp(scale, MIN_SCALE, MAX_SCALE);
        if (clamped == this.scale) {
            return false;
        }
        this.scale = clamped;
        this.setChanged();
        // The level is null before placement. Clients only change their local copy.
        if (this.level != null && !this.level.isClientSide()) {
            this.level.sendBlockUpdated(this.getBlockPos(), this.getBlockState(), this.getBlockState(), Block.UPDATE_ALL);
        }
        return true;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("Scale", this.scale);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // "ScreenHeight" is read only as a fallback. When both keys exist "Scale" wins, and with
        // neither key the scale is 5.
        int legacy = input.getIntOr("ScreenHeight", DEFAULT_SCALE);
        // Saved values are clamped on load too, so a stored 100 loads as 32.
        this.scale = Math.clamp(input.getIntOr("Scale", legacy), MIN_SCALE, MAX_SCALE);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full saved data, so the client's loadAdditional receives "Scale".
        return this.saveWithoutMetadata(registries);
    }
}
