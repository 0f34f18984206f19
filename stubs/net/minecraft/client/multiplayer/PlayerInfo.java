// Stand-in for Minecraft's PlayerInfo, written for this project's build and host programs; not the real class.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.PlayerSkin;

/** A tab list entry; the mod only reads the skin. */
public class PlayerInfo {
    private final PlayerSkin skin;

    public PlayerInfo(PlayerSkin skin) {
        this.skin = skin;
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
