package com.braritor.broadcat2.client;

import com.braritor.broadcat2.Broadcat2;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The game's half of the split view.
 *
 * When the game view is to be shrunk, the rendered world is copied into
 * a texture and drawn back scaled down, keeping its aspect ratio, into
 * the part of the window the stream leaves free.
 */
public final class SplitView {

    // The copied frame is drawn with its v coordinates swapped, so it
    // comes out the right way up.
    private static final boolean FLIPPED = true;

    /**
     * The texture is recreated whenever the frame size changes, and width and height always hold
     * its current size.
     */
    private static GpuTexture texture;
    private static GpuTextureView view;
    private static int width;
    private static int height;

    /**
     * Neither close nor any other method here clears this, so after one failed copy the capture
     * stays off.
     */
    private static boolean broken;
    /**
     * This is set only after a successful copy and cleared by close, so available() is false until
     * a fresh frame lands.
     */
    private static boolean captured;
    private static int copiedWidth;
    private static int copiedHeight;

    private SplitView() {}

    /** Copies the rendered world so it can be drawn shrunk into its half.
     *  A failed copy switches the capture off for good. */
    public static void captureWorld() {
        if (broken || !wanted()) {
            return;
        }
        try {
            RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            GpuTexture colour = target == null ? null : target.getColorTexture();
            if (colour == null) {
                return;
            }
            // Level 0 is the full-size framebuffer.
            int w = colour.getWidth(0);
            int h = colour.getHeight(0);
            if (w <= 0 || h <= 0 || !ensure(w, h)) {
                return;
            }
            // The copy must follow ensure, which may just have swapped texture for one of the new
            // size.
            RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(colour, texture, 0, 0, 0, 0, 0, w, h);
            copiedWidth = w;
            copiedHeight = h;
            captured = true;
        } catch (Throwable t) {
            broken = true;
            Broadcat2.LOGGER.warn(
                    "Could not copy the game view for the split, so the stream will sit over it instead.", t);
        }
    }

    private static boolean wanted() {
        Broadcat2Config config = Broadcat2Config.get();
        return config.splitSqueeze && config.pictureInPicture && config.previewCornerValue().isHalf() && Broadcat2Client.isLive();
    }

    /** Whether there is a captured world to draw into the window. */
    public static boolean available() {
        return captured && !broken && view != null;
    }

    /**
     * Draws the captured game scaled down into the given box, on a
     * black background covering the whole screen.
     */
    public static void drawShrunk(GuiGraphicsExtractor graphics, int screenWidth, int screenHeight, int x, int y,
            int boxWidth, int boxHeight) {
        if (!available()) {
            return;
        }
        // Blacking out the whole screen first hides both the live game underneath and the bars
        // around the fitted picture.
        graphics.fill(0, 0, screenWidth, screenHeight, 0xFF000000);
        // The fit uses the size of the last copy, read as x, y, width, height in that order.
        int[] fit = StreamPlayer.letterbox(x, y, boxWidth, boxHeight, copiedWidth, copiedHeight);
        int x1 = fit[0];
        int y1 = fit[1];
        int drawWidth = fit[2];
        int drawHeight = fit[3];
        float vTop = FLIPPED ? 1.0f : 0.0f;
        float vBottom = FLIPPED ? 0.0f : 1.0f;
        graphics.blit(view, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR), x1, y1, x1 + drawWidth,
                y1 + drawHeight, 0f, 1f, vTop, vBottom);
    }

    private static boolean ensure(int wantedWidth, int wantedHeight) {
        if (texture != null && width == wantedWidth && height == wantedHeight) {
            return true;
        }
        // Closing first frees the old texture and clears captured, so a frame of the old size is
        // never drawn.
        close();
        // Usage 5: a copy destination that can also be sampled.
        texture = RenderSystem.getDevice().createTexture("broadcat2 split",
                5, GpuFormat.RGBA8_UNORM, wantedWidth,
                wantedHeight, 1, 1);
        if (texture == null) {
            return false;
        }
        view = RenderSystem.getDevice().createTextureView(texture);
        width = wantedWidth;
        height = wantedHeight;
        // A null view leaves available() false even if the texture exists.
        return view != null;
    }

    /**
     * This can be called with nothing allocated. Each handle is closed once and nulled, and broken
     * is left as it was.
     */
    public static void close() {
        if (view != null) {
            view.close();
            view = null;
        }
        if (texture != null) {
            texture.close();
            texture = null;
        }
        width = 0;
        height = 0;
        captured = false;
    }
}
