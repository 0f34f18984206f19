// Stand-in for Minecraft's PlayerSkin, written for this project's build and host programs; not the real class.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

/** Where a player's skin texture lives. */
public record PlayerSkin(Identifier texture) {
}
