package com.braritor.broadcat2.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * The HUD picture in picture view you watch streams in, plus the LIVE badge
 * while you broadcast.
 *
 * <p>The preview is hidden while the panel or the full screen viewer is open,
 * unless the preview settings screen is open on top of them.
 */
public final class Broadcat2Hud {

    private static final int PANEL = 0xB0000000;
    private static final int FRAME = 0xFF3C3C3C;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREY = 0xFFAAAAAA;
    private static final int RED = 0xFFFF5555;
    private static final int MARGIN = 4;

    private static final int GEAR = 11;

    /**
     * Where the preview was drawn last frame, or {@code null} when it was not.
     * This is what the gear's hitbox is checked against.
     */
    private static int[] bounds;

    private static boolean hovered;

    private Broadcat2Hud() {
    }

    /**
     * Where the gear goes: beside the preview, on whichever side the preview
     * is not on.
     */
    public static int gearX() {
        if (bounds == null) {
            // At -100 the gear's hitbox, from -101 to -90, lies off screen.
            return -100;
        }
        Broadcat2Config.Corner corner = Broadcat2Config.get().previewCornerValue();
        // The gear is 11 wide, with a gap of 3 on the left side and 2 on the right. For bounds {4,
        // 4, 160, 90}, a left corner gives 167, and a right corner gives -9.
        return corner.isLeft() ? bounds[0] + bounds[2] + 3 : bounds[0] - GEAR - 2;
    }

    public static int gearY() {
        return bounds == null ? -100 : bounds[1];
    }

    /**
     * Whether the mouse is over the gear; also remembers it so the gear is
     * drawn lit.
     *
     * @param mouseX the mouse, in gui scaled pixels
     * @param mouseY the mouse, in gui scaled pixels
     */
    public static boolean overGear(double mouseX, double mouseY) {
        if (bounds == null) {
            return false;
        }
        int x = gearX();
        int y = gearY();
        // The edges are inclusive and shifted one up and left, matching the dark square drawGear
        // fills. With x = 167 this spans 166 to 177.
        hovered = mouseX >= x - 1 && mouseX <= x + GEAR - 1 && mouseY >= y - 1 && mouseY <= y + GEAR - 1;
        return hovered;
    }

    /**
     * @return whether the preview and its gear are showing at all
     */
    public static boolean showing() {
        return bounds != null;
    }

