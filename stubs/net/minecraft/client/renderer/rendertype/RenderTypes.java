// Stand-in for Minecraft's RenderTypes, written for this project's build and host programs; not the real class.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** The render types the mod asks for. */
public final class RenderTypes {
    private RenderTypes() {
    }

    /** Opaque entity geometry with alpha-tested cut-outs, sampling the given texture. */
    public static RenderType entityCutout(Identifier texture) {
        return new RenderType(texture);
    }
}
