// Stand-in for Minecraft's OverlayTexture, written for this project's build and host programs; not the real class.
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates (u in the low half, v in the high half). */
public final class OverlayTexture {
    /** u 0, v 10: no hurt tint and no white flash. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
