package com.braritor.broadcat2.client.capture;

import com.braritor.broadcat2.Broadcat2;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/** Captures the game's own picture, read from its main render target. */
public final class GameCapture implements CaptureSource {
    private static final long OUR_PID = ProcessHandle.current().pid();

    private GameCapture() {
    }

    /** Whether the process is this game. */
    public static boolean isOurs(long pid) {
        return pid == OUR_PID;
    }

    public static GameCapture open() {
        return new GameCapture();
    }

    /**
     * Only the render thread may read the render target, so the frame is taken there and handed
     * back. Null when none came within a second, or the copy failed.
     */
    @Override
    public BufferedImage grab() {
        Minecraft client = Minecraft.getInstance();
        CompletableFuture<BufferedImage> frame = new CompletableFuture<>();
        client.execute(() -> {
            try {
                Screenshot.takeScreenshot(client.gameRenderer.mainRenderTarget(), image -> {
                    // The callback may run after the read-back, outside the catch below.
                    try (image) {
                        frame.complete(toImage(image));
                    } catch (RuntimeException e) {
                        frame.completeExceptionally(e);
                    }
                });
            } catch (Exception e) {
                frame.completeExceptionally(e);
            }
        });
        try {
            // The game draws many frames a second, so one that has not come within a second is
            // taken as lost.
            return frame.get(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (TimeoutException e) {
            return null;
        } catch (Exception e) {
            Broadcat2.LOGGER.warn("Game capture failed", e);
            return null;
        }
    }

    /** The image's ABGR pixels as RGB. */
    private static BufferedImage toImage(NativeImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixelBytes().asIntBuffer().get(pixels);
        for (int i = 0; i < pixels.length; i++) {
            // Red and blue swap places: 0xFF0000FF (opaque red in ABGR) becomes 0xFF0000.
            int abgr = pixels[i];
            pixels[i] = (abgr & 0x00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16) & 0xFF;
        }
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        out.getRaster().setDataElements(0, 0, width, height, pixels);
        return out;
    }

    @Override
    public String describe() {
        return "Minecraft";
    }

    @Override
    public long processId() {
        return OUR_PID;
    }

    /**
     * Nothing is held between grabs.
     */
    @Override
    public void close() {
    }
}
