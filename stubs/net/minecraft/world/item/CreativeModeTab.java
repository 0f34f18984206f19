// Stand-in for Minecraft's CreativeModeTab, written for this project's build and host programs; not the real class.
package net.minecraft.world.item;

/** A creative inventory tab; its contents are collected through an {@link Output}. */
public final class CreativeModeTab {
    private CreativeModeTab() {
    }

    public interface Output {
        void accept(ItemStack stack);
    }
}
