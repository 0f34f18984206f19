// Stand-in for Minecraft's ModelFeatureRenderer, written for this project's build and host programs; not the real class.
package net.minecraft.client.renderer.feature;

/** Draws submitted models; the mod only names its block-breaking overlay. */
public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {
    }

    /** The cracks drawn over a block being broken. */
    public record CrumblingOverlay() {
    }
}
