// Stand-in for Minecraft's PlayerFaceExtractor, written for this project's build and host programs; not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

/** Draws a player's head from their skin: the face, then the hat layer over it. */
public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size) {
        graphics.blit(skin.texture(), x, y, x + size, y + size, 8 / 64f, 16 / 64f, 8 / 64f, 16 / 64f);
        graphics.blit(skin.texture(), x, y, x + size, y + size, 40 / 64f, 48 / 64f, 8 / 64f, 16 / 64f);
    }
}
