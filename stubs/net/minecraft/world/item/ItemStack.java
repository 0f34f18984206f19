// Stand-in for Minecraft's ItemStack, written for this project's build and host programs; not the real class.
package net.minecraft.world.item;

public final class ItemStack {
    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }
}
