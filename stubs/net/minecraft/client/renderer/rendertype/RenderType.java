// Stand-in for Minecraft's RenderType, written for this project's build and host programs; not the real class.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** How geometry is drawn: here just the texture it samples. */
public record RenderType(Identifier texture) {
}
