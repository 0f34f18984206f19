package com.braritor.broadcat2.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * A player's head, drawn from the skin in their tab list entry.
 */
public final class PlayerFace {

    private PlayerFace() {}

    /**
     * Draws the face at {@code (x, y)} at {@code size} pixels and says
     * how far to move the name across, or {@code 0} while there is no
     * skin to draw yet.
     */
    public static int draw(GuiGraphicsExtractor graphics, String name, int x, int y, int size) {
        PlayerSkin skin = skinOf(name);
        if (skin == null) {
            return 0;
        }
        PlayerFaceExtractor.extractRenderState(graphics, skin, x, y, size);
        return size + 3;
    }

    /**
     * This is null for a blank name, when there is no connection, or when no tab list entry
     * matches the name, compared ignoring case.
     */
    private static PlayerSkin skinOf(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            return null;
        }
        PlayerInfo info = connection.getPlayerInfoIgnoreCase(name);
        return info == null ? null : info.getSkin();
    }
}
