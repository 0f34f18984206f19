// Stand-in for Minecraft's CameraRenderState, written for this project's build and host programs; not the real class.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

/** Where the camera is this frame. */
public class CameraRenderState {
    public Vec3 pos = new Vec3(0, 0, 0);
}