    /** Adds the HUD layer to the HUD itself. */
    public static void register() {
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("broadcat2", "stream"),
                (graphics, tickCounter) -> render(graphics));
    }

    private static void render(GuiGraphicsExtractor graphics) {
        // Must run before drawShrunk below, which draws this copy. It returns at once unless a
        // split view is on.
        SplitView.captureWorld();
        Minecraft client = Minecraft.getInstance();
        StreamPlayer player = StreamPlayer.local();
        // Runs before wantsPreview, which asks hasPicture.
        player.upload();

        if (wantsPreview(player)) {
            drawPreview(graphics, client.font, player);
        } else {
            // With no bounds, gearX and gearY return -100 and overGear returns false, so the gear
            // can't be clicked while the preview is hidden.
            bounds = null;
        }

        if (Broadcat2Client.broadcaster().isRunning() && Broadcat2Config.get().liveBadge) {
            drawLiveBadge(graphics, client.font);
        }
    }

    private static boolean wantsPreview(StreamPlayer player) {
        if (!Broadcat2Client.isLive() || !Broadcat2Config.get().pictureInPicture) {
            return false;
        }
        // The preview settings screen shows the real preview while you change it.
        if ((TheaterScreen.isOpen() || Broadcat2Panel.isOpen()) && !PreviewSettingsScreen.isOpen()) {
            return false;
        }
        return player.hasPicture();
    }

    private static void drawLiveBadge(GuiGraphicsExtractor graphics, Font font) {
        Broadcaster broadcaster = Broadcat2Client.broadcaster();
        String label = broadcaster.usingMicrophone() ? "\u25CF LIVE + MIC" : "\u25CF LIVE";
        String detail = broadcaster.sourceName();

        // Anchored to the right edge.
        int screenWidth = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        // The 8 pads the wider line by 4 on each side.
        int width = Math.max(font.width(label), font.width(detail)) + 8;
        int x = screenWidth - width - MARGIN;
        graphics.fill(x, MARGIN, x + width, MARGIN + 24, PANEL);
        graphics.text(font, label, x + 4, MARGIN + 4, RED, true);
        graphics.text(font, detail, x + 4, MARGIN + 14, GREY, true);
    }

    private static void drawPreview(GuiGraphicsExtractor graphics, Font font, StreamPlayer player) {
        Broadcat2Config config = Broadcat2Config.get();
        Broadcat2Config.Corner corner = config.previewCornerValue();

        int screenWidth = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        int screenHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        // This is 12 to 36 high. It must use the same clamp as drawLabel, or the label and the
        // space kept for it differ.
        int labelHeight = config.previewLabel ? (int) (12 * Math.clamp(config.previewLabelScale, 1f, 3f)) : 0;

        int width;
        int height;
        int x;
        int y;
        if (corner.isHalf()) {
            double half = config.splitPercent / 100.0;
            if (corner.isVertical()) {
                // Example: splitPercent 40 on a 480 wide screen gives boxWidth 192 and a preview
                // 184 wide.
                int boxWidth = (int) (screenWidth * half);
                width = boxWidth - MARGIN * 2;
                height = screenHeight - MARGIN * 2 - labelHeight;
                x = corner.isLeft() ? MARGIN : screenWidth - boxWidth + MARGIN;
                y = MARGIN;

                if (config.splitSqueeze) {
                    int gameX = corner.isLeft() ? boxWidth + MARGIN : MARGIN;
                    // The game picture is drawn shrunk into the part of the screen the preview
                    // leaves free.
                    SplitView.drawShrunk(graphics, screenWidth, screenHeight,
                            gameX, MARGIN, screenWidth - boxWidth - MARGIN * 2, screenHeight - MARGIN * 2);
                }
            } else {
                int boxHeight = (int) (screenHeight * half);
                width = screenWidth - MARGIN * 2;
                height = boxHeight - MARGIN * 2 - labelHeight;
                x = MARGIN;
                y = corner.isTop() ? MARGIN : screenHeight - boxHeight + MARGIN;

                if (config.splitSqueeze) {
                    int gameY = corner.isTop() ? boxHeight + MARGIN : MARGIN;
                    SplitView.drawShrunk(graphics, screenWidth, screenHeight,
                            MARGIN, gameY, screenWidth - MARGIN * 2, screenHeight - boxHeight - MARGIN * 2);
                }
            }
        } else {
            // GEAR is subtracted so the gear beside the preview still fits on screen.
            width = Math.min(config.previewWidth, screenWidth - MARGIN * 2 - GEAR);
            // Math.max(1, ...) stops a divide by zero before the stream size is known. Example:
            // width 160 with a 1920x1080 stream gives 160 * 1080 / 1920 = 90. A very wide stream
            // still gets 40.
            height = Math.max(40, width * player.height() / Math.max(1, player.width()));
            // A tall stream is held to the screen's height, and the picture is letterboxed in it.
            height = Math.min(height, screenHeight - labelHeight - MARGIN * 2);
            x = corner.isLeft() ? MARGIN : screenWidth - width - MARGIN;
            // Bottom corners rise by labelHeight so the label under the preview stays on screen.
            y = corner.isTop() ? MARGIN : screenHeight - height - labelHeight - MARGIN;
            // Sitting under the LIVE badge instead of on top of it.
            if (corner == Broadcat2Config.Corner.TOP_RIGHT
                    && Broadcat2Client.broadcaster().isRunning() && config.liveBadge) {
                // The badge is 24 high at MARGIN, so this puts the preview just below it.
                y += 24 + MARGIN;
                height = Math.min(height, screenHeight - y - labelHeight - MARGIN);
            }
        }

        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, FRAME);
        // The black shows as bars where letterbox leaves the box uncovered.
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        int[] shown = StreamPlayer.letterbox(x, y, width, height, player.width(), player.height());
        player.draw(graphics, shown[0], shown[1], shown[2], shown[3]);

        drawLabel(graphics, font, x, y + height + 1, width);
        // gearX and gearY read these bounds, so they must be set before drawGear below. They also
        // give overGear its hitbox until the next frame.
        bounds = new int[]{x, y, width, height};

        if (PreviewSettingsScreen.isOpen()) {
            drawGear(graphics, gearX(), gearY());
        }
    }

    private static void drawLabel(GuiGraphicsExtractor graphics, Font font, int x, int top, int width) {
        Broadcat2Config config = Broadcat2Config.get();
        if (!config.previewLabel) {
            return;
        }

        String caster = Broadcat2Client.casterName();
        float scale = Math.clamp(config.previewLabelScale, 1F, 3F);
        int height = (int) (12 * scale);

        graphics.fill(x, top, x + width, top + height, PANEL);

        // Face and name are scaled together.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x + 2, top + 2);
        graphics.pose().scale(scale, scale);
        // Its return value is the x where the name starts, in scaled units.
        int drawn = PlayerFace.draw(graphics, caster, 0, 0, 8);
        graphics.text(font, caster, drawn, 0, WHITE, false);
        graphics.pose().popMatrix();
    }

    /**
     * A small gear icon on a dark square, lit while hovered.
     */
    private static void drawGear(GuiGraphicsExtractor graphics, int x, int y) {
        // The value is whatever the last overGear call left, so it stays lit until overGear runs
        // again.
        boolean lit = hovered;
        int ink = lit ? WHITE : GREY;

        graphics.fill(x - 1, y - 1, x + GEAR - 1, y + GEAR - 1, PANEL);

        graphics.fill(x + 2, y + 2, x + GEAR - 4, y + GEAR - 4, ink);
        graphics.fill(x + GEAR / 2 - 1, y, x + GEAR / 2, y + 2, ink);
        graphics.fill(x + GEAR / 2 - 1, y + GEAR - 4, x + GEAR / 2, y + GEAR - 2, ink);
        graphics.fill(x, y + GEAR / 2 - 1, x + 2, y + GEAR / 2, ink);
        graphics.fill(x + GEAR - 4, y + GEAR / 2 - 1, x + GEAR - 2, y + GEAR / 2, ink);

        graphics.fill(x + GEAR / 2 - 1, y + GEAR / 2 - 1, x + GEAR / 2, y + GEAR / 2, PANEL);
    }
}
