// Stand-in for Minecraft's Item, written for this project's build and host programs; not the real class.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;

public class Item {
    public Item(Properties properties) {
        Objects.requireNonNull(properties.id, "Item id not set");
    }

    public static class Properties {
        private ResourceKey<Item> id;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        /** Names the item after its block; the host shows no item names. */
        public Properties useBlockDescriptionPrefix() {
            return this;
        }
    }
}
