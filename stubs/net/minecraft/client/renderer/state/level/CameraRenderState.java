// Stand-in for Minecraft's CameraRenderState, written for this project's build and host programs; not the real class.
package net.minecraft.client.renderer.state.level;

/** The camera this frame; the mod reads nothing of it. */
public class CameraRenderState {
}
