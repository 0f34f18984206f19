/*
 * Registers the screen block, its block item and its block entity type under one shared
 * identifier, then lists the item in the functional-blocks creative tab. The registrations happen
 * in the static field initializers, so the first call to init() loads this class and registers
 * everything before the tab listener is attached.
 */
package com.braritor.broadcat2;

import com.braritor.broadcat2.block.ScreenBlock;
import com.braritor.broadcat2.block.ScreenBlockEntity;

import java.util.Set;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Registers the screen block, its item and its block entity.
 */
public final class Broadcat2Blocks {

    private Broadcat2Blocks() {}

    public static final Identifier SCREEN_ID = Identifier.fromNamespaceAndPath(Broadcat2.MOD_ID, "screen");

    /**
     * Static initializers run top to bottom, and the item and the block entity type both take
     * SCREEN, so it must be registered first; putting it later would give them null.
     */
    public static final ScreenBlock SCREEN = register();
    public static final BlockItem SCREEN_ITEM = registerItem();
    public static final BlockEntityType<ScreenBlockEntity> SCREEN_ENTITY = registerEntity();

    private static ScreenBlock register() {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, SCREEN_ID);
        ScreenBlock block = new ScreenBlock(BlockBehaviour.Properties.of()
            .setId(key)
            .mapColor(MapColor.COLOR_BLACK)
            .strength(1.5f)
            .sound(SoundType.METAL)
            .noOcclusion());
        return Registry.register(BuiltInRegistries.BLOCK, key, block);
    }

    private static BlockItem registerItem() {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, SCREEN_ID);
        // The item reuses SCREEN_ID under the item registry, so the block and its item share one
        // identifier.
        BlockItem item = new BlockItem(SCREEN, new Item.Properties()
            .setId(key)
            .useBlockDescriptionPrefix());
        return Registry.register(BuiltInRegistries.ITEM, key, item);
    }

    /**
     * The block entity type accepts only SCREEN, so screen block entities belong to that block
     * alone.
     */
    private static BlockEntityType<ScreenBlockEntity> registerEntity() {
        return Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            SCREEN_ID,
            new BlockEntityType<>(ScreenBlockEntity::new, Set.of(SCREEN)));
    }

    /**
     * Triggers the registrations above as a side effect of loading the class, then adds one screen
     * item stack to the functional-blocks tab.
     */
    public static void init() {
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
            .register(output -> output.accept(new ItemStack(SCREEN_ITEM)));
    }
}
